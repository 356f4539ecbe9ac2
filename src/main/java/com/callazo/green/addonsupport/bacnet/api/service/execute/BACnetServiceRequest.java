package com.callazo.green.addonsupport.bacnet.api.service.execute;

import com.callazo.green.addonsupport.bacnet.data.BACnetAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;

import org.jetbrains.annotations.NotNull;

/**
 * This interface provides access to information about the BACnet message for
 * which a service is being requested.
 *  <p></p>
 * For defined BACnet services, additional interfaces provide access to
 * specific parameter access. In many cases, it's best to use this interface
 * and then create a decoder that corresponds to the defined BACnet service
 * structure for the service parameters.
 */
public interface BACnetServiceRequest
{
    /**
     * Return a decoder for the service parameters.
     *
     * @return the decoder for the service parameters.
     */
    public @NotNull ServiceDecoder getDecoder();

    /**
     * Placeholder address returned by the default source and destination
     * address accessors.
     */
    final static BACnetAddress fakeAddress = new BACnetAddress(new BACnetUnsigned(0), new BACnetOctetString(new byte[]{0}));

    /**
     * Get the BACnetAddress for the source of this request.
     *
     * @return BACnetAddress
     */
    default @NotNull BACnetAddress getSourceAddress() { return fakeAddress; }

    /**
     * Get the BACnetAddress for the destination of this request.
     *
     * @return BACnetAddress
     */
    default @NotNull BACnetAddress getDestinationAddress() { return fakeAddress; }

}
