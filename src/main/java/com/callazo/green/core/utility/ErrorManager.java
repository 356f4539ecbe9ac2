package com.callazo.green.core.utility;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorManagerLogger;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.hierserv.HSUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is responsible for sending messages to the user and/or to the error log.
 * In general, it is used to report errors that result from system operations
 * (and not any that are originated from user actions).
 * Another responsibility of this class is to post System Errors (in the event log)
 * and send them to any listeners of the event manager.
 *
 */

public class ErrorManager implements ErrorManagerLogger
{
    /**
     * Receives each message meant for the user; logError only reaches it when this manager was
     * built with a handler.
     */
    public interface ErrorNotificationHandler
    {
        void handleUserNotification(ErrorManager from, ErrorMessage message);
    }

    /**
     * Plain holder for one message. Startup entries carry only the number and arguments, with
     * message left null, so the text must be produced later.
     */
    public static class ErrorMessage
    {
        public String message;
        public String detailText;
        public boolean infoOnly;
        public int errorNum;
        public Object[] errorArguments;

        public ErrorMessage(String message, String detailText, boolean infoOnly)
        {
            this.message = message;
            this.detailText = detailText;
            this.infoOnly = infoOnly;
            errorNum = 0;
            errorArguments = null;
        }

        public ErrorMessage(String message, String detailText, boolean infoOnly, int errorNum, Object [] errorArguments)
        {
            this.message = message;
            this.detailText = detailText;
            this.infoOnly = infoOnly;
            this.errorNum = errorNum;
            this.errorArguments = errorArguments;
        }
    }

    private static final CJTrace trace = new CJTrace(ErrorManager.class);
    private static ErrorManager systemErrorManager;

    private PropertyResource userLanguageResource;

    private ErrorNotificationHandler notificationHandler;

    /**
     * Raw list of ErrorMessage entries queued by addUserError and drained by getUserErrors.
     */
    private List userErrorQueue = new ArrayList();
    /**
     * Shared by all instances; only logStartupError and getStartupErrors touch it under the class
     * lock.
     */
    private static List<ErrorMessage> startupErrors  = new ArrayList<ErrorMessage>();

    /**
     * Picks the error text resource for the operator's locale, falling back to the system locale
     * when none loads or the loaded one is for another locale.
     */
    public ErrorManager(Operator op, ErrorNotificationHandler handler)
    {
        notificationHandler = handler;
        userLanguageResource = getErrorResource(op.getUserLocale());

        // If we could not find a resource tied to the user's request locale, default to the system locale.
        if (userLanguageResource == null || !userLanguageResource.getLocale().equals(op.getUserLocale()))
            userLanguageResource = getErrorResource(LanguageManager.getSystemLocale());
    }

    //only used for system logging
    private ErrorManager()
    {
        userLanguageResource = getErrorResource(LanguageManager.getSystemLocale());
    }

    public PropertyResource getUserLanguageResource()
    {
        return userLanguageResource;
    }

