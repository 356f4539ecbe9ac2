/*
 * Puts a ConfirmedPrivateTransferInitiator behind the generic confirmed-service interface.
 * Encoding writes vendor id 24 in context tag 0 and the initiator's private transfer number in tag
 * 1. It then opens tag 2, lets the initiator write its own parameters, and closes tag 2. Parsing
 * checks tags 0 and 1 of the response against the same two values, opens tag 2 and lets the
 * initiator decode the result.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.initiate;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.privatetransfer.initiate.ConfirmedPrivateTransferInitiator;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetConfirmedServiceInitiator;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;

import org.jetbrains.annotations.NotNull;

public class ConfirmedPrivateTransferServiceInitiatorImpl<T> implements BACnetConfirmedServiceInitiator {
    /**
     * The same vendor id is written on requests and required on responses.
     */
    private final BACnetUnsigned privateTransferVendorId = new BACnetUnsigned(24);
    private final ConfirmedPrivateTransferInitiator<T> pt;

    public ConfirmedPrivateTransferServiceInitiatorImpl(ConfirmedPrivateTransferInitiator<T> pt) {
        this.pt = pt;
    }

    @Override
    public int getServiceNumber() {
        return BACnetServicesSupported.CONFIRMED_PRIVATE_TRANSFER.getServiceChoice();
    }

    @Override
    public void invoke(@NotNull ServiceEncoder encoder) throws BACnetException {
        // Any exception, including one thrown by the wrapped initiator, becomes a BACnetException
        // with class services and code invalidDataEncoding. The original exception is not
        // attached.
        try {
            encoder.forContext(0).unsigned(privateTransferVendorId);
            encoder.forContext(1).unsigned(new BACnetUnsigned(pt.getPrivateTransferNumber()));
            // Tag 2 has to be opened before the initiator writes and closed afterwards, so that
            // its parameters sit inside that tag.
            encoder.forContext(2).open();
            pt.invoke(encoder);
            encoder.forContext(2).close();
        } catch (Exception e) {
            throw new BACnetException(ErrorClasses.services, ErrorCodes.invalidDataEncoding, "Could not encode CPT " + getServiceNumber());
        }
    }

    @Override
    public T parseResponse(@NotNull ServiceDecoder response) throws EncodeDecodeException {
        // The vendor id is checked first; a response carrying vendor 7 instead of 24 throws
        // EncodeDecodeException before the transfer number or any payload is read.
        int vendorid = response.forContext(0).unsignedAsInt();
        if (privateTransferVendorId.asInt() != vendorid) {
            throw new EncodeDecodeException("Received vendor (" + vendorid + ") does not match expected (" + privateTransferVendorId + ").  Cannot parse packet.");
        }
        int serviceNumber = response.forContext(1).unsignedAsInt();
        if (serviceNumber != pt.getPrivateTransferNumber()) {
            throw new EncodeDecodeException("Received private transfer (" + serviceNumber + ") does not match expected (" + pt.getPrivateTransferNumber() + ").  Cannot parse packet.");
        }
        // The decoder is positioned inside tag 2 before the initiator parses. Afterwards close()
        // is called on the decoder itself, not on context 2.
        response.forContext(2).open();
        T result = pt.parseResponse(response);
        response.close();
        return result;
    }
}
