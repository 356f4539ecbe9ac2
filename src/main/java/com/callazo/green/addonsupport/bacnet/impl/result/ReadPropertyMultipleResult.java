/*
 * Issues one read-property-multiple request (service code 115) and turns its reply into a
 * ReadPropertiesResult. The constructor builds the request with an inner Callback. When the
 * service layer reports completion, a failure is stored as the exception. A success hands the
 * reply buffer to decode, which fills the supplied results object and sets it as the value.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.ReadPropertiesResult;
import com.callazo.green.addonsupport.bacnet.impl.ReadPropertiesResultImpl;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.List;

public class ReadPropertyMultipleResult extends BaseResult<ReadPropertiesResult>
{


    private final BACnetServiceRequest request;
    /**
     * Caller-supplied holder that decodeRPMResults fills in place; this same instance becomes the
     * result value.
     */
    private final ReadPropertiesResultImpl results;

    public ReadPropertyMultipleResult(int priority, List<BACnetMultiplePropertyContainer> pdlist, ReadPropertiesResultImpl results)
    {

        // 115 = read property multiple service
        this.request = new BACnetServiceRequest(115, priority, pdlist, new Callback());
        this.results = results;
    }

    public BACnetServiceRequest getRequest()
    {
        return request;
    }

    public void decode(ASNBuffer buffer)
    {
        try
        {
            results.decodeRPMResults(buffer);
            set(results);
        }
        catch (CommException e)
        {
            setException(e);
        }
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
                @SuppressWarnings("unchecked")
                BACnetMultiplePropertyContainer container = ((List<BACnetMultiplePropertyContainer>) originalRequest.getArgs()).get(0);
                ASNBuffer buffer = (ASNBuffer) container.getBuffer();
                decode(buffer);
            }
        }
    }

}
