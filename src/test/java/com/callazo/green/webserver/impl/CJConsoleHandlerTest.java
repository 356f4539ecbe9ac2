package com.callazo.green.webserver.impl;

import org.junit.jupiter.api.Test;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The web server's console log handler: a record that carries only an exception (no message) is
 * published.
 */
class CJConsoleHandlerTest
{
    @Test
    void recordWithoutMessageIsPublished()
    {
        // The record has a null message and carries only a thrown exception; publishing must not
        // fail on it.
        LogRecord record = new LogRecord(Level.SEVERE, null);
        record.setThrown(new IllegalStateException("connector failed"));
        assertDoesNotThrow(() -> new CJConsoleHandler().publish(record));
    }
}
