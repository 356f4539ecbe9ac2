package com.callazo.green.comm.bacnet.service;

import com.callazo.green.commbase.Buffer;

/**
 * A confirmed private transfer that reads cached device data (the ColorPrime read): the cache
 * id stands in the device position, the service number names the transfer.
 */
public class BACnetColorPrimeReadContainer extends BACnetPTContainer
{
    public BACnetColorPrimeReadContainer(String sdevid, int serviceNumber, Buffer buffer)
    {
        // Always confirmed: a read needs the reply that carries the cached data back.
        super(sdevid, serviceNumber, buffer, true);
    }
}
