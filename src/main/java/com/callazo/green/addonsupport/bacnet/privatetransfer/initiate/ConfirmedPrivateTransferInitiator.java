package com.callazo.green.addonsupport.bacnet.privatetransfer.initiate;

import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An interface that must be implemented by all SUA based confirmed
 * BACnet private transfer requests.
 * A type T will be associated with each transfer. This T is the type of the object that will be returned
 * by the {@link #parseResponse(ServiceDecoder)} method when it parses the response data.
 * If {@link #parseResponse} returns a T, then {@link #invoke} will cause a {@link ServiceFuture}
 * to be returned from {@link com.callazo.green.addonsupport.bacnet.Device}
 * and {@link com.callazo.green.addonsupport.bacnet.ManagedRemoteDevice} private transfer
 * methods. This stream will return the T object when {@link ServiceFuture#getResult} is called.
 * <p>
 * For a more complete explanation of BACnet service initiators, see {@link com.callazo.green.addonsupport.bacnet.service.initiate}.
 * <p>
 * Note that the version of this interface that encode parameters and doesn't parse responses, the non-confirmed
 * version, is {@link UnconfirmedPrivateTransferInitiator}.
 *
 * @param <T> Returned response type
 * @see com.callazo.green.addonsupport.bacnet.PrivateTransfer
 * @see com.callazo.green.addonsupport.bacnet.privatetransfer
 */
public interface ConfirmedPrivateTransferInitiator<T> extends UnconfirmedPrivateTransferInitiator {

    /**
     * Function to parse the response to the confirmed request.
     * Implementations read the BACnet response data from ser and return a typed object that the SUA
     * will have access to by way of {@link ServiceFuture#getServiceResult}.
     *
     * @param ser The {@link ServiceDecoder} to use to parse data.
     * @return Object that holds the parsed results, returned wrapped in a {@link ServiceFuture}.
     * @throws EncodeDecodeException if parsing fails
     * @see com.callazo.green.addonsupport.bacnet.privatetransfer
     */
    @Nullable
    T parseResponse(@NotNull ServiceDecoder ser) throws EncodeDecodeException;
}
