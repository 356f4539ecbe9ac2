/*
 * Tracks one confirmed BACnet service request. The constructor builds the request around a
 * callback. When the request completes, the callback either parses the response buffer with the
 * service's parser and sets the value, or records the failure. A comm-layer BACnetException is
 * turned into the add-on BACnetException carrying the resolved reason, and rethrowException wraps
 * any other cause in that same add-on type.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.impl.BACnetExceptionFactory;
import com.callazo.green.addonsupport.bacnet.impl.property.BACnetHostDecoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetConfirmedServiceInitiator;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.concurrent.ExecutionException;

public class ConfirmedResult<P> extends BaseResult<P>
{
    private final BACnetServiceRequest request;
    private final BACnetConfirmedServiceInitiator<P> service;

    public ConfirmedResult(BACnetConfirmedServiceInitiator<P> service, int priority, BACnetContainer container)
    {
        this.service = service;
        // The request carries a new Callback bound to this result, so completing the request is
        // what completes this result.
        request = new BACnetServiceRequest(
            129,
            priority,
            container,
            new Callback());
    }

    public BACnetServiceRequest getRequest()
    {
        return request;
    }

    @Override
    public void setException(Throwable t)
    {
        // The imported BACnetException is the comm-layer type, which is distinct from the add-on
        // type written out in full below.
        if (t instanceof BACnetException)
        {
            BACnetException ex = (BACnetException) t;
            final int error_reason = ex.getResolvedReason();
            com.callazo.green.addonsupport.bacnet.BACnetException ce = BACnetExceptionFactory.createException(error_reason, "Confirmed Service Request Failed", ex);

            super.setException(ce);
        }
        else
            super.setException(t);
    }

    @Override
    protected void rethrowException(ExecutionException e) throws com.callazo.green.addonsupport.bacnet.BACnetException
    {
        final Throwable cause = e.getCause();
        // Unlike the base class, runtime exceptions and errors are wrapped too, so get reports
        // every failure as the add-on BACnetException.
        if (cause instanceof com.callazo.green.addonsupport.bacnet.BACnetException)
            throw (com.callazo.green.addonsupport.bacnet.BACnetException) cause;
        else
            throw new com.callazo.green.addonsupport.bacnet.BACnetException(cause.getMessage(), cause);
    }

    private class Callback implements CJServiceCallback
    {
        public void serviceCompleted(CJServiceRequest originalRequest)
        {
            if (originalRequest.failed())
            {
                setException(originalRequest.getResultFailure());
            }
            else
            {
                try
                {
                    // The reply is read from the container held as the request's arguments, with
                    // its buffer cast to ASNBuffer.
                    final ASNBuffer buffer = (ASNBuffer) ((BACnetContainer) originalRequest.getArgs()).getBuffer();
                    final P response = service.parseResponse(new BACnetHostDecoder(buffer));

                    set(response);
                }
                catch (EncodeDecodeException e)
                {
                    // A decode failure completes the result with that exception instead of leaving
                    // it pending.
                    setException(e);
                }
            }
        }
    }
}
