package com.callazo.green.common.service;

/**
 * Marks an object on whose behalf service requests are issued.
 */
public interface CJServiceRequester
{
    /**
     * @return whether the request should still be carried out (false, e.g., once the requester's
     * session has closed)
     */
    default boolean shouldExecute(CJServiceRequest request)
    {
        // By default no requester vetoes a request; implementations override this to refuse.
        return true;
    }
}
