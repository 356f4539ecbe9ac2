package com.callazo.green.common.service;

/**
 * Told when a service request has been processed, whether it succeeded or failed.
 */
public interface CJServiceCallback
{
    /**
     * Called for failed requests too; check originalRequest.failed() for the outcome.
     */
    void serviceCompleted(CJServiceRequest originalRequest);
}