    /**
     * Returns null instead of throwing when the resource cannot be loaded, so callers must handle
     * a null resource.
     */
    private PropertyResource getErrorResource(Locale loc)
    {
        try
        {
            return new PropertyResource(loc, "MessageLanguageResource");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Requires a notification handler; on the system manager, which has none, the call would
     * dereference null.
     */
    public void notifyUser(int errornum, String detailText, boolean isInfo)
    {
        String message = ErrorNumber.numberToText(errornum, userLanguageResource, isInfo, null);

        notificationHandler.handleUserNotification(this, new ErrorMessage(message, detailText, isInfo));
    }

    public void notifyUser(int errornum, String detailText, boolean isInfo, Object[] errArguments)
    {
        String message = ErrorNumber.numberToText(errornum, userLanguageResource, isInfo, errArguments);

        notificationHandler.handleUserNotification(this, new ErrorMessage(message, detailText, isInfo));
    }

    public void logError(int severity, int errornum, String detailText, boolean notifyUser, boolean isInfo)
    {
        logError(severity, errornum, detailText, notifyUser, isInfo, null);
    }

    /**
     * Posts a system error event when the event processor is running. If posting fails or the
     * processor has not started, the user is notified regardless of the flag, but only when a
     * handler exists.
     */
    public void logError(int severity, int errornum, String detailText, boolean notifyUser, boolean isInfo, Object[] errArguments)
    {
        String message;
        // Unlike notifyUser, this text is produced without the user's language resource.
        message = ErrorNumber.numberToText(errornum, isInfo, errArguments);
        if (EventRequestProcessor.hasStarted())
        {
            try
            {
                EventRequestProcessor.systemError(severity, message, detailText, HSUtil.getRealRootDbid());
            }
            catch(CoreEventManagerException ex)
            {
                // if we can't post it, we can't.  Warn whoever gets the error messages

                detailText = "The original error was: \n"+ message + "\n" + detailText;
                // The rewritten texts go only to the trace; the user notification below is still
                // built from the original number and the rewritten detail.
                message = "The ErrorManager was unable log a system error as an event.";
                if (trace.on)
                {
                    trace.error(message);
                    trace.error(detailText);
                }

                // make sure the user gets notified, since we couldn't log the error
                notifyUser = true;
                }
        }
        else
        {
            // if the event request processor has not started, definitely let the user know about the system error
            notifyUser = true;
        }

        // Now let the user know if we think they'll want to know about this too.
        if (notificationHandler != null && notifyUser)
            notifyUser(errornum, detailText, isInfo, errArguments);
    }

    /**
     * Posts directly with ready-made texts, skipping number lookup, the started check and any user
     * notification.
     */
    public void logErrorWithTheseMessages(int severity, String message, String detailText)
    {
        try
        {
            EventRequestProcessor.systemError(severity, message, detailText, HSUtil.getRealRootDbid());
        }
        catch(CoreEventManagerException ex)
        {
            // if we can't post it, we can't.  Warn whoever gets the error messages

            detailText = "The original error was: \n"+ message + "\n" + detailText;
            message = "The ErrorManager was unable log a system error as an event.";
            trace.error(message);
            trace.error(detailText);
        }

    }

    public static void logCriticalError(int errornum, String detailText)
    {
        logCriticalError(errornum, detailText, null);
    }

    @Override
    public void logCritError(int errornum, String detailText)
    {
        logCriticalError(errornum, detailText, null);
    }

    /**
     * Severity 1. With no database the error only goes to standard error and the arguments are
     * dropped.
     */
    public static void logCriticalError(int errornum, String detailText, Object[] errArguments)
    {
        // Check to see if the database is available
        if (!CoreDatabaseServer.isDatabaseAvailable())
        {
            // if not, just put out a string to system.err
            System.err.println("Error #" + errornum + ": " + detailText);
        }
        else
            getSystemErrorManager().logError(1, errornum, detailText, false, false, errArguments);
    }

    public void logCritError(int errornum, String detailText, Object[] errArguments)
    {
        logCriticalError(errornum, detailText, errArguments);
    }

    public static void logError(int errornum, String detailText)
    {
        logError(errornum, detailText, null);
    }

    @Override
    public void logNormError(int errornum, String detailText)
    {
        logError(errornum, detailText);
    }

    /**
     * Severity 2, otherwise the same as logCriticalError.
     */
    public static void logError(int errornum, String detailText, Object[] errArguments)
    {
        // Check to see if the database is available
        if (!CoreDatabaseServer.isDatabaseAvailable())
        {
            // if not, just put out a string to system.err
            System.err.println("Error #" + errornum + ": " + detailText);
        }
        else
            getSystemErrorManager().logError(2, errornum, detailText, false, false, errArguments);
    }

    public void logNormError(int errornum, String detailText, Object[] errArguments)
    {
        logError(errornum, detailText, errArguments);
    }

    /**
     * Only queues the entry; nothing is posted or shown until getStartupErrors is drained by its
     * caller.
     */
    public static synchronized void logStartupError(int errorNum, String detailText, Object[] errorArguments, boolean infoOnly)
    {
        ErrorMessage startupMessage = new ErrorMessage(null, detailText, infoOnly, errorNum, errorArguments);
        startupErrors.add(startupMessage);
    }

    public void logStartError(int errornum, String detailText, Object[] errArguments, boolean infoOnly)
    {
        logStartupError(errornum, detailText, errArguments, infoOnly);
    }

    public static void logInfo(int errornum, String detailText)
    {
        logInfo(errornum, detailText, null);
    }

    public void logInformation(int errornum, String detailText)
    {
        logInfo(errornum, detailText, null);
    }

    /**
     * Severity 3 and marked informational, yet the fallback output still reads as "Error #".
     */
    public static void logInfo(int errornum, String detailText, Object[] errArguments)
    {
        // Check to see if the database is available
        if (!CoreDatabaseServer.isDatabaseAvailable())
        {
            // if not, just put out a string to system.err
            System.err.println("Error #" + errornum + ": " + detailText);
        }
        else
            getSystemErrorManager().logError(3, errornum, detailText, false, true, errArguments);
    }

    public void logInformation(int errornum, String detailText, Object[] errArguments)
    {
        logInfo(errornum, detailText, errArguments);
    }


   /* Shared error manager for system logging; it has no ErrorNotificationHandler set. */
    public static ErrorManager getSystemErrorManager()
    {
        if (systemErrorManager == null)
            systemErrorManager = new ErrorManager();
        return systemErrorManager;
     }

    public void addUserError(ErrorMessage message)
    {
        userErrorQueue.add(message);
    }

    public boolean hasUserErrors()
    {
        return !userErrorQueue.isEmpty();
    }

    /**
     * Hands over the current queue and starts a new one, so each message is returned only once.
     */
    public List getUserErrors()
    {
        List tempList = userErrorQueue;
        userErrorQueue = new ArrayList();
        return tempList;
    }

    /**
     * Same drain-and-replace pattern, under the class lock shared with logStartupError.
     */
    public static synchronized List<ErrorMessage> getStartupErrors()
    {
        List<ErrorMessage> tempList = startupErrors;
        startupErrors = new ArrayList<ErrorMessage>();
        return tempList;
    }
}
