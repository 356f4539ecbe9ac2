/*
 * Chooses a site's tree icon by looking at its children. Sites that pass the isCcnSite check get
 * the CNN_SITE icons, and all other sites get the plain site icons. All four icons are loaded once
 * per class.
 */
package com.callazo.green.config.foundation.nodes.strategy;

import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;

import javax.swing.ImageIcon;

public class CcnSiteNodeIconStrategy implements SiteNodeIconStrategy
{
    private static final ImageIcon SITE_TREE_NODE_IMAGE = ConfigIconContainer.getNodeIcon(105, false);
    private static final ImageIcon DISABLED_SITE_TREE_NODE_IMAGE = ConfigIconContainer.getNodeIcon(105, true);

    private static final ImageIcon CCN_SITE_TREE_NODE_IMAGE = ConfigIconContainer.getIcon("CNN_SITE", false);
    private static final ImageIcon DISABLED_CCN_SITE_TREE_NODE_IMAGE = ConfigIconContainer.getIcon("CNN_SITE", true);

    @Override
    public ImageIcon getTreeNodeImage(CoreSiteNode siteNode)
    {
        // The child lookup runs again on every call, so the icon follows the site's current
        // children rather than a cached answer.
        if (isCcnSite(siteNode))
        {
            return CCN_SITE_TREE_NODE_IMAGE;
        }

        return SITE_TREE_NODE_IMAGE;
    }

    @Override
    public ImageIcon getDisabledTreeNodeImage(CoreSiteNode siteNode)
    {
        if (isCcnSite(siteNode))
        {
            return DISABLED_CCN_SITE_TREE_NODE_IMAGE;
        }

        return DISABLED_SITE_TREE_NODE_IMAGE;
    }

    // A site counts as a CCN site when it has a child node of type 599.
    private boolean isCcnSite(CoreSiteNode siteNode)
    {
        // The value returned by the lookup is discarded. Only whether getChildByType throws
        // CoreNotFoundException decides the result. Any other exception propagates to the icon
        // getter's caller.
        try
        {
            siteNode.getChildByType((short) 599);
            return true;
        }
        catch (CoreNotFoundException ignored)
        {
            return false;
        }
    }

}
