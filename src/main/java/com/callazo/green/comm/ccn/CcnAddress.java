package com.callazo.green.comm.ccn;

/**
 * The address of a device on a CCN network: a bus number and an element number on that bus, each
 * 0 to 239. Bus 0 is the primary bus; other buses are reached through a bridge (router) on bus 0.
 * Addresses are equal when bus and element are.
 */
public class CcnAddress
{
    /** Highest bus or element number a CCN device can have. */
    public static final int MAX_NUMBER = 239;

    private final int bus;
    private final int element;

    /**
     * The numbers are not checked here; isValid and isInvalidCcnAddress tell whether they fit 0 to
     * 239.
     */
    public CcnAddress(int bus, int element)
    {
        this.bus = bus;
        this.element = element;
    }

    public CcnAddress(CcnAddress other)
    {
        this(other.bus, other.element);
    }

    public int getBus()
    {
        return bus;
    }

    public int getElement()
    {
        return element;
    }

    /**
     * Returns true if the device is on the primary bus (bus 0).
     */
    public boolean isBusZero()
    {
        return bus == 0;
    }

    /**
     * Returns true if bus and element are both within 0 to 239.
     */
    public boolean isValid()
    {
        return bus >= 0 && bus <= MAX_NUMBER && element >= 0 && element <= MAX_NUMBER;
    }

    /**
     * Returns true if a device cannot be given this address on a network whose device manager
     * (gateway) has the element number ccnId on bus 0: the address is out of range, has element 0,
     * or is the device manager's own address.
     * @param ccnId element number of the network's device manager
     */
    public boolean isInvalidCcnAddress(int ccnId)
    {
        // Element 0 is refused on every bus; e.g. with ccnId 5, (0,5) is refused but (1,5) is
        // allowed.
        if (!isValid() || element == 0)
            return true;
        return bus == 0 && element == ccnId;
    }

    /**
     * Returns the address as shown to users: "bus,element", e.g. "0,12".
     */
    public String getUIString()
    {
        return bus + "," + element;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof CcnAddress))
            return false;
        CcnAddress other = (CcnAddress) o;
        return bus == other.bus && element == other.element;
    }

    @Override
    public int hashCode()
    {
        // Distinct for every valid address, since element is below 256; e.g. (1,2) gives 258.
        return bus * 256 + element;
    }

    @Override
    public String toString()
    {
        return "(" + bus + "," + element + ")";
    }
}
