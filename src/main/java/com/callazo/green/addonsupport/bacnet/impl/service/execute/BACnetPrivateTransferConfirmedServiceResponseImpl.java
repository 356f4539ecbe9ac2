/*
 * Answers a confirmed private-transfer request. It behaves like the plain confirmed response, but
 * error bodies and complex-ACK bodies also carry the vendor identifier and the service number. The
 * vendor identifier is read from the server's device when the response is created. sendError
 * encodes its own error body and answers with an abort if anything fails. createResponse
 * pre-encodes the vendor identifier, the service number and an opening of context 2, so values
 * added through the builder land inside that context. Its send methods close the context before
 * copying the buffer.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.execute;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.api.service.AbortReasons;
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

public class BACnetPrivateTransferConfirmedServiceResponseImpl extends BACnetUnconfirmedServiceResponseImpl implements BACnetConfirmedServiceResponse
{
    private final Context context;
    /**
     * Written after the vendor identifier: in context 2 for errors built by sendError and in
     * context 1 for replies from createResponse.
     */
    private final int privateTransferNumber;
    private final int privateTransferVendorId;

    public BACnetPrivateTransferConfirmedServiceResponseImpl(Context context, BACnetServer server, BACnetPacket packet, int privateTransferNumber)
    {
        super(server, packet);
        this.context = context;
        this.privateTransferNumber = privateTransferNumber;
        // Read once and kept in a final field, so every reply from this object carries the value
        // the device had at construction.
        this.privateTransferVendorId = server.getDevice().getPrivateVendorIdentifier();
    }

    @Override
    public void sendError(BACnetEnumerated errorClass, BACnetEnumerated errorCode)
    {
        final EncodingContext encoder = new EncodingContext(context);
        try
        {
            // Error layout: context 0 wraps the error class and error code as enumerations, then
            // the vendor identifier follows in context 1 and the service number in context 2.
            encoder.forContext(0).open()
                    .enumeratedAsInt(errorClass.asInt())
                    .enumeratedAsInt(errorCode.asInt())
                    .close();
            encoder.forContext(1).unsignedAsInt(privateTransferVendorId);
            encoder.forContext(2).unsignedAsInt(privateTransferNumber);
            sendPrivateTransferError(encoder);
        }
        catch (Exception e)
        {
            String msg = "Error encoding ConfirmedPrivateTransferError: " + e.getMessage();
            logMessage(msg);
            sendAbort(AbortReasons.other);
        }
    }

    @Override
    public void sendError(ErrorClasses errorClass, ErrorCodes errorCode)
    {
        // Wraps the enum ids as BACnetEnumerated values and reuses the encoding path above.
        sendError(new BACnetEnumerated(errorClass.getId()), new BACnetEnumerated(errorCode.getId()));
    }

    @Override
    public ServiceMessageBuilder createResponse()
    {
        final EncodingContext encoder = new EncodingContext(context);
        try
        {
            // The reply header puts the vendor identifier in context 0 and the service number in
            // context 1, one context lower than the sendError layout.
            encoder.forContext(0).unsignedAsInt(privateTransferVendorId);
            encoder.forContext(1).unsignedAsInt(privateTransferNumber);
            // Context 2 stays open while the caller adds values through the builder; send and
            // sendErrorResponse close it.
            encoder.forContext(2).open();
        }
        catch (final EncodeDecodeException e)
        {
            // On failure a builder is still returned, but both of its send methods rethrow the
            // saved exception. The error therefore surfaces when the caller sends, not when the
            // builder is created.
            return new AbstractServiceMessageBuilderImpl(encoder)
            {
                @Override
                public void send() throws BACnetException
                {
                    throw e;
                }

                @Override
                public void sendErrorResponse() throws BACnetException
                {
                    throw e;
                }
            };
        }
        return new AbstractServiceMessageBuilderImpl(encoder)
        {
            @Override
            public void send() throws BACnetException
            {
                final BACnetPacket response = createResponsePacket();
                // Closes the context 2 opened in createResponse; this must happen before getBuffer
                // so the copied bytes include the closing.
                encoder.close();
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
                server.confirmed_response(response, (byte) 48);  // complex ACK
            }

            @Override
            public void sendErrorResponse() throws BACnetException
            {
                final BACnetPacket response = createResponsePacket();
                // The error reply uses the same vendor and number wrapper and the same closing as
                // the ACK, not the layout that sendError encodes.
                encoder.close();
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
                server.confirmed_response(response, (byte) 80);  // error
            }
        };
    }

    @Override
    public void sendSimpleResponse()
    {
        // No private-transfer wrapper is added here; the bare packet is sent as a simple ACK.
        final BACnetPacket response = createResponsePacket();
        server.confirmed_response(response, (byte) 32);  // simple ACK
    }

    @Override
    public void sendReject(RejectReasons reason)
    {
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
        // The packet returned by addReasonByteToPacket replaces the local one before sending.
        response = addReasonByteToPacket(reason, response);
        server.confirmed_response(response, (byte) 96);  // reject
    }
}
