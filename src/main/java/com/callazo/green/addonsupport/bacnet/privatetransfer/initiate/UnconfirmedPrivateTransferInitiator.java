package com.callazo.green.addonsupport.bacnet.privatetransfer.initiate;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;

import org.jetbrains.annotations.NotNull;

/**
 * An interface that must be implemented by all SUA based un-confirmed
 * BACnet private transfer requests.
 * For a more complete explanation of BACnet service initiators, see {@link com.callazo.green.addonsupport.bacnet.service.initiate}.
 * <p>
 * Note that the version of this interface implementations that encode parameters <i>and</i> parse responses,
 * {@link ConfirmedPrivateTransferInitiator}, returns a {@link ServiceFuture} which will return a parsed result.
 */
public interface UnconfirmedPrivateTransferInitiator {

    /**
     * Get the private transfer number to use for this request.
     *
     * @return The private transfer number to use for this request. See the
     * {@link com.callazo.green.addonsupport.bacnet.privatetransfer} package
     * for the known numbers.
     */
    int getPrivateTransferNumber();

    /**
     * Called to encode the service request.
     *
     * @param ser The {@link ServiceEncoder} to use to encode data.
     * @throws BACnetException if encoding fails
     * @see com.callazo.green.addonsupport.bacnet.privatetransfer
     */
    void invoke(@NotNull ServiceEncoder ser) throws BACnetException;
}
