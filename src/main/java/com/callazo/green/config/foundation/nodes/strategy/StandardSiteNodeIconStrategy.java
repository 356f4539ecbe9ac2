/*
 * Gives every site the same pair of icons and ignores the site argument. Both icons load node icon
 * id 105, the same id used for the non-CCN fallback icons in CcnSiteNodeIconStrategy.
 */
package com.callazo.green.config.foundation.nodes.strategy;

import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreSiteNode;

import javax.swing.ImageIcon;

public class StandardSiteNodeIconStrategy implements SiteNodeIconStrategy
{
    private static final ImageIcon SITE_TREE_NODE_IMAGE = ConfigIconContainer.getNodeIcon(105, false);
    private static final ImageIcon DISABLED_SITE_TREE_NODE_IMAGE = ConfigIconContainer.getNodeIcon(105, true);

    @Override
    public ImageIcon getTreeNodeImage(CoreSiteNode siteNode)
    {
        return SITE_TREE_NODE_IMAGE;
    }

    @Override
    public ImageIcon getDisabledTreeNodeImage(CoreSiteNode siteNode)
    {
        return DISABLED_SITE_TREE_NODE_IMAGE;
    }

}
