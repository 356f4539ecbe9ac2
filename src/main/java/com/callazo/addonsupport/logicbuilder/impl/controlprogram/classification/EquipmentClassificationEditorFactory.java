/*
 * Creates an EquipmentClassificationEditor for a given control program, pairing it with the one
 * mapper held since construction, so all editors from one factory translate names the same way.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.classification;

import com.callazo.addonsupport.logicbuilder.controlprogram.EquipmentClassificationEditor;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.EquipmentClassificationMapper;
import com.callazo.logicbuilder.foundation.ControlProgram;

import org.jetbrains.annotations.NotNull;

public class EquipmentClassificationEditorFactory {
    @NotNull
    private EquipmentClassificationMapper equipmentClassificationMapper;

    public EquipmentClassificationEditorFactory(@NotNull EquipmentClassificationMapper equipmentClassificationMapper) {
        this.equipmentClassificationMapper = equipmentClassificationMapper;
    }

    /**
     * Returns a new editor on each call; nothing is cached per program.
     */
    public EquipmentClassificationEditor create(@NotNull ControlProgram controlProgram) {
        return new EquipmentClassificationEditorImpl(controlProgram, equipmentClassificationMapper);
    }

}
