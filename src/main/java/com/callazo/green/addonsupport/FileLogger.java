package com.callazo.green.addonsupport;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/**
 * A log file of an add-on (see {@link AddOnInfo#getDateStampLogger}). Lines may be written from
 * many threads at once.
 */
public interface FileLogger {
    /**
     * Writes a line.
     *
     * @param line the text of the line
     */
    void println(@NotNull String line);

    /**
     * Writes a throwable with its stack trace.
     *
     * @param throwable the throwable to write
     */
    void println(@NotNull Throwable throwable);

    /**
     * Writes out what has been logged so far.
     *
     * @throws IOException if the log file cannot be written
     */
    void flush() throws IOException;
}
