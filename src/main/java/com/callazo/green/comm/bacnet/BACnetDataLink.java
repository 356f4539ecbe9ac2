package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetRoutingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetRoutingTableImpl;
import com.callazo.green.comm.bacnet.protocol.BACnetVMACAddressTable;
import com.callazo.green.comm.bacnet.protocol.BACnetVMACAddressTableImpl;
import com.callazo.green.comm.bacnet.protocol.BBMDClientSupplier;
import com.callazo.green.comm.bacnet.protocol.BroadcastDistributionEntry;
import com.callazo.green.comm.bacnet.protocol.FDClientSupplier;
import com.callazo.green.comm.bacnet.protocol.ForeignDeviceRegistrationEntry;
import com.callazo.green.comm.bacnet.protocol.TunnelExecutorClientSupplier;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;

import java.util.List;
import java.util.Optional;

/**
 * Defines the interface required by a BACnetDataLink.
 */
public interface BACnetDataLink
{
	/**
	 * values of the data link status
	 */
	public enum BACnetDataLinkStatus
	{
		/**
		 * The int values are distinct from the ordinals only by convention; callers that persist
		 * or compare status should use getValue, not ordinal.
		 */
		DATA_LINK_OKAY(0),
		DATA_LINK_ERROR(1),
		DATA_LINK_INIT(2),
		DATA_LINK_CLOSE(3);

		int value;

		BACnetDataLinkStatus(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return this.value;
		}
	}

	/**
	 * Send a message using this datalink.
	 * @param packet the packet to send.
	 */
	public abstract void send(BACnetPacket packet);

	/**
	 * Close this data link and free up its resources when it is no longer needed.
	 */
	public abstract void close();

	/**
	 * Return the @{link Address} of this datalink that is reachable on the network.
	 *
	 * @return the reachable address of this datalink.
	 */
	public abstract Address getAddress();

	/**
	 * Set the network number associated with this data link.
	 */
	default void setNetwork(int network)
	{

	}

	/**
	 * check the queue to read a packet from it
	 *
	 * @return a DU_UNITDATA_indication
	 */
	public abstract Packet checkQueue(int timeout);

	/**
	 * Initialize and start this data link.
	 *
	 * @param connectionName a descriptive name of this data link
	 * @param stack          the stack this data link is a part of
	 * @throws CommException thrown if there is a communication exception
	 */
	public abstract void start(String connectionName, BACnetProtocol stack) throws CommException;

	/**
	 * Initialize this data link.
	 *
	 * @throws CommException thrown if there is a communication exception
	 */
	public abstract void init() throws CommException;

	/**
	 * Check if this data link is alive
	 *
	 * @return true if this data link is alive
	 */
	public abstract boolean isAlive();

	/**
	 * Check if this data link contains a device (null network number)
	 *
	 * @return true if this data link is a device
	 */
	public abstract boolean isHalfRouter();


	/**
	 * Indicates if this data link is a proxy for a remote network. This datalink will never have a network number and can have a 0 length MAC address but isHalfRouter will not be true.
	 *
	 * @return true if this data link is a remote network proxy.
	 */
	default boolean isRnet()
	{
		// Default is a plain network, not a remote-network proxy; only proxies override this.
		return false;
	}

	/**
	 * return the port identifier
	 * @return the port identifier
	 */
	default public int getPortIdentifier()
	{
		// Single-port data links report port 1 unless they override both accessors.
		return 1;
	}

	/**
	 * set the port identifier
	 * @param pid the new port identifier
	 */
	default public void setPortIdentifier(int pid)
	{

	}

	/**
	 * return the data link type
	 * @return the data link type
	 */
	default public int getDatalinkType()
	{
		// Default data link type reported when an implementation does not override it.
		return 7;
	}

	/**
	 * set the data link type
	 * @param value the new datalink type
	 */
	default public void setDatalinkType(int value)
	{

	}

