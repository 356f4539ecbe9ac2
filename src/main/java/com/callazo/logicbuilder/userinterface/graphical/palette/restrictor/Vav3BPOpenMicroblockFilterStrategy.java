/*
 * Decides which palette items, palette sections and placed microblocks are off limits under this
 * strategy; each check returns true to restrict. Palette items are matched by definition name
 * against a fixed list, and sections by library name against a second list. Microblocks are judged
 * by internal engineer status, by multiblock secrecy combined with control program ownership, and
 * by a restricted flag.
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

/**
 * Vav3BPOpen-specific implementation of palette item restrictor.
 */

public class Vav3BPOpenMicroblockFilterStrategy implements MicroblockFilterStrategy {
    /**
     * List.contains compares with exact, case-sensitive String.equals against a palette item's
     * definition name; any name not listed here is never restricted by isPaletteItemRestricted.
     */
    private static final List<String> DisallowedMicroblocksByReferenceName = Arrays.asList("m$flowx1", "m$lstatx1", "m$mbtable", "m$mbcollector");

    /**
     * Library names whose palette sections are restricted, but only while a control program was
     * supplied to the constructor.
     */
    private static final List<String> DisallowedPalettesByName = Arrays.asList("carrier");
    private final ControlProgram controlProgram;

    /**
     * Package-private, so only classes in this package can create the strategy; a null program
     * turns section restriction off.
     */
    Vav3BPOpenMicroblockFilterStrategy(ControlProgram controlProgram) {
        this.controlProgram = controlProgram;
    }

    @Override
    public boolean isPaletteItemRestricted(PaletteItemDescriptor paletteItemDescriptor) {
        // Null and any descriptor that is not for a microblock definition fall through to false;
        // the instanceof test alone would already reject null.
        if ( paletteItemDescriptor != null
                && paletteItemDescriptor instanceof MicroblockDefinitionPaletteItemDescriptor ) {
            MicroblockDefinitionPaletteItemDescriptor microblockDefinitionPaletteItemDescriptor =
                    (MicroblockDefinitionPaletteItemDescriptor) paletteItemDescriptor;
            String microblockDefinitionName = microblockDefinitionPaletteItemDescriptor.getDefinition().getDefinitionName();
            return DisallowedMicroblocksByReferenceName.contains(microblockDefinitionName);
        }
        return false;
    }

    @Override
    public boolean isPaletteSectionRestricted(PaletteSectionDefinition paletteSectionDefinition) {
        // With a null control program no section is restricted, whatever its library name.
        if ( controlProgram != null
                && DisallowedPalettesByName.contains(paletteSectionDefinition.getLibraryName()))
            return true;
        return false;
    }

    @Override
    public boolean isMicroblockRestricted(Microblock microblock, EquipmentClassification equipmentClassification) {
        // internal application engineers override controlProgram ownership
        if (CJProduct.isInternalApplicationEngineer())
            return false;

        // The cast is guarded by isMultiblock(), so a secure multiblock is restricted for anyone
        // who does not own the control program; internal engineers have already returned false
        // above.
        if (microblock.isMultiblock() && ((MultiblockInstance)microblock).isSecure() &&
                ! SecureMicroblockHelper.INSTANCE.isControlProgramOwner()) {
            // non-owner may not edit
            return true;
        }

        // RestrictedMicroblock may mark its contents as not editable
        if (microblock instanceof RestrictedMicroblock && ((RestrictedMicroblock)microblock).isRestricted() &&
                ! CJProduct.isInternalApplicationEngineer())
            return true;

        // this microblock seems to be fair game for editing
        return false;
    }
}
