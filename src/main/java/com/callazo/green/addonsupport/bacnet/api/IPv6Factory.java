package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.addonsupport.bacnet.api.connection.DataLink;
import com.callazo.green.addonsupport.bacnet.impl.Ipv6ManagerImpl;

/**
 * Each call builds a new manager; no instance is cached or shared between data links.
 */
public class IPv6Factory {

    /**
     * Static factory method for IPv6 Manager
     * @param currentDataLink the current data link
     * @return the Ipv6Manager interface for the requested network
     */
    public static Ipv6Manager getIpv6Manager(DataLink currentDataLink){
        return new Ipv6ManagerImpl(currentDataLink);
    }
}
