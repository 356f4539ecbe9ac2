/*
 * Exercises CoreCommandBase's argument readers through a minimal subclass that sets args directly
 * and whose commandMain does nothing.
 */
package com.callazo.green.core.process;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** How shell commands read their arguments. */
class CoreCommandBaseTest
{
    private static class Command extends CoreCommandBase
    {
        Command(String... args)
        {
            this.args = args;
        }

        public int commandMain()
        {
            return 0;
        }
    }

    @Test
    void aWordWhereAnOptionalNumberMayStandIsLeftForTheNextRead()
    {
        Command command = new Command("errors", "boiler", "3");
        // The first word "errors" is not returned by any read; the next word, "boiler", is not a
        // number, so the default 30 comes back and "boiler" stays for nextStringArg.
        assertEquals(30, command.nextIntArg(30));
        assertEquals("boiler", command.nextStringArg(null));
        assertEquals(3, command.nextIntArg(30));
    }
}
