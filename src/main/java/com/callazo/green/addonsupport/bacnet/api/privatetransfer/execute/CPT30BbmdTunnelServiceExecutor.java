/*
 * Serves confirmed private transfer number 30. It decodes a destination network, IPv4 address and
 * BVLC function with optional data, forwards them through the data link that the DatalinkManager
 * maps to that network, and encodes whatever comes back. execute runs decodeRequest, then the data
 * link send, then generateResponse and send on the builder. Failures while reaching the
 * destination become a ResponseDataErrorImpl, so the requester still gets a normal response
 * carrying an error. Malformed requests or encoding failures are answered with a reject instead.
 */
package com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.addonsupport.bacnet.NoDeviceCommunicationException;
import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLink;
import com.callazo.green.addonsupport.bacnet.api.connection.DatalinkManager;
import com.callazo.green.addonsupport.bacnet.api.connection.TunnelResponseData;
import com.callazo.green.addonsupport.bacnet.api.service.InvalidDataLinkException;
import com.callazo.green.addonsupport.bacnet.api.service.RejectReasons;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceResponse;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceRequest;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceMessageBuilder;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

/**
 * Confirmed private transfer 30 (BBMD tunnel).
 * Sends the requested BVLC message to an IPv4 address on the given network
 * and returns the reply, or an error, to the requester.
 */
public class CPT30BbmdTunnelServiceExecutor implements ConfirmedPrivateTransferExecutor
{
    private static final CJTrace trace = new CJTrace(CPT30BbmdTunnelServiceExecutor.class);

    /**
     * Returned by getPrivateTransferNumber, which identifies this executor by this number.
     */
    public static final int BBMD_TUNNEL_SERVICE = 30;
    /**
     * Resolves a destination network number to the DataLink used for sending; a null result means
     * the network is not mapped.
     */
    private final DatalinkManager dlm;

    public CPT30BbmdTunnelServiceExecutor(DatalinkManager dlm)
    {
        this.dlm = dlm;
    }

    @Override
    public int getPrivateTransferNumber()
    {
        return BBMD_TUNNEL_SERVICE;
    }

