/*
 * Pairs a virtual MAC address with a native address as two non-null octet strings fixed at
 * construction. Equality requires both to match, and the hash mixes them in that order.
 */
package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

public class BACnetVmacEntry implements BACnetAny {
	@NotNull final private BACnetOctetString virtualMacAddress, nativeAddress;
	
	public BACnetVmacEntry(@NotNull final BACnetOctetString virtualMacAddress,
	                       @NotNull final BACnetOctetString nativeAddress) {
		this.virtualMacAddress = virtualMacAddress;
		this.nativeAddress = nativeAddress;
	}
	
	@NotNull
	public BACnetOctetString getVirtualMacAddress() {
		return virtualMacAddress;
	}
	
	@NotNull
	public BACnetOctetString getNativeMacAddress() {
		return nativeAddress;
	}
	
	@Override
	public String toString() {
		return "BACnetVmacEntry{" +
				"macAddress" + virtualMacAddress +
				"nativeAddress" + nativeAddress + "}";
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		
		final BACnetVmacEntry that = (BACnetVmacEntry) o;
		if (!virtualMacAddress.equals(that.virtualMacAddress))
			return false;
		return nativeAddress.equals(that.nativeAddress);
	}
	
	@Override
	public int hashCode() {
		// The result is 31 times the virtual address hash plus the native address hash, so
		// swapping the two addresses generally changes it.
		int result = virtualMacAddress.hashCode();
		result = 31 * result + nativeAddress.hashCode();
		return result;
	}
}
