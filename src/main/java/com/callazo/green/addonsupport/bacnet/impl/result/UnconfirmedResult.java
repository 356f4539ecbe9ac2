/*
 * Wraps an unconfirmed BACnet service request (code 128) sent with no callback, so no reply
 * completes it and this class never calls set; it only shapes how failures are stored and
 * rethrown.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.impl.BACnetExceptionFactory;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;

import java.util.concurrent.ExecutionException;

public class UnconfirmedResult<P> extends BaseResult<P>
{
    private final BACnetServiceRequest request;

    public UnconfirmedResult(int priority, BACnetContainer container)
    {
        super();
        // 128 = unconfirmed service request, no callback
        this.request = new BACnetServiceRequest(128, priority, container, null);
    }

    public BACnetServiceRequest getRequest()
    {
        return request;
    }

    /**
     * Protocol BACnetExceptions become add-on BACnetExceptions from the factory, keyed by resolved
     * reason, with the original as cause.
     */
    @Override
    public void setException(Throwable t)
    {
        if(t instanceof BACnetException) {
            BACnetException ex = (BACnetException) t;
            int error_reason = ex.getResolvedReason();
            com.callazo.green.addonsupport.bacnet.BACnetException ce = BACnetExceptionFactory.createException(error_reason, "Unconfirmed Service Request Failed", t);
            super.setException(ce);
        } else {
            super.setException(t);
        }
    }

    @Override
    protected void rethrowException(ExecutionException e) throws com.callazo.green.addonsupport.bacnet.BACnetException
    {
        // An add-on BACnetException already built by setException is rethrown as is; any other
        // cause is wrapped with its own message, so callers see one exception type.
        Throwable cause = e.getCause();
        if (cause instanceof com.callazo.green.addonsupport.bacnet.BACnetException)
        {
            throw (com.callazo.green.addonsupport.bacnet.BACnetException) cause;
        }
        throw new com.callazo.green.addonsupport.bacnet.BACnetException(cause.getMessage(), cause);
    }

}