    /**
     * Two layers of handling: the inner try turns any failure in finding the data link or sending
     * into an error response, so a reply is still encoded, while the outer try turns decode or
     * encode problems into a reject.
     */
    @Override
    public void execute(BACnetServer bServer, BACnetServiceRequest serviceRequest,
                        BACnetConfirmedServiceResponse serviceResponse)
    {
        CommEnvironment.logInfo(0, "CPT 30 executor called.");

        ServiceDecoder decoder = serviceRequest.getDecoder();

        if (trace.verbose) trace.info("BBMD Tunnel Executor: " + Thread.currentThread().getName());
        try
        {
            // A MAC shorter than four bytes makes decodeRequest throw
            // ArrayIndexOutOfBoundsException, which the IndexOutOfBoundsException catch below
            // answers with an inconsistentParameters reject.
            RequestData requestData = decodeRequest(decoder);
            if (trace.detail) trace.info("BBMD Tunnel to: " + requestData.toString());

            TunnelResponseData responseData;
            try
            {
                DataLink dl = dlm.getDatalink(requestData.getDestNetwork());
                if (dl == null)
                {
                    // Throwing here lets the BACnetException catch below encode an unknown network
                    // as a services/notRouterToDnet error response rather than a reject.
                    throw new BACnetException(ErrorClasses.services, ErrorCodes.notRouterToDnet, "Network: " + requestData.getDestNetwork() + " not found in data link map.");
                }
                else
                {
                    if (trace.detail) trace.info("BBMD Tunnel: Before send to bvlc.");
                    // The cast keeps only the low 8 bits of the decoded function, so 0x10A would
                    // be sent as 0x0A; the destination's reply becomes responseData.
                    responseData = dl.asIPv4().sendBVLC(requestData.getDestNetwork(), requestData.getDestAddress(), requestData.getBvlcData(), (byte) requestData.getBvlcFunction());
                    if (trace.detail) trace.info("BBMD Tunnel: Successful response received.");
                }
            }
            catch (InvalidDataLinkException ex)
            {
                // A data link that cannot carry the request is reported with class communication
                // and code bvlcFunctionUnknown.
                responseData = new ResponseDataErrorImpl(ErrorClasses.communication, ErrorCodes.bvlcFunctionUnknown);
            }
            catch (NoDeviceCommunicationException e)
            {
                if (trace.on) trace.error("No communication with destination: " + requestData.getDestAddress().toString(), e);
                // No reply from the destination is reported as a communication timeout.
                responseData = new ResponseDataErrorImpl(ErrorClasses.communication, ErrorCodes.timeout);
            }
            catch (BACnetException e)
            {
                if (trace.on) trace.error("Tunnel Error: " + requestData.getDestAddress().toString(), e);
                // The exception's own class and code are passed on; if getErrorCode is null,
                // isError reports false and the one-byte array {0x00} from getTunnelResponse is
                // encoded as the reply data.
                responseData = new ResponseDataErrorImpl(e.getErrorClass(), e.getErrorCode());
            }
            catch (Exception ex)
            {
                if (trace.on) trace.error("Tunnel Error: " + requestData.getDestAddress().toString(), ex);
                // Any other failure is mapped to services/other, so no exception from the send
                // escapes to the outer handlers.
                responseData = new ResponseDataErrorImpl(ErrorClasses.services, ErrorCodes.other);
            }

            // responseData is assigned on every path by this point, since the send either sets it
            // or one of the catches above does.
            ServiceMessageBuilder encoder = serviceResponse.createResponse();
            generateResponse(encoder, requestData, responseData);

            if (trace.detail) trace.info("Sending BBMD Tunnel response.");
            encoder.send();
        }
        catch (EncodeDecodeException e)
        {
            // Decoding or encoding failed, so the requester gets a reject rather than a response.
            serviceResponse.sendReject(RejectReasons.inconsistentParameters);
        }
        catch (IndexOutOfBoundsException e)
        {
            // Raised by a MAC with fewer than four octets in decodeRequest.
            serviceResponse.sendReject(RejectReasons.inconsistentParameters);
        }
        catch (BACnetException e)
        {
            // Any other BACnetException escaping decode, encode or send is rejected with reason
            // other.
            serviceResponse.sendReject(RejectReasons.other);
        }
    }

    /**
     * Encodes the reply. Context 0 echoes the destination network and address, context 1 holds the
     * reply's BVLC function (0 for ResponseDataErrorImpl), and context 2 wraps either an error or
     * the tunnel bytes. The same encoder is returned for chaining.
     */
    ServiceMessageBuilder generateResponse(ServiceMessageBuilder encoder, RequestData requestData, TunnelResponseData responseData) throws EncodeDecodeException
    {
        encoder.forContext(0).open();
        encoder.unsigned(new BACnetUnsigned(requestData.getDestNetwork()));
        // The address is re-encoded from the MACAddress built in decodeRequest, not copied from
        // the received octets.
        encoder.octetString(new BACnetOctetString(requestData.getDestAddress().getBytes()));
        encoder.close();
        encoder.forContext(1).unsigned(new BACnetUnsigned(responseData.getBvlcFunction()));
        encoder.forContext(2).open();
            // The error is checked before getTunnelResponse, so the {0x00} array of
            // ResponseDataErrorImpl is not encoded when an error code is set.
            if (responseData.isError())
            {
                encoder.forContext(1).open()
                    .enumerated(new BACnetEnumerated(responseData.getErrorClass().getId()))
                    .enumerated(new BACnetEnumerated(responseData.getErrorCode().getId()))
                .close();
            }
            else if (responseData.getTunnelResponse() != null)
            {
                encoder.forContext(0).octetString(new BACnetOctetString(responseData.getTunnelResponse()));
            }
            else
                encoder.forContext(0).octetString(new BACnetOctetString());
        encoder.close();

        return encoder;
    }

