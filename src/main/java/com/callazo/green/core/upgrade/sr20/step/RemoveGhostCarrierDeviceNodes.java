/*
 * Deletes device nodes of type 602 that have no child of type 71. It lists all devices through
 * CoreHWDevice, checks each one, and commits once. A database error from listing, deleting or
 * committing aborts the upgrade with UpgradeFailedException.
 */
package com.callazo.green.core.upgrade.sr20.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.List;

/**
 * This chunk of code will search for Carrier devices that are missing their required 'Carrier' sub node
 * and remove them.
 */
public class RemoveGhostCarrierDeviceNodes implements Step
{
    @Override
    public void execute()
    {
        final UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
        uCtx.getReporter().reportMessage("Removing ghost device nodes.");

        try (final CoreDataSession session = CoreDataSession.open(uCtx.getUserSession(), 1))
        {
            List<CoreNode> allDevices = CoreHWDevice.getAllDevices(session);

            deleteGhostDeviceNodes(allDevices);

            session.commit();
        } catch (CoreDatabaseException e) {
            throw new UpgradeFailedException("An unexpected error occurred while removing ghost devices.", e);
        }
    }

    private static void deleteGhostDeviceNodes(List<CoreNode> deviceNodes) throws CoreDatabaseException {
        for (CoreNode deviceNode: deviceNodes) {

            try {
                // a Carrier device without its sub node of type 71 is a ghost
                if (deviceNode.getNodeType() == 602)
                    deviceNode.getChildByType((short) 71);
            } catch (CoreNotFoundException e) {
                // A CoreDatabaseException from delete is not caught here. It propagates to execute
                // and stops the loop for the remaining devices.
                deviceNode.delete();
            }
        }
    }
}
