package com.callazo.green.addonsupport.bacnet.data;

/**
 * A BACnet host-address.
 */
@SuppressWarnings({"unused"})
public class BACnetHostAddress implements BACnetAny {
    /**
     * The choice of host-address values.
     */
    public enum Choice {
        none,        // "no host"
        hostIpAddress,
        hostName
    }

    private final Choice choice;
    // The type of data depends on choice: it is null for none, a BACnetOctetString for
    // hostIpAddress, and a BACnetString for hostName. The getters cast on this basis.
    private final Object data;

    /**
     * Creates a BACnetHostAddress with {@link Choice#none}.
     */
    public BACnetHostAddress() {
        this.choice = Choice.none;
        this.data = null;
    }

    /**
     * Creates a BACnetHostAddress with {@link Choice#hostIpAddress}.
     */
    public BACnetHostAddress(BACnetOctetString ipAddress) {
        this.choice = Choice.hostIpAddress;
        this.data = ipAddress;
    }

    /**
     * Creates a BACnetHostAddress with {@link Choice#hostName}
     */
    public BACnetHostAddress(BACnetString hostName) {
        this.choice = Choice.hostName;
        this.data = hostName;
    }


    /**
     * Returns the choice of the host-address that was set when this BACnetHostAddress was constructed.
     */
    public Choice getChoice() {
        return choice;
    }

    /**
     * Returns the hostIpAddress value of the host-address.
     *
     * @throws UnsupportedOperationException if the choice of this host-address is not {@link Choice#hostIpAddress}
     *
     * @see #getChoice()
     */
    public BACnetOctetString getHostIpAddress() {
        // The choice is checked before the cast, so a wrong accessor throws
        // UnsupportedOperationException rather than ClassCastException.
        if (choice!=Choice.hostIpAddress) throw new UnsupportedOperationException("Choice is not of type hostIPAddress, cannot call getHostIpAddress");
        return (BACnetOctetString)data;
    }

    /**
     * Returns the hostName value of the host-address.
     *
     * @throws UnsupportedOperationException if the choice of this host-address is not {@link Choice#hostName}
     *
     * @see #getChoice()
     */
    public BACnetString getHostName() {
        if (choice!=Choice.hostName) throw new UnsupportedOperationException("Choice is not of type hostName, cannot call getHostName");
        return (BACnetString)data;
    }

    public String toString() {
        return "BACnetHostAddress{" +
               "choice" + choice +
               ", data=" + data +
               '}';
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        BACnetHostAddress that = (BACnetHostAddress) o;

        if (choice != that.choice) return false;
        // Only the none choice stores null. Two none instances are equal, while a null paired with
        // non-null data is unequal.
        if (data==null && that.data==null) return true;
        if (data==null || that.data==null) return false;
        return data.equals(that.data);
    }

    public int hashCode() {
        int result = choice.hashCode();
        // Null data for none hashes as 0, so this stays consistent with equals.
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }
}
