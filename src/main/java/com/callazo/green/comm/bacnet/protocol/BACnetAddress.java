/*
 * Extends the base address with a BACnet network number and a four-byte mask, and makes that
 * network number part of equality, hashing and text output. The MAC address and mask are handed to
 * the base class, and the mask is also kept here for getSubnetAsMask.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJIO;

/**
 * A representation of a BACnet Address: the network number
 * and the MAC address of the device, plus an optional subnet mask.
 */

public class BACnetAddress extends Address {

	public static final byte MAX_MAC_ADDRESS = 18;

	int net;
	byte mask[];


	public BACnetAddress() {
		super();
		net = 0;
		// The default mask is four 0xFF bytes, the same as in the two-argument constructor.
		mask = new byte[] {-1,-1,-1,-1};
	}

	public BACnetAddress(int net, byte[] mac) {
		super(mac, null);
		this.net = net;
		mask = new byte[] {-1,-1,-1,-1}; // local default
	}

	public BACnetAddress(int net, byte[] mac, byte[] subnetMask) {
		super(mac, subnetMask);
		this.net = net;
		// Keeps the caller's array reference rather than a copy, and keeps null if null is passed.
		mask = subnetMask;
	}

	public byte[] getSubnetAsMask() {
		return mask;
	}

	/**
	 * A BACnetAddress on a different network is never equal. In every other case, including
	 * objects of other types, the result is whatever the base equals decides.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof BACnetAddress) {
			BACnetAddress that = (BACnetAddress)obj;
			if(net != that.net)
				return false;
		}
		if(super.equals(obj)) {
			return true;

		}
		return false;
	}

	public int hashCode() {
		int result = super.hashCode();
		// Mixes in net so the hash agrees with equals, which requires equal networks.
		result = 31 * result + net;
		return result;
	}


	// Network prefix followed by the base class representation for the given media type.
	public String toString(MediaType type) {
		StringBuffer s = new StringBuffer();
		s.append(toNetworkString(net));
		s.append(super.toString(type));
		return s.toString();
	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append(toNetworkString(net));
		if (getMacAddress() != null) {
			s.append(CJIO.byteArrayToString(getMacAddress()));
		}
		return s.toString();
	}

	/**
	 * Network 0 prints as 'local:' and 0xFFFF (65535) as 'global:'; any other value prints as its
	 * decimal number, for example 5 gives '5:'.
	 */
	private String toNetworkString(int net) {
		StringBuffer s = new StringBuffer();

		if (net==0x0000)
			s.append("local:");
		else if (net==0xFFFF)
			s.append("global:");
		else
			s.append(net + ":");

		return s.toString();
	}

	public final int getNetwork() {
		return net;
	}

	public final void setNetwork(int network) {
		net = network;
	}
}
