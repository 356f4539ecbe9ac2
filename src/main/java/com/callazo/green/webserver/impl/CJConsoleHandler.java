package com.callazo.green.webserver.impl;

import com.callazo.green.common.CJExpiredUserSessionException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.data.CoreDataSession;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Sends console log records to the WEB file logger, dropping known-noisy messages and
 * session-related exceptions.
 */
public class CJConsoleHandler extends ConsoleHandler
{
    // list of phrases to suppress from the log file
    private final static String[] suppressPhrases = {
            "used in an <auth-constraint> without being defined in a <security-role>",
            "[Server] failed to set property",
            "SimpleQuartzScheduler_Worker-",
            "No rules found matching [Server/Service/Disabled_Connector]",
            "No utility executor was set",
            "Creation of SecureRandom instance for session ID generation using",
    };

    FileLogger logger = null;

    public CJConsoleHandler()
    {
        try
        {
            // If this fails, logger stays null and publish falls back to stdout.
            logger = FileLogger.getLogger(FileLogger.WEB);
        }
        catch (IOException e)
        {
            System.err.println("ERROR - cannot create WEB FileLogger: " + e.getMessage());
        }
    }

    @Override
    public void publish(LogRecord record)
    {
        if (!super.isLoggable(record))
        {
            return;
        }
        // Record this message in the log and stdout unless it's to be suppressed
        // If logger is not null the message is written to the logger rather than stdout (but logger may write msg to std out)
        if (!shouldSuppress(record))
        {
            Formatter formatter = getFormatter();
            String msg = formatter.format(record);

            try
            {
                if (logger != null)
                    logger.println(msg);
                else
                    System.out.println(msg);
            }
            catch (IOException e)
            {
                System.out.println(msg);        // logging to the file failed so just print the msg normally
            }
        }
    }

    @Override
    public void flush()
    {
        try
        {
            if (logger != null)
                logger.flush();
        }
        catch (IOException e)
        {
        }
    }

    @Override
    public void close()
    {
        try
        {
            if (logger != null)
                logger.close();
        }
        catch (IOException e)
        {
        }
        // Later publish calls go to stdout after close.
        logger = null;
    }

    //   see Formatter.format(LogRecord) in java doc for more info on log record fields
    private boolean shouldSuppress(LogRecord record)
    {
        // getMessage may be null; such a record matches no phrase.
        String message = record.getMessage();

        for (String suppressPhrase : suppressPhrases)
        {
            // The raw message is matched before formatting, so phrases must appear in the
            // unformatted text.
            if (message != null && message.contains(suppressPhrase))
            {
                return true;
            }
        }

        return isIgnorableException(record);
    }

    private boolean isIgnorableException(LogRecord record)
    {
        if (record == null)
            return false;
        Throwable ex = record.getThrown();
        // Checks the thrown exception and one level of its cause.
        return isIgnorableException(ex);
    }

    private boolean isIgnorableException(Throwable ex)
    {
        if (ex == null)
            return false;

        // Only a few specific exceptions are ignored. They normally happen when a user logs out
        // during one of their own requests, and logging them would only produce a cascade of failures.
        // If one of them is detected we return true, which keeps the record out of the log.
        boolean returnValue = false;

        // Here are all the exception encountered that we currently know we should ignore
        if (isMatchingException(ex, CoreDataSession.ZombieException.class) ||
                isMatchingException(ex, CJSequenceException.class) ||
                isMatchingException(ex, CJExpiredUserSessionException.class) ||
                isMatchingException(ex, CJInvalidSessionException.class))
        {
            returnValue = true;
        }

        // Generic catch-all for a CJSequenceException that is only named in the message
        // because its cause was not set/reported
        if (ex.getMessage() != null && ex.getMessage().contains("CJSequenceException:"))
        {
            returnValue = true;
        }

        return returnValue;
    }

    private static boolean isMatchingException(Throwable exception, Class exceptionClass)
    {
        // Exact class match only: subclasses do not count, and causes deeper than one level are
        // not examined.
        return exceptionClass.equals(exception.getClass()) || ((exception.getCause() != null) && exceptionClass.equals(exception.getCause().getClass()));
    }

}
