/*
 * Identifies one discovery network by its number, database id and medium, and whether it is a
 * top-level IP network.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.commbase.api.MediaType;

public interface DiscoveryKey
{
    int getNetworkNumber();

    long getNetworkDbid();

    boolean isTopLevelIpNetwork();

    MediaType getMediaType();
}
