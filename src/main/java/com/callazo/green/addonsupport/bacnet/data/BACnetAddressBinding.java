/*
 * Pairs an object identifier with a BACnetAddress; equality and hashing cover both parts.
 */
package com.callazo.green.addonsupport.bacnet.data;

public class BACnetAddressBinding implements BACnetAny {

	private final BACnetObjectIdentifier objectIdentifier;
	private final BACnetAddress address;

	/**
	 * No null check is made: a null argument is stored, and later hashCode, and equals called on
	 * this instance, throw NullPointerException when they dereference it.
	 */
	public BACnetAddressBinding(BACnetObjectIdentifier id, BACnetAddress addr) {
		objectIdentifier = id;
		address = addr;
	}

	public BACnetAddress getAddress() {
		return address;
	}

	public BACnetObjectIdentifier getObjectIdentifier() {
		return objectIdentifier;
	}

	@Override
	public String toString() {
		return "BACnetAddressBinding{" +
				"objectIdentifier=" + objectIdentifier +
				", Address=" + address +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof BACnetAddressBinding)) return false;

		BACnetAddressBinding that = (BACnetAddressBinding) o;

		if (!objectIdentifier.equals(that.objectIdentifier)) return false;
		return address.equals(that.address);
	}

	@Override
	public int hashCode() {
		// 31-based mix of the two field hashes, matching the fields equals compares.
		int result = objectIdentifier.hashCode();
		result = 31 * result + address.hashCode();
		return result;
	}
}
