package com.callazo.green.core.process.executable;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The shell's line parsing: commands split at ";", quotes and escapes, redirections and pipes as own words. */
class GshParseTest
{
    @Test
    void splitsCommandsWordsQuotesAndRedirections()
    {
        assertEquals(List.of(List.of("about", "-j"),
                             List.of("bacnet", "read 5", "a\"b", "x;y", "\u0000>>", "out.txt")),
                     Gsh.parse("about -j; bacnet 'read 5' \"a\\\"b\" x\\;y >>out.txt"));
        assertEquals(List.of(List.of("echo", "a|b", "\u0000|", "grep", "a")), Gsh.parse("echo 'a|b'|grep a"));
    }

    @Test
    void unmatchedQuoteIsRefused()
    {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Gsh.parse("echo \"open"));
        assertEquals("unmatched quote \"", e.getMessage());
    }
}
