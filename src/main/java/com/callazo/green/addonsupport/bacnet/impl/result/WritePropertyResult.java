/*
 * Sends one write-property request (code 102). When the service reports success, it sets the value
 * that was written as the result; a failure is stored as the exception.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

public class WritePropertyResult<P extends BACnetAny> extends BaseResult<P>
{

    private final P value;
    private final BACnetServiceRequest request;

    /**
     * Leaves request and value null, so getRequest returns null.
     */
    public WritePropertyResult()
    {
        super();

        this.request = null;
        this.value = null;
    }

    public WritePropertyResult(int priority, BACnetPropertyContainer container, P value)
    {
        super();

        this.value = value;
        // 102 = write property service
        this.request = new BACnetServiceRequest(102, priority, container, new Callback());
    }

    public BACnetServiceRequest getRequest()
    {
        return request;
    }


    private class Callback implements CJServiceCallback
    {
        public void serviceCompleted(CJServiceRequest originalRequest)
        {
            // No reply data is decoded; on success the result echoes the caller's value rather
            // than reading it back from the device.
            if (originalRequest.failed())
            {
                setException(originalRequest.getResultFailure());
            }
            else
            {
                set(value);
            }
        }
    }

}
