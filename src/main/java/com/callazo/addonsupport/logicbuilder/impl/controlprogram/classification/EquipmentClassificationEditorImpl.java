/*
 * Edits a control program's equipment classification through user-facing names. The mapper turns
 * the stored classification into a name on reads, and turns a name back into a classification on
 * writes. The program holds the value and the editor keeps no copy.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.classification;

import com.callazo.addonsupport.logicbuilder.controlprogram.EquipmentClassificationEditor;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.EquipmentClassificationMapper;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

import org.jetbrains.annotations.NotNull;

public class EquipmentClassificationEditorImpl implements EquipmentClassificationEditor {
    @NotNull private ControlProgram controlProgram;
    @NotNull private EquipmentClassificationMapper equipmentClassificationMapper;

    public EquipmentClassificationEditorImpl(@NotNull ControlProgram controlProgram, @NotNull EquipmentClassificationMapper equipmentClassificationMapper) {
        this.controlProgram = controlProgram;
        this.equipmentClassificationMapper = equipmentClassificationMapper;
    }

    @Override @NotNull
    public String getEquipmentClassification() {
        // The stored classification goes straight to getUserName, so the returned text depends
        // entirely on the mapper.
        return equipmentClassificationMapper.getUserName(controlProgram.getEquipmentClassification());
    }

    public void setEquipmentClassification(@NotNull String equipmentClassificationName) {
        EquipmentClassification equipmentClassification = equipmentClassificationMapper.getEquipmentClassification(equipmentClassificationName);
        // The mapped classification is stored first, then setModified(false, Modifiable.OTHER) is
        // called on the program.
        controlProgram.setEquipmentClassification(equipmentClassification);
        controlProgram.setModified(false, Modifiable.OTHER);
    }
}
