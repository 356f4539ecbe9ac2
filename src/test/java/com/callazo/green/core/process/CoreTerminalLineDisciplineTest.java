package com.callazo.green.core.process;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/** A line read at the shell's terminal, with its editing keys. */
class CoreTerminalLineDisciplineTest
{
    @Test
    void aPasswordTypedWithEchoOffIsNotShownWhenTheCursorMoves()
    {
        // "secret", then control-A (home), control-F (right), control-E (end) and the line's end
        StringWriter screen = new StringWriter();
        CoreTerminalLineDiscipline tty = new CoreTerminalLineDiscipline(
                new CoreReader(new ByteArrayInputStream("secret\u0001\u0006\u0005\n".getBytes(StandardCharsets.US_ASCII)), "tty"),
                new CoreWriter(screen, "tty", CoreWriter.Type.TEXT));
        tty.setEcho(false);
        assertEquals("secret", tty.readLine());
        assertEquals("", screen.toString().replaceAll("[ \b]", ""));
    }
}
