/*
 * Contract that yields the compiled definition name for a microblock, given a locale and a value
 * set; implementations may ignore either.
 */
package com.callazo.logicbuilder.foundation.microblock.compiler;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Locale;

public interface CompiledDefinition {
    public String getDefinitionName(final Microblock microblock, final Locale locale, final ValueSetIdentifier valueSetIdentifier);
}
