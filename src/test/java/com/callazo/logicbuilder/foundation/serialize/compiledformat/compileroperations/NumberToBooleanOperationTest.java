/*
 * Validates a number-to-boolean operation against an evaluator whose text value is null for every
 * path and value set. It expects the English message for an invalid number rather than an
 * exception. Apart from the evaluator and the locale, every validate argument is null.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Validating a compiled property whose value is unset reports it as no valid number.
 */
class NumberToBooleanOperationTest
{
    @Test
    void unsetValueIsReportedAsNoNumber()
    {
        Evaluator unset = new Evaluator()
        {
            public String evaluateTextValue(Path path, ValueSetIdentifier valueSetIdentifier) { return null; }
            public String getReferenceName() { return "bv"; }
        };
        assertEquals("Value at property is not a valid number",
                new NumberToBooleanOperation(new HashMap<>()).validate(unset, null, null, null, null, Locale.ENGLISH, null));
    }
}
