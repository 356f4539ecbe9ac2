/*
 * Answers a confirmed BACnet request. It reuses the unconfirmed response base class for the
 * server, the request packet and the packet helpers, and adds a Context for building encoders.
 * createResponse returns a builder that encodes into a fresh EncodingContext; its send or
 * sendErrorResponse copies that buffer into a new response packet and hands it to the server under
 * the matching PDU type. Simple ACK and reject replies encode no body; reject adds only a reason
 * byte.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.execute;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.api.service.RejectReasons;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceResponse;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.impl.service.AbstractServiceMessageBuilderImpl;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceMessageBuilder;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.commbase.api.CommException;

public class BACnetConfirmedServiceResponseImpl extends BACnetUnconfirmedServiceResponseImpl implements BACnetConfirmedServiceResponse
{
    /**
     * Used only to create the EncodingContext for each createResponse call.
     */
    private final Context context;

    public BACnetConfirmedServiceResponseImpl(Context context, BACnetServer server, BACnetPacket packet)
    {
        super(server, packet);
        this.context = context;
    }

    @Override
    public ServiceMessageBuilder createResponse()
    {
        // A new encoder per call, so builders from separate createResponse calls never share
        // encoded bytes.
        final EncodingContext encoder = new EncodingContext(context);
        return new AbstractServiceMessageBuilderImpl(encoder)
        {
            @Override
            public void send() throws BACnetException
            {
                // The packet is made at send time, so the buffer copied next holds everything
                // encoded through the builder up to this call.
                final BACnetPacket response = createResponsePacket();
                try
                {
                    response.putBuffer(encoder.getBuffer());
                }
                catch (CommException e)
                {
                    // The CommException is logged and rethrown as an EncodeDecodeException, so the
                    // caller gets a BACnetException and no packet is sent.
                    String msg = "Error putting service encoding into our response message: " + e.getMessage();
                    logMessage(msg);
                    throw new EncodeDecodeException(msg, e);
                }
                server.confirmed_response(response, (byte) 48);  // complex ACK
            }

            @Override
            public void sendErrorResponse() throws BACnetException
            {
                final BACnetPacket response = createResponsePacket();
                try
                {
                    response.putBuffer(encoder.getBuffer());
                }
                catch (CommException e)
                {
                    String msg = "Error putting service encoding into our response message: " + e.getMessage();
                    logMessage(msg);
                    throw new EncodeDecodeException(msg, e);
                }
                // The body is built exactly as in send and is sent unchanged; only the type byte
                // differs.
                server.confirmed_response(response, (byte) 80);  // error
            }
        };
    }

    @Override
    public void sendSimpleResponse()
    {
        final BACnetPacket response = createResponsePacket();
        // Nothing is added to the packet returned by createResponsePacket before it is sent.
        server.confirmed_response(response, (byte) 32);  // simple ACK
    }

    @Override
    public void sendReject(RejectReasons reason)
    {
        // Both overloads reduce the reason to an int and share sendRejectInternal.
        sendRejectInternal(reason.getId());
    }

    @Override
    public void sendReject(BACnetEnumerated reason)
    {
        sendRejectInternal(reason.asInt());
    }

    private void sendRejectInternal(int reason)
    {
        BACnetPacket response = createResponsePacket();
        // The result of addReasonByteToPacket replaces the local packet, so whatever packet it
        // returns is the one sent.
        response = addReasonByteToPacket(reason, response);
        server.confirmed_response(response, (byte) 96);  // reject
    }
}
