/*
 * Compares a device's equipment stored in the database with the programs read from the field
 * device and returns one EquipmentData per pairing. processEquipments chooses the path through
 * isSameDevice. The same-device path matches equipment to programs by program number. The
 * different-device path deletes all stored equipment and creates one entry for each field program.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains static methods to process equipments for upload
 */
public class UploadRule {

    static List<EquipmentData> processEquipments(CoreHWDevice deviceInDb,
                                                     ALCDevice deviceInField) {
        if (isSameDevice(deviceInDb, deviceInField)) {
            return processEquipmentsForSameDevice(deviceInDb, deviceInField);
        }else {
            return processEquipmentsForDifferentDevice(deviceInDb, deviceInField);
        }
    }

    private static boolean isSerialNumberSame(CoreHWDevice deviceInDb,
                                              ALCDevice deviceInField) {
        String serialNumberInDb = deviceInDb.getAttribute(CoreNode.SERIAL_NUMBER, "");
        // A missing database serial defaults to "", which matches only an empty field serial.
        return serialNumberInDb.equalsIgnoreCase(deviceInField.devSerialNumber);
    }

    private static boolean isDeviceModelSame(CoreHWDevice deviceInDb,
                                             ALCDevice deviceInField) {
        String modelNameInDb = deviceInDb.getAttribute(CoreNode.MODEL_NAME, "");
        return modelNameInDb.equalsIgnoreCase(deviceInField.modelName);
    }

    static boolean isSameDevice(CoreHWDevice deviceInDb, ALCDevice deviceInField) {
        // A matching serial is enough, and a matching model alone also counts, so another unit of
        // the same model with a different serial still takes the same-device path.
        if (isSerialNumberSame(deviceInDb, deviceInField)) {
            return true;
        }
        return isDeviceModelSame(deviceInDb, deviceInField);
    }

    static List<EquipmentData> processEquipmentsForSameDevice(CoreHWDevice deviceInDb,
                                               ALCDevice deviceInField) {
        List<EquipmentData> eqData = new ArrayList<EquipmentData>();
        List<CoreEquipmentNode> eqsInDb = deviceInDb.getEquipment(false);
        // Matched programs are removed from this local list, so after the loop it holds only
        // programs that no stored equipment claimed.
        List<ALCDevice.Program> programs = new ArrayList<ALCDevice.Program>(deviceInField.getPrograms());
        for (CoreEquipmentNode eqNode : eqsInDb) {
            int programNumber = eqNode.getProgramNumber();
            // Example: stored equipment on programs 1 and 2 with field programs 2 and 3 gives
            // DELETE for equipment 1, a keep entry pairing equipment 2 with program 2, and CREATE
            // for program 3.
            ALCDevice.Program program = findProgram(programNumber, programs);
            if (program == null) {
                EquipmentData data = new EquipmentData(eqNode, program, EquipmentData.OnUploadAction.DELETE);
                eqData.add(data);

            }else {
                programs.remove(program);
                // A null action keeps the existing equipment and pairs it with its field program.
                EquipmentData data = new EquipmentData(eqNode, program, null);
                eqData.add(data);
            }
        }//what's remaining in the programs are the new program loaded in the CPX-E
        for (ALCDevice.Program program: programs) {
            EquipmentData data = new EquipmentData(null, program, EquipmentData.OnUploadAction.CREATE);
            eqData.add(data);
        }
        return eqData;
    }

    static ALCDevice.Program findProgram(int programNumber, List<ALCDevice.Program> programs) {
        for (ALCDevice.Program program:programs) {
            // Returns the first match, so if two programs share a number, each stored equipment
            // consumes one of them.
            if (program.programNumber == programNumber) {
                return program;
            }
        }
        return null;
    }

    static List<EquipmentData> processEquipmentsForDifferentDevice(CoreHWDevice deviceInDb,
                                               ALCDevice deviceInField) {
        List<EquipmentData> eqData = new ArrayList<EquipmentData>();
        //delete all equipment loaded in the database. Equipments in the db might not be property
        //discovered
        List<CoreEquipmentNode> eqs = deviceInDb.getEquipment(false);
        // No matching is tried here, because a different device makes the stored equipment
        // unusable.
        for (CoreEquipmentNode eq : eqs) {
            EquipmentData data = new EquipmentData(eq, null, EquipmentData.OnUploadAction.DELETE);
            eqData.add(data);
        }

        //load all the program loaded to the device
        List<ALCDevice.Program> programs = deviceInField.getPrograms();
        for (ALCDevice.Program program : programs) {
            EquipmentData data = new EquipmentData(null, program, EquipmentData.OnUploadAction.CREATE);
            eqData.add(data);
        }
        return eqData;
    }
}
