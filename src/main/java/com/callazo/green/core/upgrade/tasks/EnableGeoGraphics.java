/*
 * Clears the actions-disabled attribute of the location node, but only when that node carries a
 * graphics attribute. Other nodes are left unchanged.
 */
package com.callazo.green.core.upgrade.tasks;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import org.xml.sax.Attributes;

public class EnableGeoGraphics implements UpgradeTask {
    @Override
    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs) {
        if (locationNode.hasAttribute(CoreNode.GRAPHICS)) {
            locationNode.clearAttribute(CoreNode.ACTIONS_DISABLED);
        }
    }
}
