/*
 * Resets the version stamp at legacy_fb/parameters/head/ver below the node to 0 when it is 0x100
 * (256) or more, so 300 becomes 0 and 255 stays. Any lookup or write failure stops the upgrade.
 */
package com.callazo.green.core.upgrade.sr11.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class FixLegacyParStamp implements Processor {

    @Override
    public void execute(CoreNode node) {
        try {
            CoreNode versionNode = node.evalToNode("legacy_fb/parameters/head/ver");
            int ver = versionNode.getIntAttribute(CoreNode.VALUE);
            if (ver >= 0x100) {
                versionNode.setIntAttribute(CoreNode.VALUE, 0);
            }
        } catch (CJException e) {
            throw new UpgradeFailedException(e.getMessage(), e);
        }
    }

}
