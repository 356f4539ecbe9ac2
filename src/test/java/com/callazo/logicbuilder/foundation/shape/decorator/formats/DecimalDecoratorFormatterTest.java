package com.callazo.logicbuilder.foundation.shape.decorator.formats;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The decimal format of a microblock's text decorator shows a value with two fraction digits,
 * whatever its size.
 */
class DecimalDecoratorFormatterTest
{
    @Test
    void valueOfTenOrMoreKeepsTwoFractionDigits()
    {
        // A value with three integer digits still keeps both fraction digits. Only the value
        // argument is given.
        assertEquals("123.45", new DecimalDecoratorFormatter().format("123.45", null, null, 0));
    }
}
