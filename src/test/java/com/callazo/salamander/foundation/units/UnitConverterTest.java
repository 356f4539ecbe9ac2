/*
 * Checks UnitConverter.halfRound at both ends of its half band and under another locale.
 */
package com.callazo.salamander.foundation.units;

import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Half-rounding of converted values: fractions from 0.3 to 0.7 give the half.
 */
class UnitConverterTest
{
    @Test
    void halfRoundKeepsBandEnds()
    {
        assertEquals(5.5, UnitConverter.halfRound(5.3));
        assertEquals(5.5, UnitConverter.halfRound(5.7));
    }

    @Test
    void halfRoundWithCommaDecimalLocale()
    {
        Locale saved = Locale.getDefault();
        // The German locale writes decimals with a comma, and halfRound must still give the same
        // answer as under a dot locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(5.5, UnitConverter.halfRound(5.4));
        } finally {
            // Restoring the default in finally keeps a failing assertion from leaving later tests
            // in the German locale.
            Locale.setDefault(saved);
        }
    }
}
