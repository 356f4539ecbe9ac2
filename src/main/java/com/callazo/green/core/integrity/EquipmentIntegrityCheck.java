/*
 * Walks every equipment instance and checks four things: its definition resolves, its instance
 * number matches its program's object identifier, and any device or control device it names has a
 * child linking back to it. Each problem is reported with code 1002, or 1003 for a missing
 * definition, and makes the check fail while the scan goes on. A database error stops the scan and
 * reports code 0. One session is opened per run and closed in finally.
 */
package com.callazo.green.core.integrity;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;

import java.util.Iterator;
import java.util.List;

public class EquipmentIntegrityCheck implements IntegrityCheck {

    public boolean doCheck(IntegrityProgressReporter reporter) {
        boolean success = true;
        CoreDataSession session = null;

        try {
            session = CoreDataSession.open();
            List instances = CoreEquipmentNode.getAllEquipmentInstances(session);
            Iterator iter = instances.iterator();
            while (iter.hasNext()) {
                CoreEquipmentNode eqInstance = (CoreEquipmentNode) iter.next();
                try {
                    // Called only to test that the definition resolves. If it doesn't, the outer
                    // catch skips every other check for this equipment.
                    eqInstance.getCoreNodeAttribute(CoreNode.DEFINITION);
                    if (eqInstance.isAttachedToDevice()) {
                        // Example: instance number 7 on the node but 8 in the program's object
                        // identifier is reported as a mismatch.
                        int instNumOnEqNode = eqInstance.getIntAttribute(CoreNode.INSTANCE_NUMBER);
                        try {
                            // A program/object_identifier path that doesn't evaluate raises
                            // CoreExpressionException and is reported as unexpected structure.
                            CoreObjIdNode objIdNode = (CoreObjIdNode) eqInstance.evalToNode("program/object_identifier");
                            int programInstNum = objIdNode.getInstance();
                            if (instNumOnEqNode != programInstNum) {
                                reporter.reportError(1002,
                                        "Equipment instance " + eqInstance +
                                                " has instance number: " + instNumOnEqNode +
                                                ", but its program has instance number: " +
                                                programInstNum, true);
                                success = false;
                            }
                        } catch (CoreExpressionException e) {
                            reporter.reportError(1002,
                                    "Equipment instance " + eqInstance +
                                            " does not expected structure", true);
                            success = false;
                        }
                        try {
                            CoreHWDevice device = (CoreHWDevice) eqInstance.findMyDevice();
                            try {
                                // The back link is the device child whose TARGET attribute equals
                                // this equipment's full path; none found means there is no link
                                // back.
                                device.getChildByAttribute(CoreNode.TARGET,
                                        eqInstance.getFullPath());
                            } catch (CoreNotFoundException ex) {
                                reporter.reportError(1002,
                                        "Device " + device + " does not have a link back to equipment " +
                                                eqInstance, true);
                                success = false;
                            }
                        } catch (CoreNotFoundException ex) {
                            reporter.reportError(1002,
                                    "Equipment " + eqInstance +
                                            " does not have valid device reference", true);
                            success = false;
                        }
                    }
                    // Checked on its own, whatever the result of the device checks above.
                    if (eqInstance.isAttachedToControlDevice()) {
                        try {
                            CoreHWDevice controlDevice = (CoreHWDevice) eqInstance.findMyControlDevice();
                            try {
                                controlDevice.getChildByAttribute(CoreNode.TARGET,
                                        eqInstance.getFullPath());
                            } catch (CoreNotFoundException ex) {
                                reporter.reportError(1002,
                                        "Device " + controlDevice + " does not have a link back to equipment " +
                                                eqInstance, true);
                                success = false;
                            }
                        } catch (CoreNotFoundException ex) {
                            reporter.reportError(1002,
                                    "Equipment " + eqInstance + " does not have valid control device reference", true);
                            success = false;
                        }
                    }
                } catch (CoreNotFoundException ex) {
                    reporter.reportError(1003,
                            eqInstance + " does not have a definition", true);
                    success = false;
                }
            }

        } catch (CoreDatabaseException ex) {
            reporter.reportError(0, "Unexpected error: " + ex, true);
            success = false;
        } finally {
            if (session != null) session.close();
        }

        return success;
    }

    public String toString() {
        return "Equipment Instance Check";
    }
}
