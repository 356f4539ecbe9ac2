/*
 * Logs the outcome of trend service requests; successful requests produce no output. For a failed
 * request, the failure cause is unwrapped and checked against five expected exception types. A
 * match is written to the trends file log, with a short prefix chosen by the exception's simple
 * class name. Any other failure is logged as an unexpected fault and as error 7000.
 */
package com.callazo.green.core.trend;

import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.commbase.api.CommDeadException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestAbortedException;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.utility.ErrorManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

class AsyncCallback implements CJServiceCallback
{
    /**
     * Keyed by simple class name, so a subclass of a listed exception gets no prefix, but its
     * message is still logged.
     */
    private static HashMap<String, String> msgLookup = new HashMap<String, String>();

    static
    {
        msgLookup.put("CJServiceRequestAbortedException", "Service shutdown in progress - ");
        msgLookup.put("ConnectionException",              "Communications shutdown in progress - ");
        msgLookup.put("CommDeadException",                "Device is temporarily disabled. - ");
        msgLookup.put("CommNoResponseException",          "Device has not responded. - ");
        msgLookup.put("BACnetErrorException",             "BACnet Error. - ");
    }

    public void serviceCompleted(CJServiceRequest originalRequest)
    {
        if (originalRequest.failed())
        {
            Throwable trendThrowable = getTrendFailureCause(originalRequest);
            if (trendThrowable != null)
            {
                logTrendFailure(trendThrowable);
            }
            else
            {
                // Reached when the cause is not wrapped as expected or is not one of the known
                // types.
                logFault(originalRequest.getResultFailure());
            }
        }
    }

    private void logFault(CJException e)
    {
        CJProduct.logFault("Trend Historian Service Unexpected error: ", e);
        ErrorManager.logError(7000, e.getMessage());  //TODO: use more detail
    }

    private void logTrendFailure(Throwable cause)
    {
        String causeName = cause.getClass().getSimpleName();
        String reason = msgLookup.get(causeName);
        try
        {
            FileLogger logger = FileLogger.getLogger(FileLogger.TRENDS);
            String msg = "Trend request failed: ";
            String stack;
            // Connection failures are logged as a single line; every other known cause gets its
            // stack trace appended, followed by a line separator.
            if (cause instanceof ConnectionException)
                stack = "";
            else
                stack = CJIO.traceToString(cause);
            if (reason != null)
                msg += reason;
            logger.print(   msg
                    + cause.getMessage() + FileLogger.LINE_SEPARATOR
                    + (stack.length() == 0 ? "" : (stack + FileLogger.LINE_SEPARATOR)));
        }
        catch (IOException e)
        {
            // A failure to write the trends log is only reported on stderr and not rethrown, so
            // the callback never throws because of logging.
            System.err.println("\nSYSTEM WARNING - Cannot write to trends.txt:" + e.getMessage() + "\n");
        }
    }

    /**
     * Finds the underlying cause of a failed trend request when it is one of the
     * known, expected failures (service shutdown, communications shutdown, device
     * disabled, device not responding, or a BACnet error).
     *
     * @param originalRequest the service request gone bad
     * @return the known failure cause, or null if the failure is unexpected
     */
    private Throwable getTrendFailureCause(CJServiceRequest originalRequest)
    {
        // Known causes are found only beneath a wrapper, one or two levels down. For example,
        // ExecutionException → ExecutionException → CommDeadException returns the
        // CommDeadException. A CommDeadException set directly as the failure's cause returns null.
        Throwable cause = originalRequest.getResultFailure().getCause();
        if (cause instanceof TrendHistorianServiceException ||
            cause instanceof ExecutionException)
        {
            cause = cause.getCause();
            if (cause instanceof ExecutionException)
                cause = cause.getCause();
            if (cause instanceof BACnetErrorException)
                return cause;
            if (        cause instanceof CJServiceRequestAbortedException ||
                        cause instanceof ConnectionException ||
                        cause instanceof CommDeadException ||
                        cause instanceof CommNoResponseException)
                return cause;
        }
        // Any other type, or a null at any level, counts as an unexpected failure.
        return null;
    }

}
