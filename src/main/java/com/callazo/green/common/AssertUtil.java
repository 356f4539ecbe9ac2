/*
 * Each check builds its detail text and hands it to fail. Each overload without a message passes
 * null as the message. Because fail prefixes the message only when it is non-null, a failure reads
 * either "expected <1> but was <2>" or "count: expected <1> but was <2>".
 */
package com.callazo.green.common;

import java.util.Objects;

/**
 * Checks for test support code that runs inside the product (no test library there): a failed
 * check throws an {@link AssertionError} with the message and the values.
 */
public class AssertUtil
{
    private AssertUtil()
    {
    }

    public static void assertEquals(Object expected, Object actual)
    {
        assertEquals(null, expected, actual);
    }

    public static void assertEquals(String message, Object expected, Object actual)
    {
        // Objects.equals counts two nulls as equal and one null as unequal, so assertEquals(null,
        // null) passes and assertEquals("a", null) fails.
        if (!Objects.equals(expected, actual))
            fail(message, "expected <" + expected + "> but was <" + actual + ">");
    }

    public static void assertEquals(long expected, long actual)
    {
        assertEquals(null, expected, actual);
    }

    public static void assertEquals(String message, long expected, long actual)
    {
        // Primitive comparison without boxing; int arguments widen to this overload rather than
        // boxing into the Object one.
        if (expected != actual)
            fail(message, "expected <" + expected + "> but was <" + actual + ">");
    }

    public static void assertNotNull(Object value)
    {
        assertNotNull(null, value);
    }

    public static void assertNotNull(String message, Object value)
    {
        if (value == null)
            fail(message, "value is null");
    }

    public static void assertTrue(boolean condition)
    {
        assertTrue(null, condition);
    }

    public static void assertTrue(String message, boolean condition)
    {
        if (!condition)
            fail(message, "condition is false");
    }

    private static void fail(String message, String detail)
    {
        throw new AssertionError(message == null ? detail : message + ": " + detail);
    }
}
