/*
 * Holds the decoder and the source and destination addresses of one incoming service request. The
 * protocol-level network number and MAC bytes are converted into the add-on's BACnetAddress type
 * once, at construction.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.execute;

import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceRequest;
import com.callazo.green.addonsupport.bacnet.data.BACnetAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;

import org.jetbrains.annotations.NotNull;

public class BACnetServiceRequestImpl implements BACnetServiceRequest {
    private final ServiceDecoder decoder;
    private final BACnetAddress sourceAddress;
    private final BACnetAddress destinationAddress;

    
    public BACnetServiceRequestImpl(ServiceDecoder decoder, int srcNetwork, byte[] srcMac, int destNetwork, byte[] destMac){
        this.decoder = decoder;
        this.sourceAddress = convertToExternalAddressFormat(srcNetwork, srcMac);
        this.destinationAddress = convertToExternalAddressFormat(destNetwork, destMac);
    }

    @Override
    @NotNull
    public ServiceDecoder getDecoder() {
        return decoder;
    }

    @Override
    @NotNull
    public BACnetAddress getSourceAddress(){
        return sourceAddress;
    }

    @Override
    @NotNull
    public BACnetAddress getDestinationAddress() {
        return destinationAddress;
    }

    /**
     * Wraps the network as a BACnetUnsigned and the MAC as a BACnetOctetString. A null MAC becomes
     * an empty octet string, so each returned address has a MAC part even when no MAC was given.
     */
    private static BACnetAddress convertToExternalAddressFormat(int network, byte[] mac){
        return new BACnetAddress(
                new BACnetUnsigned(network),
                mac == null ? new BACnetOctetString() : new BACnetOctetString(mac)
        );
    }
}
