/*
 * Checks hardware devices for duplicate device numbers and for equipment links that are shared,
 * broken or point at equipment with no device. doCheck(IntegrityProgressReporter) adapts the
 * generic reporter to the narrower DeviceIntegrityCheckReporter callbacks and runs the same scan.
 * Discovered devices are skipped. Equipment reached through ordinary links and through control
 * links is tracked in separate maps, so the same equipment may be claimed once in each without
 * error. A duplicate device number is reported but does not make the check fail.
 */
package com.callazo.green.core.integrity;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreLinkNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceIntegrityCheck implements IntegrityCheck {
    /**
     * Receives each kind of finding together with the nodes involved, instead of a preformatted
     * message.
     */
    public interface DeviceIntegrityCheckReporter {
        void duplicateDeviceInstanceFound(int instance, CoreNode deviceOne, CoreNode deviceTwo);

        void duplicateInstanceAttachments(CoreNode equipment, CoreNode deviceOne, CoreNode deviceTwo);

        void invalidDeviceReference(CoreNode equipment);

        void invalidEquipmentAssignment(CoreNode linkNode);

        void unknownError(String errorText);
    }

    /**
     * Turns each callback into reportError with code 1002, or 0 for unknown errors. Only duplicate
     * device numbers pass false as the last argument; every other finding passes true.
     */
    private class PseudoMergeProgressReporter implements DeviceIntegrityCheckReporter {
        public IntegrityProgressReporter reporter = null;

        private PseudoMergeProgressReporter() {}

        public PseudoMergeProgressReporter(IntegrityProgressReporter reporter) {
            this.reporter = reporter;
        }

        public void duplicateDeviceInstanceFound(int instance, CoreNode deviceOne, CoreNode deviceTwo) {
            reporter.reportError(1002, "Device instance number " +
                    instance + " has been assigned to multiple devices: " +
                    deviceOne.toString() + " and " + deviceTwo.toString(), false);
        }

        public void duplicateInstanceAttachments(CoreNode equipment, CoreNode deviceOne, CoreNode deviceTwo) {
            reporter.reportError(1002, "Equipment " +
                    equipment + " is attached to multiple devices: " +
                    deviceOne + " and " + deviceTwo, true);
        }

        public void invalidDeviceReference(CoreNode equipment) {
            reporter.reportError(1002, "Equipment " +
                    equipment + " does not have valid device reference", true);
        }

        public void invalidEquipmentAssignment(CoreNode linkNode) {
            reporter.reportError(1002, "Attachment link " +
                    linkNode + " does not have a valid target equipment", true);
        }

        public void unknownError(String errorText) {
            reporter.reportError(0, "Unexpected error: " + errorText, true);
        }
    }

    public boolean doCheck(IntegrityProgressReporter reporter) {
        PseudoMergeProgressReporter pseudoReporter = new PseudoMergeProgressReporter(reporter);
        return doCheck(pseudoReporter);
    }

    /**
     * success starts true and turns false only through link problems or a database error. One
     * session is opened per run and closed in finally.
     */
    public boolean doCheck(DeviceIntegrityCheckReporter reporter) {
        boolean success = true;
        CoreDataSession session = null;
        Map eqInDevice = new HashMap();
        Map eqInCtrlDevice = new HashMap();
        // Maps each device number to the first device seen with it.
        Map deviceNums = new HashMap();

        try {
            session = CoreDataSession.open();
            List instances = CoreHWDevice.getAllDevices(session);
            Iterator iter = instances.iterator();
            while (iter.hasNext()) {
                CoreHWDevice deviceInstance = (CoreHWDevice) iter.next();

                // Skip over any discovered devices
                if (deviceInstance.isDiscovered()) continue;

                // Devices in this category skip the number check, but their links are still
                // checked below.
                if (!deviceInstance.isInCategory(134217728)) {
                    Integer deviceNum = new Integer(deviceInstance.getDeviceNumber());
                    // Example: devices A and B both have number 5. A is stored, then B is reported
                    // alongside A, and success is left unchanged.
                    if (deviceNums.containsKey(deviceNum)) {
                        reporter.duplicateDeviceInstanceFound(deviceNum, (CoreHWDevice) deviceNums.get(deviceNum), deviceInstance);
                    } else {
                        deviceNums.put(deviceNum, deviceInstance);
                    }
                }
                // Child nodes of type 2 are checked against eqInDevice, and type 71 nodes (below)
                // against eqInCtrlDevice.
                List links = deviceInstance.getChildrenByType((short) 2);
                // Every device's links are checked and reported, even once success is false.
                success = assertEqAttachedToOneDevice(links, eqInDevice, deviceInstance, reporter) && success;

                List ctrlLinks = deviceInstance.getChildrenByType((short) 71);
                success = assertEqAttachedToOneDevice(ctrlLinks, eqInCtrlDevice, deviceInstance, reporter) && success;
            }

        } catch (CoreDatabaseException ex) {
            reporter.unknownError(ex.toString());
            success = false;
        } finally {
            if (session != null) session.close();
        }

        return success;
    }

    /**
     * The map is shared across all devices of one run, so an equipment linked from two different
     * devices is caught, not just one linked twice from the same device. The device lookup runs
     * even when the equipment was a duplicate.
     */
    private boolean assertEqAttachedToOneDevice(List links,
                                                Map equipmentFound,
                                                CoreHWDevice deviceInstance,
                                                DeviceIntegrityCheckReporter reporter) {
        boolean success = true;
        Iterator devIter = links.iterator();
        while (devIter.hasNext()) {
            CoreLinkNode link = (CoreLinkNode) devIter.next();
            try {
                CoreEquipmentNode eqInstance =
                        (CoreEquipmentNode) link.getCoreNodeAttribute(CoreNode.TARGET);
                if (equipmentFound.containsKey(eqInstance)) {
                    CoreHWDevice badDevice = (CoreHWDevice) equipmentFound.get(eqInstance);
                    // The current device is passed first and the device that claimed the equipment
                    // earlier second.
                    reporter.duplicateInstanceAttachments(eqInstance, deviceInstance, badDevice);
                    success = false;
                } else {
                    equipmentFound.put(eqInstance, deviceInstance);
                }
                try {
                    // The result is not used; the lookup only tests whether the equipment can find
                    // its device.
                    CoreHWDevice device = (CoreHWDevice) eqInstance.findMyDevice();
                } catch (CoreNotFoundException ex) {
                    reporter.invalidDeviceReference(eqInstance);
                    success = false;
                }
            } catch (CoreDatabaseException ex) {
                // A database error while reading the link's target marks that link as invalid, and
                // the loop moves on to the next link.
                reporter.invalidEquipmentAssignment(link);
                success = false;
            }
        }
        return success;
    }


    public String toString() {
        return "Device Instance Check";
    }
}
