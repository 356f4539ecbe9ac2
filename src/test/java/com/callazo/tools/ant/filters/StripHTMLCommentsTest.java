package com.callazo.tools.ant.filters;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class StripHTMLCommentsTest
{
    /** A "-->" before the comment on the same line is kept as text, and the comment is removed. */
    @Test
    void commentAfterAnArrowIsRemoved()
    {
        String source = "a --> b <!-- c -->\nd\n";

        // The timeout makes a filter that never finishes on the early "-->" fail the test instead
        // of hanging the run.
        String filtered = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> IOUtils.toString(new StripHTMLComments(new StringReader(source))));

        assertEquals("a --> b \nd\n", filtered);
    }
}
