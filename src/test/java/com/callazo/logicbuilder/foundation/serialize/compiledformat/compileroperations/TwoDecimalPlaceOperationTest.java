package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Compiled values are written with a decimal point whatever the default locale of the machine.
 */
class TwoDecimalPlaceOperationTest
{
    @Test
    void commaLocaleStillWritesAPoint()
    {
        // The default locale is global to the JVM, so it is put back in finally for other tests.
        Locale before = Locale.getDefault();
        // Germany uses a decimal comma; formatting that follows the default locale would give
        // "2,50".
        Locale.setDefault(Locale.GERMANY);
        try
        {
            assertEquals("2.50", new TwoDecimalPlaceOperation(new HashMap<>()).process(null, null, "2.5", null, null));
        }
        finally
        {
            Locale.setDefault(before);
        }
    }
}
