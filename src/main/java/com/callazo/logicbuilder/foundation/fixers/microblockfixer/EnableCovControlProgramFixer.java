/*
 * Turns change-of-value reporting back on where a microblock's sample interval is zero but its COV
 * enable is off. For each top-level microblock whose definition lists sample-interval comparable
 * properties, fixedUpCovFlag checks each interval path in the default value set and pairs it with
 * a COV enable path through findCorrespondingCovPath. When that enable is exactly "false", it
 * writes COV enable "true" and a sample interval of "30000". fix returns TRUE if any microblock
 * was changed.
 */
package com.callazo.logicbuilder.foundation.fixers.microblockfixer;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

public class EnableCovControlProgramFixer implements ControlProgramFixer {

    private static final EnableCovControlProgramFixer INSTANCE = new EnableCovControlProgramFixer();

    public static EnableCovControlProgramFixer create() {
        return INSTANCE;
    }

    public static final String SAMPLE_INTERVAL = "30000";
    public static final String COV_ENABLE = "true";
    public static final String COV_DISABLED = "false";
    public static final int COV_SAMPLE_INTERVAL = 0;

    private EnableCovControlProgramFixer() {}

    public String id() {
        return "EnableCovControlProgramFixer";
    }

    public Boolean fix(ControlProgram controlProgram) {

        ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        Boolean changesMade = Boolean.FALSE;

        for (Microblock microblock : controlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList()) {
            ComparableProperties comparableProperties = microblock.getMicroblockDefinition().getComparableProperties();
            // Definitions with no comparable properties, or none for the sample interval, are
            // skipped.
            if (comparableProperties != null && comparableProperties.hasValues()) {
               List<PathWithDisplayName> pathWithDisplayNames = comparableProperties.get(WellKnownPropertyConstants.SAMPLE_INTERVAL.getName());
               if (pathWithDisplayNames != null && !pathWithDisplayNames.isEmpty()) {
                   if (fixedUpCovFlag(microblock, comparableProperties, pathWithDisplayNames, valueSetIdentifier)) {
                        changesMade = Boolean.TRUE;
                   }
               }
            }
        }
        return changesMade;
    }

    private boolean fixedUpCovFlag(Microblock microblock, ComparableProperties comparableProperties, List<PathWithDisplayName> pathWithDisplayNames, ValueSetIdentifier valueSetIdentifier) {
        Boolean changesMade = false;
        List<PathWithDisplayName> covEnablePaths = comparableProperties.get(WellKnownPropertyConstants.COV_ENABLE.getName());

        for (PathWithDisplayName sampleInterval : pathWithDisplayNames) {
            String propertyValue = microblock.getPropertyValue(sampleInterval, valueSetIdentifier);
            // Only an interval that parses to zero qualifies; blank or non-numeric text maps to -1
            // through valueOf and is skipped, as is a value such as "5000".
            if (propertyValue != null && valueOf(propertyValue) == 0) {
                PathWithDisplayName correspondingCovPath = findCorrespondingCovPath(sampleInterval, covEnablePaths);
                if (correspondingCovPath != null) {
                    String covValue = microblock.getPropertyValue(correspondingCovPath, valueSetIdentifier);
                    // Example: interval "0" with COV enable "false" becomes COV enable "true" and
                    // interval "30000"; a COV value of "true" or null leaves both unchanged.
                    if (COV_DISABLED.equals(covValue)) {
                        microblock.setNonUserEditablePropertyValue(correspondingCovPath, COV_ENABLE, valueSetIdentifier);
                        microblock.setNonUserEditablePropertyValue(sampleInterval, SAMPLE_INTERVAL, valueSetIdentifier);
                        changesMade = true;
                    }
                }
            }
        }
        return changesMade;
    }

    private PathWithDisplayName findCorrespondingCovPath(PathWithDisplayName sampleInterval, List<PathWithDisplayName> covEnablePaths) {
        // An interval without a display-name key is paired with the first COV enable path, or with
        // none if that list is empty.
        if (sampleInterval.getDisplayNameKey() == null) {
            return covEnablePaths.isEmpty() ? null : covEnablePaths.get(0);
        }

        // Otherwise the first COV path whose display-name key matches, ignoring case, wins; no
        // match means the interval is left alone.
        for (PathWithDisplayName covEnablePath : covEnablePaths) {
            if (sampleInterval.getDisplayNameKey().equalsIgnoreCase(covEnablePath.getDisplayNameKey())) {
                return covEnablePath;
            }
        }
        return null;
    }

    private int valueOf(String propertyValue) {
        try {
            return Integer.parseInt(propertyValue);
        } catch (NumberFormatException e) {
            // The -1 sentinel never equals zero, so unparseable values never trigger a change.
            return -1;
        }
    }
}
