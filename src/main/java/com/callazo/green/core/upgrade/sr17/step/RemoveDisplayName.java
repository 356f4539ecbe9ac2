/*
 * Upgrade step, run only for the CV and PV families, that finds the internal CCN Gateway or BACnet
 * router among the children of the BACnet/IP node and clears its display-name attribute. It opens
 * its own data session from the upgrade context, commits right after clearing, and closes the
 * session however the method ends.
 */
package com.callazo.green.core.upgrade.sr17.step;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.List;

/**
 * This step will remove any 'display-name_xx' values from the internal CCN Gateway or BACnet router
 * device if they exist.
 *
 */

public class RemoveDisplayName implements Step {

    /**
     * Helper used to tell whether a BACnet hardware device is the embedded CCN gateway, both for
     * the match and for the reported device label.
     */
    private final  CcnCoreHelper ccnCoreHelper = new CcnCoreHelper();

    @Override
    public void execute() {
        // Only needed for the CV and PV product families
        String familyKey = CJProduct.getFamilyKey();
        if (!(familyKey.equals("CV") || familyKey.equals("PV")))
        {
            return;
        }

        CoreDataSession session = null;
        try {
            UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
            session = CoreDataSession.open(uCtx.getUserSession(), 1);

            CoreNode bacnetNode = session.getNode("#bacnetip");
            List<CoreNode> children = bacnetNode.getChildren();
            for (CoreNode child : children) {
                // 233: BACnet hardware device node type
                if (child.getNodeType() == 233) {
                    CoreBACnetHWDevice device = (CoreBACnetHWDevice) child;
                    if (ccnCoreHelper.isEmbeddedCcnGateway(device) || device.isEmbeddedIvuOpenRouter()) {
                        if (device.hasAttribute(CoreNode.DISPLAY_NAME)) {
                            uCtx.getReporter().reportMessage("Removing 'display-name_xx' attribute from internal " +
                                    (ccnCoreHelper.isEmbeddedCcnGateway(device) ?  "CCN Gateway" : "BACnet Router") + " device");
                            device.clearAttribute(CoreNode.DISPLAY_NAME);
                            session.commit();
                            // Stops at the first embedded device that had the attribute, so at
                            // most one device is changed and committed per run.
                            break;
                        }
                    }
                }
            }

        } catch (CoreDatabaseException e) {
            // Only the message of the database exception is carried into the upgrade failure.
            throw new UpgradeFailedException("Exception removing 'display-name_xx' from internal router or gateway.  Reason: " + e.getMessage());
        } finally {
            // The session is still null if opening it or fetching the upgrade context failed, so
            // it is closed only when one was opened.
            if (session != null) {
                session.close();
            }
        }
    }
}
