/*
 * Reads one BACnet property with the read-property service (code 101) and delivers it as a typed
 * value, with a fallback for arrays too large for one reply. Normally Callback passes the reply to
 * decodeResponse, which decodes it with propertyType. If the read aborts for buffer overflow or
 * missing segmentation support and propertyType is an ArrayPropertyType, ArraySizeCallback reads
 * index 0 to learn the length. IndexCallback then reads indices 1 to that length one request at a
 * time and builds a BACnetArray. Every request in the chain reuses and re-indexes the one shared
 * container, so the steps run strictly in sequence.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.impl.BACnetExceptionFactory;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.property.ArrayPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.impl.property.UnsignedPropertyType;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class ReadPropertyResult<P extends BACnetAny> extends BaseResult<P>
{

    private final Context context;
    /**
     * Kept so each fallback request is sent at the same priority as the first.
     */
    private final int priority;
    /**
     * Shared by the first request and every fallback request; its index is rewritten before each
     * one, so it must not be used elsewhere while a read is in progress.
     */
    private final BACnetPropertyContainer container;
    private final PropertyType<P> propertyType;

    private final BACnetServiceRequest request;

    public ReadPropertyResult(Context context, int priority, BACnetPropertyContainer container, PropertyType<P> propertyType)
    {
        super();

        this.context = context;
        this.priority = priority;
        this.container = container;
        this.propertyType = propertyType;

        // 101 = read property service
        this.request = new BACnetServiceRequest(101, priority, container, new Callback());
    }

    public BACnetServiceRequest getRequest()
    {
        return request;
    }

    /**
     * Converts a protocol-level BACnetException into the add-on BACnetException built by the
     * factory from its resolved reason, keeping the original as cause; other throwables are stored
     * unchanged.
     */
    @Override
    public void setException(Throwable t)
    {
        if(t instanceof BACnetException) {
            BACnetException ex = (BACnetException) t;
            int error_reason = ex.getResolvedReason();
            com.callazo.green.addonsupport.bacnet.BACnetException ce = BACnetExceptionFactory.createException(error_reason, "Read Property Failed", ex);
            super.setException(ce);
        } else {
            super.setException(t);
        }
    }

    private class ArraySizeCallback implements CJServiceCallback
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
                    // decode the array size
                    ASNBuffer prop_buf = (ASNBuffer) ((BACnetContainer) originalRequest.getArgs()).getBuffer();
                    // This local DecodingContext shadows the context field, which is why the outer
                    // Context is reached through ReadPropertyResult.this below.
                    DecodingContext context = new DecodingContext(prop_buf);
                    BACnetUnsigned size = context.decode(UnsignedPropertyType.instance);
                    // Index 0 of a BACnet array holds its element count, so this unsigned value is
                    // the number of elements to fetch.
                    int arraySize = size.asInt();

                    // request each index one at a time, starting at 1
                    List resultsList = new ArrayList(arraySize);
                    // Elements are numbered from 1, so the chain starts there; the IndexCallback
                    // carries the growing list and the size to every later step.
                    container.setIndex(1);
                    BACnetServiceRequest internalRequest = new BACnetServiceRequest(101, priority, container, new IndexCallback(resultsList, arraySize));
                    ReadPropertyResult.this.context.getClientService().putAsyncRequest(internalRequest);
                }
                catch (EncodeDecodeException e)
                {
                    setException(e);
                }
                catch (CJServiceException e)
                {
                    setException(e);
                }
            }
        }
    }

    private class IndexCallback implements CJServiceCallback
    {

        private final List resultsList;
        private final int arraySize;

        private IndexCallback(List resultsList, int arraySize)
        {
            this.resultsList = resultsList;
            this.arraySize = arraySize;
        }


        public void serviceCompleted(CJServiceRequest originalRequest)
        {
            if (originalRequest.failed())
            {
                setException(originalRequest.getResultFailure());
                return;
            }

            try
            {
                // decode the property value and get the array element
                ASNBuffer buffer = (ASNBuffer) ((BACnetContainer) originalRequest.getArgs()).getBuffer();

                DecodingContext context = new DecodingContext(buffer);
                // A reply for a single index decodes with the array type as a one-element array,
                // so element 0 is the value at the current index.
                BACnetAny val = (BACnetAny) context.decode(propertyType);
                BACnetArray<?> partialArray = (BACnetArray) val;
                Object item = partialArray.get(0);
                resultsList.add(item);

                // Example with arraySize 3: after index 1, 2 <= 3 so index 2 is requested; after
                // index 2, 3 <= 3 so index 3 follows; after index 3, 4 <= 3 is false and the three
                // collected items become the result.
                if(ReadPropertyResult.this.container.getIndex() + 1 <= arraySize)
                {
                    // there are more elements to get, continue on
                    ReadPropertyResult.this.container.setIndex(ReadPropertyResult.this.container.getIndex() + 1);
                    // Passing this keeps the same list and size for the next step.
                    BACnetServiceRequest internalRequest = new BACnetServiceRequest(101, priority, container, this);
                    ReadPropertyResult.this.context.getClientService().putAsyncRequest(internalRequest);
                }
                else
                {
                    BACnetArray array = new BACnetArray(resultsList);
                    set((P) (BACnetAny) array);
                }
            }
            catch (EncodeDecodeException e)
            {
                setException(e);
            }
            catch (CJServiceException e)
            {
                setException(e);
            }

        }
    }

    private class Callback implements CJServiceCallback
    {
        public void serviceCompleted(CJServiceRequest originalRequest)
        {
            if (originalRequest.failed())
            {
                // Only an abort can start the array fallback; any other failure, or an abort for
                // another reason or on a non-array type, falls through to setException below.
                if((Object) originalRequest.getResultFailure() instanceof BACnetAbortException) {
                    // if the abort is due to buffer overflow or missing segmentation support and we're expecting an array, check the array size and then get all elements one at a time
                    BACnetAbortException resultFailure = (BACnetAbortException) (Object) originalRequest.getResultFailure();
                    if((resultFailure.isBufferOverflow() || resultFailure.isSegmentationNotSupported()) && propertyType instanceof ArrayPropertyType) {
                        // Index 0 asks for the array length rather than an element.
                        container.setIndex(0);
                        BACnetServiceRequest internalRequest = new BACnetServiceRequest(101, priority, container, new ArraySizeCallback());
                        try
                        {
                            context.getClientService().putAsyncRequest(internalRequest);
                        }
                        catch (CJServiceException e)
                        {
                            setException(e);
                        }
                        // Returning skips storing the abort; the fallback chain stores the final
                        // value or exception instead.
                        return;
                    }
                }

                setException(originalRequest.getResultFailure());
            }
            else
            {
                decodeResponse(originalRequest);
            }
        }
    }

    /**
     * Decodes a normal single reply: the read cursor is moved back one byte, the value is expected
     * inside context tag 3 and is decoded with propertyType between open and close. Any exception,
     * including a failed cast, is stored through setException rather than thrown.
     */
    void decodeResponse(CJServiceRequest originalRequest)
    {
        //noinspection unchecked
        try
        {
            ASNBuffer prop_buf = (ASNBuffer) ((BACnetContainer) originalRequest.getArgs()).getBuffer();
            prop_buf.setReadCursor(prop_buf.getReadCursor() - 1);
            DecodingContext context = new DecodingContext(prop_buf);
            context.forContext(3).open();
            BACnetAny value = (BACnetAny) context.decode(propertyType);
            context.close();
            set((P) value);
        }
        catch (Exception e)
        {
            setException(e);
        }
    }

}
