package com.callazo.tools.ant.filters;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StripCJAssertsTest
{
    /** Job 25: the Ant filter drops CJAssert calls, also one spanning two lines. */
    @Test
    void assertCallsAreRemoved() throws Exception
    {
        // The first line names CJAssert in a function definition and must survive; the call on the
        // third line runs onto the fourth, so both lines go.
        String source = "function CJAssert(c, m) {\n"
                        + "a();\n"
                        + "CJAssert(x > 0,\n"
                        + "   \"x positive\");\n"
                        + "b();\n";

        String filtered = IOUtils.toString(new StripCJAsserts(new StringReader(source)));

        assertEquals("function CJAssert(c, m) {\na();\nb();\n", filtered);
    }

    /** An indented call and a call on the last line are removed and leave the other lines as they are. */
    @Test
    void indentedAndLastLineCallsAreRemoved() throws Exception
    {
        String source = "a();\n"
                        + "            CJAssert(x);\n"
                        + "b();\n"
                        + "c();\n"
                        + "CJAssert(y);\n";

        String filtered = IOUtils.toString(new StripCJAsserts(new StringReader(source)));

        // A removed call takes its whole line, leading spaces and newline included, so no blank
        // lines are left.
        assertEquals("a();\nb();\nc();\n", filtered);
    }
}
