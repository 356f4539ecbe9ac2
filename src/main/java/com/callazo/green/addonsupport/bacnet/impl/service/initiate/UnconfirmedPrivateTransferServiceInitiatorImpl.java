/*
 * Unconfirmed counterpart of the confirmed private transfer wrapper. It writes vendor id 24 in
 * context tag 0 and the initiator's private transfer number in tag 1. It then writes the
 * initiator's own parameters inside context tag 2, opened before and closed after. No response is
 * parsed.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.initiate;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.privatetransfer.initiate.UnconfirmedPrivateTransferInitiator;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetUnconfirmedServiceInitiator;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;

import org.jetbrains.annotations.NotNull;

public class UnconfirmedPrivateTransferServiceInitiatorImpl<T extends BACnetAny> implements BACnetUnconfirmedServiceInitiator {
    private final UnconfirmedPrivateTransferInitiator pt;
    /**
     * Fixed vendor id written in tag 0 of every request.
     */
    private final BACnetUnsigned vendorId = new BACnetUnsigned(24);


    public UnconfirmedPrivateTransferServiceInitiatorImpl(UnconfirmedPrivateTransferInitiator pt) {
        this.pt = pt;
    }


    @Override
    public int getServiceNumber() {
        return BACnetServicesSupported.UNCONFIRMED_PRIVATE_TRANSFER.getServiceChoice();
    }

    @Override
    public void invoke(@NotNull ServiceEncoder encoder) throws BACnetException {
        // Any exception, from the encoder or from the wrapped initiator, is replaced by a
        // BACnetException with class services and code invalidDataEncoding. The message names the
        // service number, and the cause is dropped.
        try {
        encoder.forContext(0).unsigned(vendorId);
        encoder.forContext(1).unsigned(new BACnetUnsigned(pt.getPrivateTransferNumber()));
        // The initiator's parameters must be written between this open and the close below so they
        // land inside tag 2.
        encoder.forContext(2).open();
        pt.invoke(encoder);
        encoder.forContext(2).close();
        } catch (Exception e) {
            throw new BACnetException(ErrorClasses.services, ErrorCodes.invalidDataEncoding, "Could not encode UPT " + getServiceNumber());
        }
    }
}
