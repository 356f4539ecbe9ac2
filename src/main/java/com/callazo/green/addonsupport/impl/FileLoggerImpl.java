package com.callazo.green.addonsupport.impl;

import com.callazo.green.addonsupport.FileLogger;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import org.jetbrains.annotations.NotNull;

/**
 * The add-on {@link FileLogger} over a core log file. Write failures are reported on
 * System.err, since a logger has no one to throw to.
 */
public class FileLoggerImpl implements FileLogger {
    @NotNull
    private final com.callazo.green.common.FileLogger logger;

    public FileLoggerImpl(@NotNull com.callazo.green.common.FileLogger logger) {
        this.logger = logger;
    }

    @Override
    public void println(@NotNull String line) {
        try {
            logger.println(line);
        } catch (IOException e) {
            // The IOException is not rethrown. Only the line reaches System.err, and the cause of
            // the failure is lost.
            System.err.println(line);
        }
    }

    @Override
    public void println(@NotNull Throwable throwable) {
        // The whole trace goes out as one multi-line string, so it falls back to System.err in the
        // same way.
        println(stackTrace(throwable));
    }

    @Override
    public void flush() throws IOException {
        // Unlike println, a failed flush propagates its IOException to the caller.
        logger.flush();
    }

    @NotNull
    static String stackTrace(@NotNull Throwable throwable) {
        StringWriter out = new StringWriter();
        throwable.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * The logger used when no log file can be opened: it writes to System.err.
     */
    public static class SystemErrFileLogger implements FileLogger {
        @Override
        public void println(@NotNull String line) {
            System.err.println(line);
        }

        @Override
        public void println(@NotNull Throwable throwable) {
            // The trace is written straight to System.err, with no string built first.
            throwable.printStackTrace(System.err);
        }

        @Override
        public void flush() {
            System.err.flush();
        }
    }
}
