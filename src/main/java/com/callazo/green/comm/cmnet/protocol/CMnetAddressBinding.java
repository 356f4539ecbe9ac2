package com.callazo.green.comm.cmnet.protocol;

/**
 * An entry of the CMnet address book: the data link address (with its net ID) at which the
 * station of a site and gateway is reached.
 */
public class CMnetAddressBinding
{
    private final int site;
    private final int gateway;
    private final CMnetAddress address;

    /**
     * Site, gateway and address are fixed once made; CMnetDevice.addBinding replaces the whole
     * binding.
     */
    public CMnetAddressBinding(int site, int gateway, CMnetAddress address)
    {
        this.site = site;
        this.gateway = gateway;
        this.address = address;
    }

    public int getSite() { return site; }

    public int getGateway() { return gateway; }

    public CMnetAddress getAddress() { return address; }

    public String toString()
    {
        // Shows e.g. "(3,1) " followed by the address.
        return "(" + site + "," + gateway + ") " + address;
    }
}
