/*
 * Identifies a discovery target network by its network number and database id. It also carries the
 * network's media type and whether it is a top-level primary network. A key can be built from a
 * CoreNetwork or from raw values. Equality and hashing use only the number and the id, so keys
 * that differ only in media type or top-level flag count as the same key.
 */
package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.utility.MediaTypeUtility;
import com.callazo.green.discovery.bacnet.DiscoveryKey;

public class CoreDiscoveryKey implements DiscoveryKey
{
    private int net;
    private long networkNodeDbid;
    private boolean isTopLevelIpNetwork;
    private MediaType mediaType;

    public CoreDiscoveryKey(CoreNetwork network)
    {
        net = network.getNetworkNumber();
        networkNodeDbid = network.getDbid();
        // True only when the network sits at top level and its media type counts as primary.
        isTopLevelIpNetwork =  network.isTopLevelNetwork() && MediaTypeUtility.isPrimaryNetwork(network.getMediaType());
        mediaType = network.getMediaType();
    }

    public CoreDiscoveryKey(int net,MediaType mediaType , long networkNodeDbid, boolean isTopLevel)
    {
        this.net = net;
        this.networkNodeDbid = networkNodeDbid;
        isTopLevelIpNetwork = isTopLevel;
        this.mediaType = mediaType;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Media type and the top-level flag take no part in equality, so hashCode must stay
        // limited to these same two fields.
        if (obj instanceof CoreDiscoveryKey that)
            return net == that.net && networkNodeDbid == that.networkNodeDbid;

        return false;
    }

    @Override
    public int hashCode()
    {
        int result;

        result = net;
        // Folds the 64-bit id into an int by XORing its high and low halves, the same mix
        // Long.hashCode uses.
        result = 31 * result + (int) (networkNodeDbid ^ (networkNodeDbid >>> 32));
        return result;
    }

    public int getNetworkNumber()
    {
        return net;
    }

    public long getNetworkDbid()
    {
        return networkNodeDbid;
    }

    public boolean isTopLevelIpNetwork()
    {
        return isTopLevelIpNetwork;
    }

    public MediaType getMediaType()
    {
        return mediaType;
    }
}
