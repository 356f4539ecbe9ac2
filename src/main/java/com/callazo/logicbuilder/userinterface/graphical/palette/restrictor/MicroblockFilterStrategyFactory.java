/*
 * Picks a filter strategy from the control program's equipment classification.
 * EQUIPMENT_CLASSIFICATION_VAV_3BP_OPEN and EQUIPMENT_CLASSIFICATION_MODELED each get their own
 * strategy, and every other case, including a null program, gets the common one.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette.restrictor;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;

public class MicroblockFilterStrategyFactory {
    public final static MicroblockFilterStrategy getPaletteFilterStrategy(ControlProgram controlProgram) {
        if (controlProgram != null) {
            EquipmentClassification equipmentClassification = controlProgram.getEquipmentClassification();
            if (equipmentClassification == EquipmentClassification.EQUIPMENT_CLASSIFICATION_VAV_3BP_OPEN) {
                return new Vav3BPOpenMicroblockFilterStrategy(controlProgram);
            } else if (equipmentClassification == EquipmentClassification.EQUIPMENT_CLASSIFICATION_MODELED) {
                return new ModeledOnlyMicroblockFilterStrategy(controlProgram);
            }
        }
        // A null program is passed through as is; the common strategy then applies only its checks
        // that do not depend on the program.
        return new CommonMicroblockFilterStrategy(controlProgram);
    }
}
