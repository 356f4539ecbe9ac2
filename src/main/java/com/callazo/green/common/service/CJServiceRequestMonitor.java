package com.callazo.green.common.service;

/**
 * Follows a request through its service: queued, started, completed.
 */
public interface CJServiceRequestMonitor
{
    /**
     * Called when the request is queued, before requestStarted and then requestCompleted.
     */
    void requestAdded(CJServiceRequest request);

    void requestStarted(CJServiceRequest request);

    void requestCompleted(CJServiceRequest request);
}
