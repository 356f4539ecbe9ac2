/*
 * Pairs an equipment node from the database with the program found in the field and decides what
 * an upload should do with that equipment. An action given to the constructor is kept; otherwise
 * determineAction works one out on its first call and caches it for later calls.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;

class EquipmentData {
    public enum OnUploadAction {
        DELETE, CREATE, RELOAD_DEFINITION, CHANGE_DEFINITION, UPDATE_INSTANCE, DEVELOPER_ERROR
    }

    private OnUploadAction myAction;
    private CoreEquipmentNode eqNode;
    private ALCDevice.Program eqInField;

    EquipmentData(CoreEquipmentNode eqNode, ALCDevice.Program eqInField, OnUploadAction action) {
        this.eqNode = eqNode;
        this.eqInField = eqInField;
        myAction = action;
        // Both sides null forces DEVELOPER_ERROR, overriding any action passed in.
        if (this.eqNode == null && this.eqInField == null)
            myAction = OnUploadAction.DEVELOPER_ERROR;
    }

    OnUploadAction determineAction() {
        // No database node gives CREATE, no field program gives DELETE; with both present, the
        // database definition name is compared, ignoring case, with the field logic file name
        // stripped of its extension.
        if (myAction == null) {
            if (eqNode == null) {
                myAction = OnUploadAction.CREATE;
            } else if (eqInField == null) {
                myAction = OnUploadAction.DELETE;
            } else {
                String definitionInDb = eqNode.getDefinitionName();
                String definitionInField = NetworkBuilder.stripFileExtension(eqInField.logic.getFileName());
                if (definitionInDb.equalsIgnoreCase(definitionInField)) {
                    // Same definition: matching download signatures give UPDATE_INSTANCE,
                    // otherwise RELOAD_DEFINITION; a different definition gives CHANGE_DEFINITION.
                    if (isDownloadSignatureSame())
                        myAction = OnUploadAction.UPDATE_INSTANCE;
                    else
                        myAction = OnUploadAction.RELOAD_DEFINITION;
                } else
                    myAction = OnUploadAction.CHANGE_DEFINITION;
            }
        }
        return myAction;
    }

    private boolean isDownloadSignatureSame() {
        if(eqNode != null && eqInField != null) {
            try {
                String signatureInDb = eqNode.getDownloadSignature();
                // A missing database signature or a CoreNotFoundException counts as different,
                // which leads to RELOAD_DEFINITION.
                if (signatureInDb == null)
                    return false;
                String signatureInField = eqInField.logic.getDownloadSignature();

                return signatureInDb.equalsIgnoreCase(signatureInField);
            } catch (CoreNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    CoreEquipmentNode getEquipmentNode() {
        return eqNode;
    }

    ALCDevice.Program getProgram() {
        return eqInField;
    }
}
