package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.Address;

/**
 * Pairs a BACnet packet with the addresses it travels between on a virtual data link.
 */
public class VDLPacket implements Cloneable {
	Address destination;
	Address source;
	BACnetPacket packet;

	/**
	 * Creates a new VDL packet.
	 * 
	 * @param destination Address of destination
	 * @param source Address of Source
	 * @param packet the BACnet Packet.
	 */
	public VDLPacket(Address destination, Address source, BACnetPacket packet) {
		this.destination = destination;
		this.source = source;
		this.packet = packet;
	}

	/**
	 * Returns the BACnetPacket carried in this VDL packet.
	 * 
	 * @return the BACnetPacket.
	 */
	public BACnetPacket getBACnetPacket() {
		return (packet);
	}

	/**
	 * Returns the destination Address of the BACnetPacket embedded this VDL packet.
	 * 
	 * @return destination Address.
	 */
	public Address getDestination() {
		return (destination);
	}

	/**
	 * Returns the source of the BACnetPacket embedded this VDL packet.
	 * 
	 * @return source Address.
	 */
	public Address getSource() {
		return (source);
	}

	/**
	 * Copies the source and destination addresses, so the clone can change them without touching
	 * this packet. The BACnet packet is shared, not copied. Returns null if cloning is refused.
	 */
	public synchronized Object clone() {
		VDLPacket p = null;
		try {
			p = (VDLPacket) super.clone();
			if (source != null)
				p.source = (Address) source.clone();
			if (destination != null)
				p.destination = (Address) destination.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}

		return (p);
	}

}
