/*
 * Walks the type 506 children of a node in sorted order. For each one that has an avsaddress
 * child, it removes three attributes from each child of avsaddress. Nodes without type 506
 * children are skipped, and a CJException from any lookup or clear stops the upgrade.
 */
package com.callazo.green.core.upgrade.sr11.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.List;

/**
 * Clears the PrivEdit, SourceTrees and IsDownloaded attributes from the children
 * of the AvsAddress child of each point reference in a program.
 */
public class SetAvsAddressChildrenAttribute implements Processor {
    @Override
    public void execute(CoreNode node) {

        if (node.hasChildrenOfType((short) 506)) {
            try {
                final List<CoreNode> lPoints =
                        CoreNodeUtility.sort(node.getChildrenByType((short) 506));

                for (CoreNode lPoint : lPoints) {
                    // Points without an avsaddress child are passed over without error.
                    if (lPoint.hasChild("avsaddress")) {
                        CoreNode avsAddress = lPoint.getChild("avsaddress");
                        final List<CoreNode> avsChildren = avsAddress.getSortedChildren();
                        for (CoreNode avsChild : avsChildren) {
                            // Each attribute is cleared only when present, so a child that already
                            // lacks it is not touched and running the processor a second time
                            // changes nothing more.
                            if (avsChild.hasAttribute(CoreNode.PRIV_EDIT))
                                avsChild.clearAttribute(CoreNode.PRIV_EDIT);

                            if (avsChild.hasAttribute(CoreNode.SOURCETREES))
                                avsChild.clearAttribute(CoreNode.SOURCETREES);

                            if (avsChild.hasAttribute(CoreNode.IS_DOWNLOADED))
                                avsChild.clearAttribute(CoreNode.IS_DOWNLOADED);
                        }
                    }
                }
            } catch (CJException e) {
                throw new UpgradeFailedException(e.getMessage(), e); // something is corrupt
            }
        }
    }
}
