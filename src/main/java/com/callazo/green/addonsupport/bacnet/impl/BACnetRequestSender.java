/*
 * Encodes outgoing BACnet service requests into a buffer and queues them on a Context's client
 * service. Each method creates its result object first, writes a leading type byte (the service
 * number or the NPDU message type) followed by the service's own encoding, attaches the buffer to
 * the container and puts the request asynchronously. Exceptions from encoding or queueing are not
 * thrown; they are stored in the result, so callers must inspect what is returned. The priority
 * applies to every request built after it is set.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.impl.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.impl.result.BaseResult;
import com.callazo.green.addonsupport.bacnet.impl.result.ConfirmedResult;
import com.callazo.green.addonsupport.bacnet.impl.result.UnconfirmedResult;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetConfirmedServiceInitiator;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetUnconfirmedServiceInitiator;
import com.callazo.green.addonsupport.bacnet.service.initiate.npdu.NpduServiceInitiator;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;

public class BACnetRequestSender
{
    /**
     * Priority handed to every service request this sender builds; it stays 20 until
     * setServiceRequestPriority changes it.
     */
    private int serviceRequestPriority = 20;

    void setServiceRequestPriority(int serviceRequestPriority)
    {
        this.serviceRequestPriority = serviceRequestPriority;
    }

    <U> ConfirmedResult<U> confirmed(Context context,
                                     BACnetConfirmedServiceInitiator<U> service,
                                     BACnetContainer container)
    {
        // The result is created before encoding so that any exception thrown below can be stored
        // in it; its request already carries the priority and container.
        ConfirmedResult<U> confirmedResult = new ConfirmedResult<U>(service, serviceRequestPriority, container);

        EncodingContext encoder = new EncodingContext(context);
        try
        {
            // The service number goes first as a single byte, and the cast keeps only its low
            // eight bits; the service then appends its own encoding through the same encoder.
            encoder.getBuffer().writeByte((byte)service.getServiceNumber());
            service.invoke(encoder);

            // Unlike unconfirmed, no value is set here, so the result stays pending after the
            // request is queued.
            doSend(encoder.getBuffer(), container, confirmedResult.getRequest(), context);
        }
        catch(Exception e)
        {
            confirmedResult.setException(e);
        }

        return confirmedResult;
    }

    UnconfirmedResult<Void> unconfirmed(Context context,
                                        BACnetUnconfirmedServiceInitiator service,
                                        BACnetContainer container)
    {
        UnconfirmedResult<Void> result = new UnconfirmedResult<Void>(serviceRequestPriority, container);

        EncodingContext encoder = new EncodingContext(context);

        try
        {
            encoder.getBuffer().writeByte((byte)service.getServiceNumber());
            service.invoke(encoder);

            doSend(encoder.getBuffer(), container, result.getRequest(), context);
            // Unconfirmed services expect no reply, so success is marked as soon as the request
            // has been queued.
            result.set(null);
        }
        catch(Exception e)
        {
            result.setException(e);
        }

        return result;
    }

    ReadResult<Void> npdu(Context context,
                          NpduServiceInitiator service,
                          BACnetContainer container)
    {
        BaseResult<Void> result = new BaseResult<Void>();
        CJServiceRequest request = new BACnetServiceRequest(128+2, serviceRequestPriority, container, null);

        try
        {
            byte[] payload = service.invoke();
            // Sized for the payload plus one byte for the message type; a 10-byte payload gives an
            // 11-byte buffer.
            Buffer payloadBuffer = new Buffer(payload.length + 1);
            payloadBuffer.writeByte((byte)service.getMessageType());
            payloadBuffer.writeBytes(payload, 0, payload.length);

            doSend(payloadBuffer, container, request, context);
            result.set(null);
        }
        catch(Exception e)
        {
            result.setException(e);
        }

        return result;
    }


    private void doSend(Buffer payloadBuffer, BACnetContainer container, CJServiceRequest request, Context context) throws CJServiceException
    {
        // The buffer is attached to the container before queueing, so the request, which was built
        // with this same container, carries the encoded bytes when it is processed.
        container.setBuffer(payloadBuffer);
        context.getClientService().putAsyncRequest(request);
    }
}
