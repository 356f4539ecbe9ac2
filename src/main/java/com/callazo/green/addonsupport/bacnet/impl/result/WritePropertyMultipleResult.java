/*
 * Sends one write-property-multiple request (code 113) and reports the outcome as a
 * WritePropertiesResult. A WritePropertyMultipleException from the service is not treated as an
 * error. Instead, processSuccess records its reason, object id, property id and index in the
 * results holder and sets that holder as the value, so callers inspect the holder for a partial
 * failure. Any other failure is stored as the exception.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.WritePropertiesResult;
import com.callazo.green.addonsupport.bacnet.impl.WritePropertiesResultImpl;
import com.callazo.green.comm.bacnet.protocol.WritePropertyMultipleException;
import com.callazo.green.comm.bacnet.service.BACnetObjectPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.List;

public class WritePropertyMultipleResult extends BaseResult<WritePropertiesResult>
{

    private final BACnetServiceRequest request;
    private final WritePropertiesResultImpl results;

    /**
     * Leaves request and results null, so getRequest returns null.
     */
    public WritePropertyMultipleResult()
    {
        super();

        this.request = null;
        this.results = null;
    }

    public WritePropertyMultipleResult(int priority, List<BACnetObjectPropertyContainer> pairs, WritePropertiesResultImpl results)
    {
        super();

        // 113 = write property multiple service
        this.request = new BACnetServiceRequest(113, priority, pairs, new Callback());
        this.results = results;
    }

    public BACnetServiceRequest getRequest()
    {
        return request;
    }

    public void processSuccess(WritePropertyMultipleException ex)
    {
        if(ex != null)
        {
            int reason = ex.getReason();
            results.initForFailure(reason, ex.getObjid(), ex.getPropid(), ex.getIndex());
        }
        else
        {
            results.initForSuccess();
        }
        set(results);
    }

    private class Callback implements CJServiceCallback
    {
        public void serviceCompleted(CJServiceRequest originalRequest)
        {
            // Both a success and a WritePropertyMultipleException failure reach processSuccess,
            // which reads a null failure as full success.
            if (originalRequest.failed() && !((Object) originalRequest.getResultFailure() instanceof WritePropertyMultipleException))
            {
                setException(originalRequest.getResultFailure());
            }
            else
            {
                processSuccess((WritePropertyMultipleException) (Object) originalRequest.getResultFailure());
            }
        }
    }

}
