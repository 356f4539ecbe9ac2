/*
 * Wraps one fixed definition name that getDefinitionName returns for any microblock, locale and
 * value set; toString and getStaticDefinition return the same string.
 */
package com.callazo.logicbuilder.foundation.microblock.compiler;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Locale;

public class StaticCompiledDefinition implements CompiledDefinition {
    private String definition;

    public StaticCompiledDefinition(final String newDefinition) {
        definition = newDefinition;
    }

    public String getDefinitionName(final Microblock microblock, final Locale locale, final ValueSetIdentifier valueSetIdentifier) {
        return definition;
    }

    public String getStaticDefinition() {
        return definition;
    }

    public String toString() {
        return definition;
    }
}
