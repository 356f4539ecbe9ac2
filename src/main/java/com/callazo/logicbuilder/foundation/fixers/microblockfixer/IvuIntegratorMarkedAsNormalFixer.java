/*
 * Runs only on programs classified as normal, and only when CJProduct.isOemClassification13Hack()
 * is false. It scans the top-level flat microblock list for the definition name held in
 * ccnDeviceDefinition. For each match it sets the integrator classification, attaches a marker
 * created for the Equipment process identity and taken for the ControlProgram source type, and
 * calls SetSalesChannelService on the program. fix reports true when at least one match was found.
 */
package com.callazo.logicbuilder.foundation.fixers.microblockfixer;

import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.services.SetSalesChannelService;

// Control programs classified as "normal" that contain the CCN device microblock are reclassified as
// IvU integrators, and get the matching permissions marker and sales channel.
public class IvuIntegratorMarkedAsNormalFixer implements ControlProgramFixer {

    public static final String ccnDeviceDefinition = "m$ccndev";

    private static final IvuIntegratorMarkedAsNormalFixer SINGLETON = new IvuIntegratorMarkedAsNormalFixer();

    public static IvuIntegratorMarkedAsNormalFixer create(){
        return SINGLETON;
    }

    /**
     * Public, and also reachable through create, which always returns the same shared instance.
     */
    public IvuIntegratorMarkedAsNormalFixer(){}

    public String id() {
        return "IvuIntegratorMarkedAsNormalFixer";
    }

    public Boolean fix(ControlProgram controlProgram) {
        boolean changesMade = false;

        // Programs with any other classification are returned unchanged with false.
        if (controlProgram.getEquipmentClassification() == EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL) {
            changesMade = lookForCcnDeviceMicroblockAndFixIfFound(controlProgram);
        }

        return changesMade;
    }

    private boolean lookForCcnDeviceMicroblockAndFixIfFound(ControlProgram controlProgram) {

        if (CJProduct.isOemClassification13Hack()) {
            return false;
        }

        boolean changesMade = false;
        // The loop does not stop at the first match, so each matching microblock repeats the
        // classification, marker and sales-channel updates.
        for(Microblock microblock : controlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList())  {
            // Exact, case-sensitive match on the definition name.
            if(microblock.getDefinitionName().equals(ccnDeviceDefinition)) {
                controlProgram.setEquipmentClassification(EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR);
                addPermissionsToControlProgram(controlProgram);
                setSalesChannelToCarrier(controlProgram);
                changesMade = true;
            }
        }
        return changesMade;
    }

    private void addPermissionsToControlProgram(ControlProgram controlProgram) {
        // A new template marker is created on each call, and its ControlProgram instance replaces
        // the program's marker.
        TemplateMarker templateMarker = Manager.createMarker(ProcessIdentity.Equipment);
        Marker marker = templateMarker.getMarkerInstance(SourceType.ControlProgram);
        controlProgram.setMarker(marker);
    }
    private void setSalesChannelToCarrier(ControlProgram controlProgram) {
        SetSalesChannelService setSalesChannelService = new SetSalesChannelService();
        setSalesChannelService.setSalesChannel(controlProgram);
    }

}
