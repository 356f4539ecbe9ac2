package com.callazo.green.core.main;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;

/**
 * Error handler of the server's services: a throwable that escapes a request is written to the
 * fault log and the worker pauses a moment before going on. A JVM error (e.g. out of memory) is a
 * fatal error of the server; after too many failures the service is stopped.
 */
public class CoreServiceErrorHandler implements Service.ErrorHandler
{
    private static final CJTrace trace = new CJTrace(CoreServiceErrorHandler.class);
    private static final int MAX_ERRORS = 100;
    private static final long PAUSE_MILLIS = 2000;

    /**
     * Counted over the handler's whole life and never reset, so 100 failures in total stop the
     * service, not 100 in a row.
     */
    private int errorCount = 0;

    public boolean throwableCaughtInRun(String serviceName, Throwable t)
    {
        CJProduct.logFault("Service " + serviceName + ": throwable while processing a request", t);

        // A JVM error skips the pause and the count; the fatal error path asks the launcher for a
        // restart.
        if (t instanceof VirtualMachineError)
        {
            Core.fatalError("Service " + serviceName + " failed: " + t, t, CoreApp.ExitCode.SHUTDOWN_AND_RESTART);
            return false;
        }

        try
        {
            // A pause keeps a request that fails over and over from spinning the worker.
            Thread.sleep(PAUSE_MILLIS);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so the worker can still see it.
            Thread.currentThread().interrupt();
        }

        // Locked because workers may fail at the same time; the sleep stays outside the lock so
        // they are not held up.
        synchronized (this)
        {
            if (++errorCount >= MAX_ERRORS)
            {
                if (trace.general) trace.error("Service " + serviceName + ": too many errors, shutting down the service");
                return false;
            }
        }
        return true;
    }
}
