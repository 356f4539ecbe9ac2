/*
 * Restricts a modeled program's palette to fixed name lists. Sections are kept by library name or
 * one display key, microblock definition items and placed microblocks by definition name, and
 * other items by display name resource key. Anything not on a list is restricted. No check here
 * consults the equipment classification, the restriction level or the license.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette.restrictor;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockInstance;
import com.callazo.logicbuilder.foundation.microblock.RestrictedMicroblock;
import com.callazo.logicbuilder.foundation.palette.MicroblockDefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.secure.SecureMicroblockHelper;

import java.util.Arrays;
import java.util.List;

public class ModeledOnlyMicroblockFilterStrategy implements MicroblockFilterStrategy {

    /**
     * Compared with a section's library name by exact, case-sensitive equality.
     */
    List<String> AllowedPalettesByName = Arrays.asList("modeled", "figures");

    // Palette items that are allowed, by their display name resource key.
    List<String> AllowedPaletteItemsByDisplayKey = Arrays.asList(
            "Text",
            "line",
            "Rectangle",
            "Ellipse",
            "Arc",
            "Point",
            "Polygon"
    );


    // Microblocks that are allowed, by their reference name.
    List<String> AllowedMicroblocksByReferenceName = Arrays.asList(
            "m$mbai",
            "m$mbbi",
            "m$mbmsi",
            "m$mbao",
            "m$mbbo",
            "m$mbmso",
            "m$mbav",
            "m$mbbv",
            "m$mbmsv",
            "m$mbcal",
            "m$mbtrend",
            "m$mbsched$binary",
            "m$mbee",
            "m$mbnc",
            "m$mbprg",
            "m$mbdev",
            "m$mbfil",
            "m$mbgrp",
            "m$mbloop",
            "m$mbpc",
            "m$mbacc",
            "m$mbdevalias",
            "m$text"
    );

    /**
     * Read only as a null test: with no program, every section is restricted.
     */
    private final ControlProgram controlProgram;

    ModeledOnlyMicroblockFilterStrategy(ControlProgram controlProgram) {
        this.controlProgram = controlProgram;
    }

    @Override
    public boolean isPaletteItemRestricted(PaletteItemDescriptor palletItemDescriptor) {
        if (palletItemDescriptor != null) {
            if (palletItemDescriptor instanceof MicroblockDefinitionPaletteItemDescriptor) {
                MicroblockDefinitionPaletteItemDescriptor microblockDefinitionPaletteItemDescriptor = (MicroblockDefinitionPaletteItemDescriptor) palletItemDescriptor;

                String definitionName = microblockDefinitionPaletteItemDescriptor.getDefinition().getDefinitionName();
                // Example: a definition named m$mbai is unrestricted, while any name not in the
                // list, including a differently cased one, is restricted.
                return !AllowedMicroblocksByReferenceName.contains(definitionName);
            } else {
                System.out.println(" <-> " + palletItemDescriptor.getDisplayNameResourceKey());
                String displayNameResourceKey = palletItemDescriptor.getDisplayNameResourceKey();
                return !AllowedPaletteItemsByDisplayKey.contains(displayNameResourceKey);
            }
        } else {
            // A null descriptor is restricted here, the opposite of the common strategy.
            return true;
        }
    }

    @Override
    public boolean isPaletteSectionRestricted(PaletteSectionDefinition paletteSectionDefinition) {
        if (controlProgram != null) {

            String libraryName = paletteSectionDefinition.getLibraryName();
            if ((AllowedPalettesByName.contains(libraryName))
                    || (paletteSectionDefinition.getDisplayNameResourceKey().equals("microblock-palette-misc"))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isMicroblockRestricted(Microblock microblock, EquipmentClassification equipmentClassification) {
        // These secure and restricted-instance checks match the common strategy's, but there is no
        // early exit for internal application engineers, so the name list below applies to them
        // too.
        if (microblock.isMultiblock() && ((MultiblockInstance) microblock).isSecure() &&
                !SecureMicroblockHelper.INSTANCE.isControlProgramOwner()) {
            return true;
        }
        if (microblock instanceof RestrictedMicroblock &&
                ((RestrictedMicroblock) microblock).isRestricted() &&
                !CJProduct.isInternalApplicationEngineer()) {
            return true;
        }

        // The equipmentClassification parameter is never read; only the instance's definition name
        // decides the result.
        String definitionName = microblock.getDefinitionName();
        return !AllowedMicroblocksByReferenceName.contains(definitionName);

    }

}
