/*
 * For the two multistate block kinds, Type binds each base definition name to three full compiled
 * definition paths and to two property paths: a boolean flag and a state text array.
 * getDefinitionName looks up the Type by the microblock's own definition name and reads the flag
 * for the given value set. Unless the flag is exactly true, it counts state text lines to pick
 * between the 10 state and 20 state paths. getAllPossibleDefinitions lists all six paths.
 */
package com.callazo.logicbuilder.foundation.microblock.compiler;

import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateUtility;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Chooses the compiled multistate definition from the rnet setting and the number of state text lines.
 */
public class MultistateCompiledDefinition implements CompiledDefinition {
    /**
     * In each constant, the first argument is the base name matched against
     * Microblock.getDefinitionName(). The next three are the 10 state, 20 state and rnet results,
     * followed by the flag path and the state text path.
     */
    private static enum Type {
        Parameter(
                "m$bmsvpx1",
                "/defs/cbs/m$bmsvpx1",
                "/defs/cbs/m$bmsvpx2",
                "/defs/cbs/m$mspcs",
                new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/BOOL[@reference-name='is-mspcs']", "value"),
                new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bmsvpx1']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/ARRAY[@reference-name='state_text']", "value")
        ),
        /**
         * Status reads a different flag property than Parameter, so each kind decides the rnet
         * case from its own setting.
         */
        Status(
                "m$bmsvsx1",
                "/defs/cbs/m$bmsvsx1",
                "/defs/cbs/m$bmsvsx2",
                "/defs/cbs/m$msscs",
                new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/BOOL[@reference-name='enable-rnet']", "value"),
                new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bmsvsx1']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/ARRAY[@reference-name='state_text']", "value")
        );

        private String baseDefinitionName;
        private String full10StateDefinition;
        private String full20StateDefinition;
        private String fullRnetDefinition;
        private Path rnetEnabledPath;
        private Path stateTextPath;

        Type(final String newBaseDefinitionName,
             final String newFull10StateDefinition,
             final String newFull20StateDefinition,
             final String newFullRnetDefinition,
             final Path newRnetEnabledPath,
             final Path newStateTextPath) {

            baseDefinitionName = newBaseDefinitionName;
            full10StateDefinition = newFull10StateDefinition;
            full20StateDefinition = newFull20StateDefinition;
            fullRnetDefinition = newFullRnetDefinition;
            rnetEnabledPath = newRnetEnabledPath;
            stateTextPath = newStateTextPath;
        }

        /**
         * Linear exact-match search over the constants; returns null when no base name equals the
         * argument, including when the argument is null.
         */
        private static Type getTypeWithBaseDefinition(final String baseDefinitionName) {
            final Type[] types = values();
            for (int i = 0; i < types.length; i++) {
                final Type type = types[i];
                if (type.baseDefinitionName.equals(baseDefinitionName)) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * The microblock's definition name must equal one of the base names, because the Type found
     * here is used without a null check.
     */
    public String getDefinitionName(final Microblock microblock, final Locale locale, final ValueSetIdentifier valueSetIdentifier) {
        final Type type = Type.getTypeWithBaseDefinition(microblock.getDefinitionName());

        final String rnetEnabledValue = microblock.getPropertyValue(type.rnetEnabledPath, valueSetIdentifier);
        // The literal comes first, so a null flag value counts as not enabled; only the exact
        // lowercase text true selects the rnet definition.
        if ("true".equals(rnetEnabledValue)) {
            return type.fullRnetDefinition;
        }

        final String stateTextValue = microblock.getPropertyValue(type.stateTextPath, valueSetIdentifier);
        final int numberOfStates = MultistateUtility.countLines(stateTextValue);
        // A count below 11 picks the 10 state definition and 11 or more picks the 20 state one;
        // for example, 10 lines gives full10StateDefinition and 11 lines gives
        // full20StateDefinition.
        if (numberOfStates < 11) {
            return type.full10StateDefinition;
        } else {
            return type.full20StateDefinition;
        }
    }

    /**
     * Returns a new list of six paths, three per Type in the order 10 state, 20 state, rnet, with
     * Parameter's before Status's.
     */
    public List<String> getAllPossibleDefinitions() {
        final List<String> possibleDefinitions = new ArrayList<String>();

        final Type[] types = Type.values();
        for (int i = 0; i < types.length; i++) {
            final Type type = types[i];
            possibleDefinitions.add(type.full10StateDefinition);
            possibleDefinitions.add(type.full20StateDefinition);
            possibleDefinitions.add(type.fullRnetDefinition);
        }

        return possibleDefinitions;
    }
}
