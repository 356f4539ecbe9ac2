/*
 * Adapts the LoggerImpl logging interface to a FileLogger. Each level method checks its show flag,
 * then writes one prefixed line, then the throwable if there is one, and then flushes. The
 * delegate is a static field that each getInstance call replaces. All callers therefore share the
 * single instance and whichever FileLogger was set last.
 */
package com.callazo.green.addonsupport;

import com.callazo.green.restfoundation.logging.LoggerImpl;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class SystemRestLogger extends LoggerImpl
{

    /**
     * Must be set through getInstance before any log call, because logMessage and reset use it
     * directly.
     */
    private static FileLogger delegate;
    private static final SystemRestLogger instance = new SystemRestLogger();

    public static SystemRestLogger getInstance()
    {
        // Goes through getAddOnInfo, so the caller needs the ADDON_SUPPORT permission; the
        // delegate becomes the add-on's default date-stamp logger.
        return getInstance(AddOnInfo.getAddOnInfo().getDateStampLogger());
    }

    public static SystemRestLogger getInstance(FileLogger newDelegate)
    {
        delegate = newDelegate;
        return instance;
    }

    @Override
    public void logError(String prefix, @NotNull String msg, Throwable throwable)
    {
        if (showErrors())
        {
            logMessage("ERROR", prefix, msg, throwable);
        }
    }

    private void logMessage(String type, String prefix, @NotNull String msg, Throwable throwable)
    {
        // The thread id tags each line so that interleaved output from concurrent threads can be
        // told apart.
        String threadId = Long.toString(Thread.currentThread().getId());
        delegate.println(addPrefix(threadId, type, prefix, msg));
        if (throwable != null)
        {
            delegate.println(throwable);
        }
        // Flushes the delegate after every message instead of leaving buffering to it.
        reset();
    }

    @Override
    public void logError(String msg, Throwable throwable)
    {
        // The shorter overloads fill the missing prefix and throwable with null; a null prefix
        // leaves only the thread id inside the brackets.
        logError(null, msg, throwable);
    }

    @Override
    public void logError(String msg)
    {
        logError(msg, null);
    }

    @Override
    public void logInfo(String prefix, String msg, Throwable throwable)
    {
        if (showGeneral())
        {
            logMessage("NORMAL", prefix, msg, throwable);
        }
    }

    @Override
    public void logInfo(String msg, Throwable throwable)
    {
        logInfo(null, msg, throwable);
    }

    @Override
    public void logInfo(String msg)
    {
        logInfo(msg, null);
    }

    @Override
    public void logVerbose(String prefix, String msg, Throwable throwable)
    {
        if (showVerbose())
        {
            logMessage("VERBOSE", prefix, msg, throwable);
        }
    }

    @Override
    public void logVerbose(String msg, Throwable throwable)
    {
        logVerbose(null, msg, throwable);
    }

    @Override
    public void logVerbose(String msg)
    {
        logVerbose(msg, null);
    }

    @Override
    public void reset()
    {
        try
        {
            delegate.flush();
        }
        catch (IOException e)
        {
            // A failed flush is reported through the delegate itself, so reset does not throw
            // IOException to the logging caller.
            delegate.println(e.getMessage());
        }
    }

    // Builds "[threadId,prefix]TYPE:msg"
    String addPrefix(String threadId, String error, String prefix, @NotNull String msg)
    {
        StringBuilder string = new StringBuilder();
        string.append('[').append(threadId);
        if (prefix != null)
        {
            string.append(',').append(prefix);
        }
        string.append(']');
        // Example: thread 7, type ERROR, no prefix and message "down" give "[7]ERROR:down"; a null
        // or empty type drops both the type and its colon.
        if (null != error && !error.isEmpty())
        {
            string.append(error).append(':');
        }
        return string.append(msg).toString();
    }
}
