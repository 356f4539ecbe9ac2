/*
 * Ensures that every Display-category microblock in the top-level flat list has its object-id
 * property flagged as a user preset in the default value set. fix walks the microblocks, and
 * fixUserPreset reads the flag and rewrites it through setNonUserEditablePropertyValue when
 * needed. The result is TRUE when at least one microblock was rewritten.
 */
package com.callazo.logicbuilder.foundation.fixers.microblockfixer;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class DisplayMicroblockUserPresetControlProgramFixer implements ControlProgramFixer {
    private static final String IS_USER_PRESET = "true";
    private static final DisplayMicroblockUserPresetControlProgramFixer INSTANCE = new DisplayMicroblockUserPresetControlProgramFixer();

    public static DisplayMicroblockUserPresetControlProgramFixer create() {
        return INSTANCE;
    }

    private DisplayMicroblockUserPresetControlProgramFixer() {}

    public String id() {
        return "DisplayMicroblockObjectIdUserPresetFixer";
    }

    public Boolean fix(ControlProgram controlProgram) {
        Boolean changesMade = Boolean.FALSE;
        for(Microblock microblock : controlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList()) {
            if(isDisplayMicroblock(microblock)) {
                // Microblocks without an object-id well-known property yield a null path and are
                // left untouched.
                Path path = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.OBJECT_ID);
                if (fixUserPreset(microblock, path, controlProgram.getValueSetLord().getDefaultValueSetIdentifier())) {
                    changesMade = Boolean.TRUE;
                }
            }
        }
        return changesMade;
    }

    private Boolean fixUserPreset(Microblock microblock, Path path, ValueSetIdentifier valueSetIdentifier) {
        if(path != null) {
            // Same path as the object id, addressing its "is-value-user-preset" attribute.
            Path userPresetPath = new PathInstance(path.getPath(), "is-value-user-preset");
            String isUserPreset = microblock.getPropertyValue(userPresetPath, valueSetIdentifier);
            // The comparison is case-sensitive: a missing value, "false" or "TRUE" is rewritten to
            // "true", and only an exact "true" is left alone.
            if (!IS_USER_PRESET.equals(isUserPreset)) {
                microblock.setNonUserEditablePropertyValue(userPresetPath, IS_USER_PRESET, valueSetIdentifier);
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private boolean isDisplayMicroblock(Microblock microblock) {
        // The category comes from the microblock's definition flags, not from the instance.
        return microblock.getMicroblockDefinition().getMicroblockDefinitionFlags().getMicroblockCategory() == MicroblockCategory.Display;
    }

    @Override
    public String toString() {
        return "[User Preset Modeled Microblock Fixer]";
    }
}
