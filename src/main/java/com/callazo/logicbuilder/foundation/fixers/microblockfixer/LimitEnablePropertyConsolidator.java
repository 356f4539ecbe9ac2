/*
 * Ensures a microblock's low-limit flag is set whenever its high-limit flag is set: if
 * low_limit_enabled reads false and high_limit_enabled reads true in the given value set,
 * low_limit_enabled is written as "true". Both property paths come from one template pair, filled
 * with the microblock's definition name and the structure element name chosen by the caller. The
 * class keeps no state.
 */
package com.callazo.logicbuilder.foundation.fixers.microblockfixer;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class LimitEnablePropertyConsolidator {
    private final static String LOW_LIMIT_ENABLED_PATH =
            "DIR[@reference-name='core']/BLKD[@reference-name='%s']/DIR[@reference-name='data']/%s[@reference-name='structure']/BOOLSET[@reference-name='limit_enable']/BOOL[@reference-name='low_limit_enabled']";
    private final static String HIGH_LIMIT_ENABLED_PATH =
            "DIR[@reference-name='core']/BLKD[@reference-name='%s']/DIR[@reference-name='data']/%s[@reference-name='structure']/BOOLSET[@reference-name='limit_enable']/BOOL[@reference-name='high_limit_enabled']";

    //returns true if a change was made, false if nothing was done
    public boolean consolidate(Microblock microblock, ValueSetIdentifier valueSetIdentifier, String structureElement) {
        // Example: low "false" and high "true" writes low as "true" and returns true; low "true"
        // or high "false" leaves everything as is and returns false.
        if (!lowLimitEnabled(microblock, valueSetIdentifier, structureElement) && highLimitEnabled(microblock, valueSetIdentifier, structureElement)) {
            setMasterLimitEnableProperty(microblock, valueSetIdentifier, structureElement);
            return true;
        }
        return false;
    }

    private void setMasterLimitEnableProperty(Microblock microblock, ValueSetIdentifier valueSetIdentifier, String structureElement) {
        // Writes only the low-limit path; the high-limit value is never changed here.
        microblock.setNonUserEditablePropertyValue(createPath(microblock.getDefinitionName(), LOW_LIMIT_ENABLED_PATH, structureElement), "true", valueSetIdentifier);
    }

    private boolean lowLimitEnabled(Microblock microblock, ValueSetIdentifier valueSetIdentifier, String structureElement) {
        return getBooleanPropertyValue(
                microblock,
                createPath(microblock.getDefinitionName(), LOW_LIMIT_ENABLED_PATH, structureElement),
                valueSetIdentifier
        );
    }

    private boolean highLimitEnabled(Microblock microblock, ValueSetIdentifier valueSetIdentifier, String structureElement) {
        return getBooleanPropertyValue(
                microblock,
                createPath(microblock.getDefinitionName(), HIGH_LIMIT_ENABLED_PATH, structureElement),
                valueSetIdentifier
        );
    }

    private Path createPath(String microblockDefName, String pathTemplate, String structureElement) {
        // For definition "m$mbai" and element "BMAI", the first %s becomes the BLKD reference name
        // and the second becomes the element tag before [@reference-name='structure'].
        String path = String.format(pathTemplate, microblockDefName, structureElement);
        return new PathInstance(path, "is-downloaded");
    }

    private boolean getBooleanPropertyValue(Microblock microblock, Path path, ValueSetIdentifier valueSetIdentifier) {
        String value = microblock.getPropertyValue(path, valueSetIdentifier);
        // parseBoolean ignores case and gives false for null or any other text, so a null value
        // counts as not enabled.
        return Boolean.parseBoolean(value);
    }
}
