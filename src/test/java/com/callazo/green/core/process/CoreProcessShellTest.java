package com.callazo.green.core.process;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Starting shell commands by name (what the shell does for each command line): a name that is no
 * command is refused, and a developer command is refused without a developer licence, before
 * anything runs.
 */
class CoreProcessShellTest
{
    @Test
    void unknownCommandIsNotFound()
    {
        CoreProcessNotFoundException e = assertThrows(CoreProcessNotFoundException.class,
            () -> CoreProcess.init.exec("nosuchcommand", null, null, CoreProcess.NO_START));
        assertTrue(e.getMessage().startsWith("nosuchcommand: command not found"), e.getMessage());
    }

    @Test
    void developerCommandNeedsDeveloperLicence()
    {
        CoreProcessCreationException e = assertThrows(CoreProcessCreationException.class,
            () -> CoreProcess.init.exec("info", null, null, CoreProcess.NO_START));
        assertEquals("info can only be run with a developer license. ", e.getMessage());
    }
}
