/*
 * Lets site tree nodes get their normal and disabled icons from a pluggable policy whose choice
 * may depend on the given site.
 */
package com.callazo.green.config.foundation.nodes.strategy;

import com.callazo.green.core.data.CoreSiteNode;

import javax.swing.ImageIcon;

public interface SiteNodeIconStrategy
{
    public ImageIcon getTreeNodeImage(CoreSiteNode siteNode);
    public ImageIcon getDisabledTreeNodeImage(CoreSiteNode siteNode);
}
