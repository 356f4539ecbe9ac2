package com.callazo.logicbuilder.userinterface.graphical.palette.restrictor;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.palette.PaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;

/**
 * Decides which palette sections, palette items and placed microblocks are hidden or blocked; true
 * means restricted.
 */
public interface MicroblockFilterStrategy {
    boolean isPaletteSectionRestricted(PaletteSectionDefinition paletteSectionDefinition);

    boolean isPaletteItemRestricted(PaletteItemDescriptor paletteItemDescriptor);

    boolean isMicroblockRestricted(Microblock microblock, EquipmentClassification equipmentClassification);

    /**
     * Checks if LogicBlock is secure by finding whether it contains secure MultiblockDefinitions
     *
     * @param fb the LogicBlock to check
     * @return true if logic block is secure, false otherwise
     */
    default boolean isSecureMicroblock(LogicBlock fb) {
        // Only multiblock definitions are inspected, so a block with none reports false.
        for (MultiblockDefinition mbDef : MultiblockDefinition.getAllMultiblockDefinitions(fb)) {
            if (mbDef.isSecure()) {
                return true;
            }
        }
        return false;
    }
}
