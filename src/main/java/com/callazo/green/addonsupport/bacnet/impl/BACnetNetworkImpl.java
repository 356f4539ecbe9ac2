/*
 * Represents one BACnet network, identified by its number and bound to a Context that is used to
 * send broadcasts onto it. Equality, hashing and ordering all rest on the network number alone, so
 * instances with different Contexts but the same number are equal and sort together. Broadcasts
 * are encoded and queued through a new BACnetRequestSender, using a broadcast container addressed
 * to this network.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetNetwork;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetUnconfirmedServiceInitiator;
import com.callazo.green.addonsupport.bacnet.service.initiate.npdu.NpduServiceInitiator;
import com.callazo.green.comm.bacnet.service.BACnetBroadcastContainer;

import org.jetbrains.annotations.NotNull;

public class BACnetNetworkImpl implements BACnetNetwork, Comparable<BACnetNetwork>
{
    private final Context context;
    private final int net;


    public BACnetNetworkImpl(Context context, int net)
    {
        this.context = context;
        this.net = net;
    }

    public int getNetworkNumber()
    {
        return net;
    }

    @NotNull
    public ReadResult<Void> invokeBroadcast(@NotNull BACnetUnconfirmedServiceInitiator service)
    {
        BACnetBroadcastContainer container = new BACnetBroadcastContainer(net);
        // A new sender per call means the default request priority of 20; an encoding or queueing
        // failure is not thrown but carried in the returned result.
        return new BACnetRequestSender().unconfirmed(context, service, container);
    }

    public void invokeBroadcast(NpduServiceInitiator service)
    {

    }

    @Override
    public String toString()
    {
        return "BACnetNetworkImpl{" +
                "net=" + net +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        BACnetNetworkImpl that = (BACnetNetworkImpl) o;

        // Because getClass is compared, a subclass instance is never equal to this one, even with
        // the same number.
        return net == that.net;
    }

    @Override
    public int hashCode()
    {
        return net;
    }

    @Override
    public int compareTo(@NotNull BACnetNetwork o)
    {
        int thisVal = this.getNetworkNumber();
        int anotherVal = o.getNetworkNumber();
        // Explicit three-way comparison instead of subtraction cannot overflow; for example 5
        // against 12 gives -1. Unlike equals, it accepts any BACnetNetwork and compares through
        // getNetworkNumber.
        return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 :1));
    }
}
