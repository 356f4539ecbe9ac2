/*
 * Decides whether the service run loop goes on after an unexpected throwable. Each call traces the
 * error, pauses two seconds and spends one of 100 tries held by the handler. The 100th call
 * returns false and is traced as a shutdown.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;

public class CmnetServiceErrorHandler implements Service.ErrorHandler
{
    private final static CJTrace trace = new CJTrace(CmnetServiceErrorHandler.class);
    private int tries = 100;

    public boolean throwableCaughtInRun(String serviceName, Throwable t)
    {
        if (trace.on)
            trace.error(serviceName + ": Throwable exception occurred, thread pausing...", t);

        try
        {

            Thread.sleep(2000);

        } catch (InterruptedException e)
        {
        }

        // The count is never reset, so the 100 errors need not be consecutive.
        if (--tries == 0)
        {
            if (trace.on)
                trace.error(serviceName + ": Too Many Errors - Shutting down service");
            return false;
        }

        return true;
    }
}
