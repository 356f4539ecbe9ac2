/*
 * Exposes a link's receive and transmit queues, its own address, and traffic-watcher registration.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.commbase.Address;

public interface VirtualDataLink {
	public VDLQueue getReceiveQueue();

	public VDLQueue getTransmitQueue();

	public Address getAddress();

	public void registerCapture(ITrafficWatcher t);
}