	/**
	 * initialize the state of NAT
	 * @param no_NAT indicates if the NAT configuration is in use
	 * @param ipAddr an int with the ip address in the port instance part of the objid
	 * @param remoteHost the remote host name
	 * @param remotePort the remote port number
	 */
	default void setupNatConfiguration(boolean no_NAT, int ipAddr, String remoteHost, int remotePort)
	{

	}

	/**
	 * true if the NAT data link is in error - port server forwarder
	 */
	default boolean isNatInError()
	{
		return false;
	}

	/**
	 * set the flag to accept or reject FD registrations
	 * @param acceptFDRegistrations
	 */
	default void setAcceptFDRegistrations(boolean acceptFDRegistrations)
	{

	}

	/**
	 * get the accept registrations flag
	 * @return the accept registrations flag
	 */
	default public boolean getAcceptFDRegistrations()
	{
		return false;
	}

	/*
	 * set the virtual mac address
	 */
	default void setMyVMACAddress(int instanceNumber)
	{

	}

	/**
	 * return the data link status
	 *
	 * @return the data link status
	 */
	default BACnetDataLinkStatus getDataLinkStatus()
	{
		// Links that do not track status always report okay, so callers cannot detect errors
		// through this default.
		return BACnetDataLinkStatus.DATA_LINK_OKAY;
	}

	default void setIsRouter(boolean isRouter)
	{

	}

	default boolean isRoutable()
	{
		return true;
	}

	default void setRoutable(boolean isRoutable)
	{

	}

	/**
	 * Each data link decides what source address to present for the given address; implementations
	 * may return it unchanged.
	 */
	Address getEffectiveSourceAddress(Address address);

	default Optional<TunnelExecutorClientSupplier> getTunnelExecutorClientSupplier()
	{
		return Optional.empty();
	}

	default Optional<BBMDClientSupplier> getBBMDClientSupplier()
	{
		return Optional.empty();
	}

	default Optional<FDClientSupplier> getFDClientSupplier()
	{
		return Optional.empty();
	}

	/**
	 * get the routing table
	 * @return the routing table
	 */
	default BACnetRoutingTable getRoutingTable()
	{
		// A fresh empty table is built on every call, so entries added to it are not kept by this
		// default.
		return new BACnetRoutingTableImpl(0);
	}

	/**
	 * remove all the bdt entries
	 */
	default void removeBDT()
	{

	}

	/**
	 * add a BDT entry
	 * @param bdtEntry the BDT to add
	 */
	default void addBDTEntry(BroadcastDistributionEntry bdtEntry)
	{

	}

	/**
	 * remove the FDT
	 */
	default void removeFDT()
	{

	}

	/**
	 * create a new FDT entry
	 * @param fdtEntry the FDT entry to create
	 */
	default void createFDTEntry(ForeignDeviceRegistrationEntry fdtEntry)
	{

	}

	/**
	 * get the FDT entries
	 * @return the FD entries
	 */
	default List<ForeignDeviceRegistrationEntry> getFDT()
	{
		// Returns null, not an empty list; callers must check before iterating.
		return null;
	}

	/**
	 * check if BBMD mode or not for routable datalink
	 * @return true if in BBMD mode
	 */
	default boolean isBBMDMode()
	{
		return false;
	}

	/**
	 * get the VMAC address table
	 * @return the VMAC address table
	 */
	default BACnetVMACAddressTable getVMACAddressTable()
	{
		// A new empty table each call, so nothing stored in it persists for links that do not
		// override this.
		return new BACnetVMACAddressTableImpl();
	}

	/**
	 * will handle the DL_CONNECT_request() needed to start the data link
	 */
	public abstract void DL_CONNECT_request();

	/**
	 * will handle the DL_DISCONNECT_request() needed to stop the data link
	 */
	public abstract void DL_DISCONNECT_request();

	/**
	 * gets the subnet mask of the data link
	 * @return the subnet mask of the data link  or null
	 */
	default byte[] getSubnetMask()
	{
		// Null means the link has no subnet mask.
		return null;
	}

	/**
	 * gets the default gateway for the subnet
	 * @return the default gateway of the data link  or null
	 */
	default byte[] getDefaultGateway()
	{
		return null;
	}
}
