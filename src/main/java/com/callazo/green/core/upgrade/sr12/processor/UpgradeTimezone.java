/*
 * Calls setTimeZone(null, false) on each CoreSiteNode it is given; nodes of other kinds pass
 * through unchanged.
 */
package com.callazo.green.core.upgrade.sr12.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.upgrade.Processor;

public class UpgradeTimezone implements Processor
{
    @Override
    public void execute(CoreNode node)
    {
        if (node instanceof CoreSiteNode)
        {
            CoreSiteNode site = (CoreSiteNode)node;
            site.setTimeZone(null, false);
        }
    }
}