    /**
     * Values passed from decodeRequest to the send and to generateResponse; bvlcData is null when
     * the optional context 2 was absent, and toString prints that as an empty string.
     */
    static class RequestData
    {
        private final int destNetwork;
        private final MACAddress destAddress;
        private final int bvlcFunction;
        private final byte[] bvlcData;

        public RequestData(int destNetwork, MACAddress destAddress, int bvlcFunction, byte[] bvlcData)
        {
            this.destNetwork = destNetwork;
            this.destAddress = destAddress;
            this.bvlcFunction = bvlcFunction;
            this.bvlcData = bvlcData;
        }

        public int getDestNetwork()
        {
            return destNetwork;
        }

        public MACAddress getDestAddress()
        {
            return destAddress;
        }

        public int getBvlcFunction()
        {
            return bvlcFunction;
        }

        public byte[] getBvlcData()
        {
            return bvlcData;
        }

        @Override
        public String toString()
        {
            return "Network: " + destNetwork + " data: " + (bvlcData == null ? "" : CJIO.byteArrayToString(bvlcData));
        }
    }

    /**
     * Decodes the request tags:
     * <UL>
     * <B>0:</B> Network and address to send the tunnel request to.
     * <B>1:</B> BVLC function number
     * <B>2:</B> BVLC data to send to the destination (optional)
     * </UL>
     * @param decoder Request message
     * @return Data specifying BVLC generated request
     * @throws com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException
     */
    RequestData decodeRequest(ServiceDecoder decoder) throws EncodeDecodeException
    {
        // Context 0 is a constructed tag holding the network number and then the MAC octets, and
        // it must be closed before context 1 is read.
        decoder.forContext(0).open();
        int destinationNetwork = decoder.unsignedAsInt();
        byte[] mac = decoder.octetStringAsBytes();
        decoder.close();
        // 0xBAC0 is 47808 and applies when the MAC has fewer than six octets.
        int port = 0xBAC0; // default port
        if (mac.length >= 6)
        {
            // Octets 4 and 5 form the port, high byte first; masking with 0xFF stops negative
            // bytes from sign-extending, so 0xBA, 0xC1 gives 0xBAC1 = 47809 rather than a negative
            // value, and any octets past the sixth are ignored.
            port = ((0x000000FF & mac[4]) << 8) + (0x000000FF & mac[5]);
        }
        // Only octets 0 to 3 form the IPv4 address, and fewer than four octets throws
        // ArrayIndexOutOfBoundsException here.
        MACAddress destAddress = MACAddressFactory.createIPv4Address(mac[0], mac[1], mac[2], mac[3], port);

        int bvlcFunction = decoder.forContext(1).unsignedAsInt();

        byte[] data = null;
        // Context 2 is checked first, so a request without it leaves data null.
        if (decoder.isContext(2))
        {
            data = decoder.forContext(2).octetStringAsBytes();
        }

        return new RequestData(destinationNetwork, destAddress, bvlcFunction, data);
    }

    /**
     * Error reply used when the send fails. It reports BVLC function 0 and the array {0x00} as its
     * tunnel response, and counts as an error only when errorCode is non-null.
     */
    class ResponseDataErrorImpl implements TunnelResponseData
    {
        ErrorCodes errorCode;
        ErrorClasses errorClass;

        ResponseDataErrorImpl(ErrorClasses errorClass, ErrorCodes errorCode)
        {
            this.errorClass = errorClass;
            this.errorCode = errorCode;
        }

        @Override
        public byte[] getTunnelResponse()
        {
            return new byte[]{0x00};
        }

        @Override
        public boolean isError()
        {
            return errorCode != null;
        }

        @Override
        public int getBvlcFunction()
        {
            return 0;
        }

        @Override
        public ErrorCodes getErrorCode()
        {
            return errorCode;
        }

        @Override
        public ErrorClasses getErrorClass()
        {
            return errorClass;
        }
    }
}
