package com.callazo.logicbuilder.foundation.microblock.compiler;

import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A stored compile version text is found under a default locale with a comma decimal separator.
 */
class CompileVersionTest
{
    @Test
    void storedVersionIsFoundUnderACommaLocale()
    {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try
        {
            assertEquals(CompileVersion.ThreeZero, CompileVersion.get("3.0"));
        }
        finally
        {
            Locale.setDefault(before);
        }
    }
}
