/*
 * Pairs a network number with a MAC octet string to form an address compared by value; two
 * addresses are equal only when both parts match.
 */
package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

public class BACnetAddress implements BACnetAny {

	private final @NotNull BACnetUnsigned networkNumber;
	private final @NotNull BACnetOctetString macAddress;

	public BACnetAddress(@NotNull BACnetUnsigned networkNumber, @NotNull BACnetOctetString macAddress) {
		this.networkNumber = networkNumber;
		this.macAddress = macAddress;
	}

    /**
     * Convenience form that wraps a plain int and byte array in BACnetUnsigned and
     * BACnetOctetString before storing them.
     */
    public BACnetAddress(int net, byte[] mac) {
        this.networkNumber = new BACnetUnsigned(net);
        this.macAddress = new BACnetOctetString(mac);
    }

    public @NotNull BACnetUnsigned getNetworkNumber() {
		return networkNumber;
	}

	public @NotNull BACnetOctetString getMacAddress() {
		return macAddress;
	}

	@Override
	public String toString() {
		return "BACnetAddress{" +
				"networkNumber=" + networkNumber +
				", macAddress=" + macAddress +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof BACnetAddress)) return false;

		BACnetAddress that = (BACnetAddress) o;

		if (!networkNumber.equals(that.networkNumber)) return false;
		return macAddress.equals(that.macAddress);
	}

	@Override
	public int hashCode() {
		// Order-sensitive 31-multiplier mix of the two part hashes, covering exactly the fields
		// equals checks.
		int result = networkNumber.hashCode();
		result = 31 * result + macAddress.hashCode();
		return result;
	}
}
