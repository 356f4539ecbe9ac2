package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CJCommUtility;

/**
 * Binds the element number of a station reached over CCN/IP (the gateway, this server, or a
 * device manager) to its IP address and port. A station behind NAT also has the NAT address that
 * packets must be sent to; its own address stays the one it is configured with.
 */
public class CcnAddressBinding
{
    /**
     * Stored as a signed byte, so numbers above 127 come back negative from getBus; getElement
     * gives the number.
     */
    private final byte element;
    private final Address address;
    private final Address natAddress;

    public CcnAddressBinding(byte element, Address address)
    {
        this(element, address, null);
    }

    public CcnAddressBinding(byte element, Address address, Address natAddress)
    {
        this.element = element;
        this.address = address;
        this.natAddress = natAddress;
    }

    /**
     * Returns the element number the binding is kept under, as the byte used for lookups.
     */
    public byte getBus()
    {
        return element;
    }

    /**
     * Returns the element number, 0 to 255.
     */
    public int getElement()
    {
        // Masking undoes the sign of the byte, e.g. 200, stored as -56, gives 200 again.
        return element & 0xFF;
    }

    /**
     * Returns the station's own address (IP and port).
     */
    public Address getAddress()
    {
        return address;
    }

    /**
     * Returns the NAT address, or null if the station is not behind NAT.
     */
    public Address getNatAddress()
    {
        return natAddress;
    }

    public boolean isBehindNat()
    {
        return natAddress != null;
    }

    /**
     * Returns the address packets for this station are sent to: the NAT address if there is one.
     */
    public Address getDestinationAddress()
    {
        return natAddress != null ? natAddress : address;
    }

    /**
     * Returns the station's own IP address as text (e.g. "172.16.12.149"), without the port.
     */
    public String getAddressString()
    {
        // Built from the bytes of the station's own address, never the NAT one; empty when there
        // is no address.
        return address != null ? CJCommUtility.createIPAddressString(address.getMacAddress()) : "";
    }

    @Override
    public String toString()
    {
        return "element " + getElement() + " -> " + address + (natAddress != null ? " (NAT " + natAddress + ")" : "");
    }
}
