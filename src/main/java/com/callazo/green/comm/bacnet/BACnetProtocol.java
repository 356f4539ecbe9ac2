package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.BACnetStatGroup;
import com.callazo.green.comm.IStackStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetAppLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkManager;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.BACnetNetLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterNetLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.BACnetStackType;
import com.callazo.green.comm.bacnet.protocol.BACnetTSMLayer;
import com.callazo.green.comm.bacnet.protocol.BBMDClientSupplier;
import com.callazo.green.comm.bacnet.protocol.BBMDTunnelSupplier;
import com.callazo.green.comm.bacnet.protocol.FDClientSupplier;
import com.callazo.green.comm.statistics.DefaultStackStatisticsFactory;
import com.callazo.green.commbase.BaseDataLink;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.IStatGroup;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class BACnetProtocol
{
	//Debug trace
	private static final CJTrace trace = new CJTrace(BACnetProtocol.class);

	// Config parameters
	//default confirmed request timeout in msecs
	public static final int DEFAULT_CONFIRMED_REQUEST_TIMEOUT = 2000;
	//default name resolution timeout in msecs
	public static final int DEFAULT_NAME_RESOLUTION_TIMEOUT = 2000;


	public static final short RUNNING = 0;
	public static final short LOCKEDUP = 1;
	public static final short STOPPED = 2;

	//msecs to wait for a confirmed request response
	public CJNamedIntValue confirmedRequestTimeout;
	//maximum number of confirmed client request retries
	public CJNamedIntValue confirmedClientRetries;

	//observable object
	private BACnetStatGroup bacnetObservable = new BACnetStatGroup("BACnet Protocol");

	//stack statistics
	private final IStackStatisticsFactory statisticsFactory;
	//statistic groups
	private final Optional<IStatGroup> sgroup;

	public BACnetStatGroup getStatGroup()
	{
		return bacnetObservable;
	}

	// The BBMD client manager, responsible for managing the client connections to the foreign
	// and local BBMDs.
	private BBMDClientManager bbmdClientManager;

	//objects
	private BACnetAppLayer myAppLayer;
	private BACnetTSMLayer myTSMLayer;
	private BACnetNetLayer myNetLayer;
	private BACnetDataLink myDataLink;
	private BACnetDataLinkManager myDataLinkManager;
	private BACnetDevice myDevice;
	private int myNetwork;
	private BACnetServer myServer;

	//min invoke id number we can send out
	private int minInvokeID = 0;
	//max invoke id number we can send out
	private int maxInvokeID = -1;
	//max invoke id from property
	private static int maxInvokeID_property = CommEnvironment.getIntProperty("bacnet.maxinvokeid", 0xFF);
	//server name
	private String myServerName;
	//send iams when we time out remotes
	private boolean sendIAM = true;

	private static final String btl_revision = "";

	public BACnetProtocol(CJNamedIntValue confirmedRequestTimeout, CJNamedIntValue confirmedClientRetries)
	{
		this(confirmedRequestTimeout, confirmedClientRetries, true, 0, maxInvokeID_property);
	}

	public BACnetProtocol(CJNamedIntValue confirmedRequestTimeout, CJNamedIntValue confirmedClientRetries, boolean sendIAM, int minInvokeID, int maxInvokeID)
	{
		this(confirmedRequestTimeout, confirmedClientRetries, sendIAM, minInvokeID, maxInvokeID, new BACnetDataLinkManager(), new DefaultStackStatisticsFactory("bacnet"));
	}

	/**
	 * Constructs a protocol object used by internal tools to use the datalink manager
	 *
	 * @param confirmedRequestTimeout
	 * @param confirmedClientRetries
	 * @param sendIAM
	 * @param minInvokeID
	 * @param maxInvokeID
	 * @param manager
	 */
	public BACnetProtocol(CJNamedIntValue confirmedRequestTimeout, CJNamedIntValue confirmedClientRetries, boolean sendIAM, int minInvokeID, int maxInvokeID, BACnetDataLinkManager manager, IStackStatisticsFactory stackStatisticsFactory)
	{
		this.statisticsFactory = stackStatisticsFactory;
		this.sgroup = statisticsFactory.getStatGroup();
		this.confirmedRequestTimeout = confirmedRequestTimeout;
		this.confirmedClientRetries = confirmedClientRetries;
		this.sendIAM = sendIAM;
		this.minInvokeID = minInvokeID;
		// Invoke IDs are one byte, so the upper bound is clamped to 0xFF; a lower bound or a
		// negative maximum is passed through unchecked.
		if (maxInvokeID > 0xFF)
		{
			maxInvokeID = 0xFF;
		}
		this.maxInvokeID = maxInvokeID;
		this.myDataLinkManager = manager;

		// Created in the constructor so the BBMD, FD and tunnel suppliers exist before start and
		// all return this same manager.
		bbmdClientManager = new BBMDClientManager(this, myDataLinkManager);

	}

	public IStackStatisticsFactory getStatisticsFactory() {
		return statisticsFactory;
	}

	/**
	 * Gets the bacnet device contained in the stack
	 *
	 * @return the bacnet device contained in the stack
	 */
	public BACnetDevice getDevice()
	{
		return myDevice;
	}

	/**
	 * Gets the application layer of the stack
	 *
	 * @return the application layer of the stack
	 */
	public BACnetAppLayer getAppLayer()
	{
		return myAppLayer;
	}

	/**
	 * Gets the Transaction State Machine
	 *
	 * @return the Transaction State Machine
	 */
	public BACnetTSMLayer getTSMLayer()
	{
		return myTSMLayer;
	}

	/**
	 * Gets the Network Layer
	 *
	 * @return the Network Layer
	 */
	public BACnetNetLayer getNetLayer()
	{
		return myNetLayer;
	}

	/**
	 * Gets the server
	 *
	 * @return the server
	 */
	public BACnetServer getServer()
	{
		return myServer;
	}

	/**
	 * Gets the data link
	 *
	 * @return the data link
	 */
	public BACnetDataLink getDataLink()
	{
		return myDataLink;
	}

	/**
	 * return the server name
	 *
	 * @return the server name
	 */
	public String getServerName()
	{
		return myServerName;
	}

	public int getNetworkNumber()
	{
		return myNetwork;
	}

	public boolean getSendIAM()
	{
		return this.sendIAM;
	}

	public BACnetDataLinkManager getDataLinkManager() {
		return myDataLinkManager;
	}

	/**
	 * return the stack type
	 *
	 * @return the stack type
	 */
	public BACnetStackType getStackType()
	{
		return myDataLinkManager.getStackType();
	}

	/**
	 * Swaps the data link at runtime and rebinds this stack's own device address to the new link's
	 * MAC on the new network.
	 */
	public void reConfigDataLinkToNetLayer(int netNumber, BACnetDataLink newDataLink)
	{
		myNetwork = netNumber;
		myDataLink = newDataLink;
		myNetLayer.reConfigDataLink(myDataLink);
		// object type 8 is the BACnet device object type
		int devid = CommUtility.makeObjid(BACnet.OBJTYPE_DEVICE, myDevice.getInstance());
		byte[] mac = newDataLink.getAddress().getMacAddress();
		AddressBindingTable bindingTable = myDevice.getAddressBindingTable();
		if (mac != null)
		{
			// A link with no MAC gets no server binding, but the table is still reset and
			// renumbered below.
			bindingTable.addServerAddressBinding(new BACnetAddressBinding(devid, new BACnetAddress(myNetwork, mac)));
		}
		// Reset happens after adding the new binding so the local network number set next applies
		// to the rebuilt table.
		bindingTable.resetAddressBindings();
		bindingTable.setLocalNetworkNumber(myNetwork);	// update the device address bindings
	}

	/* test code */
	public void testSetup(BACnetTSMLayer tsmLayer)
	{
		myTSMLayer = tsmLayer;
		return;
	}

	/**
	 * get the next invoke id number
	 *
	 * @return the next invoke id number
	 */
	public synchronized byte nextInvokeID()
	{
		// Synchronized so two callers cannot get the same ID from the TSM within the configured
		// range.
		return getTSMLayer().getNextInvokeID(minInvokeID, maxInvokeID);
	}

	/**
	 * Gets the confirmed request timeout
	 *
	 * @return return the confirmed request timeout
	 */
	public int getConfirmedRequestTimeout()
	{
		return confirmedRequestTimeout.getValue();
	}

	/**
	 * Gets the number of client retries
	 *
	 * @return return the number of client retries
	 */
	public int getClientRetries()
	{
		return confirmedClientRetries.getValue();
	}

	/**
	 * set my network value
	 *
	 * @param netnumber thethe network number
	 */
	public void setMyNetwork(int netnumber)
	{
		// Remote-network proxies never have a network number, so the request is ignored for them.
		if (!getDataLink().isRnet())
		{
			this.myNetwork = netnumber;
			myDevice.getAddressBindingTable().setLocalNetworkNumber(netnumber);
		}
	}

	/**
	 * Initialize and start the stack with the given device and the default server
	 *
	 * @param device             a template for the device attached to the stack
	 * @param connectionName     a descriptive name of the connection
	 * @param dataLink           the data link of this protocol
	 * @param server             the server name of this protocol
	 * @param instance           the instance of this protocol device
	 * @param network            the network this protocol is configured for.
	 * @param logConflicts       should binding errors be logged?
	 * @throws CommException if there is an open failure
	 */
	public synchronized void start(BACnetDevice device, String connectionName, BACnetDataLink dataLink, String server, int instance, int network, boolean logConflicts) throws CommException
	{
		start(device, connectionName, dataLink, server, instance, network, logConflicts, null);
	}

	/**
	 * Initialize and start the stack
	 *
	 * @param connectionName a descriptive name of the connection
	 * @param dataLink       the data link of this protocol
	 * @param server         the server name of this protocol
	 * @param instance       the instance of this protocol device
	 * @param network        the network this protocol is configured for.
	 * @param use_NAT        the network address table parameter
	 * @param logConflicts   should binding errors be logged?
	 * @throws CommException if there is an open failure
	 */
	public synchronized void start(String connectionName, BACnetDataLink dataLink, String server, int instance, int network, boolean use_NAT, boolean logConflicts) throws CommException
	{
		start(connectionName, dataLink, server, instance, network, use_NAT, logConflicts, true);
	}

	/**
	 * Initialize and start the stack
	 *
	 * @param device             a template for the device attached to the stack
	 * @param deviceName         a descriptive name of the connection
	 * @param dataLink           the data link of this protocol
	 * @param serverName         the server name of this protocol
	 * @param instance           the instance of this protocol device
	 * @param network            the network this protocol is configured for.
	 * @param logConflicts       should binding errors be logged?
	 * @param server             a template for the server of this stack
	 * @throws CommException if there is an open failure
	 */
	public synchronized void start(BACnetDevice device, String deviceName, BACnetDataLink dataLink, String serverName, int instance, int network, boolean logConflicts, BACnetServer server) throws CommException
	{
		this.myServerName = serverName;
		this.myDevice = device;
		this.myDevice.setLogBindingConflicts(logConflicts);

		// set the apduTimeout values and whether we are using segmentation/client segment retry count
		int apduTimeout = this.confirmedRequestTimeout.getValue();
		// Segment timeout is one second less than the APDU timeout when that is at least 2000 ms,
		// otherwise half of it; for example 3000 gives 2000 and 1500 gives 750.
		final int apduSegmentTimeout = apduTimeout >= DEFAULT_CONFIRMED_REQUEST_TIMEOUT ? apduTimeout - 1000 : apduTimeout / 2;
		this.myDevice.setApduTimeout(apduTimeout);
		//TODO may want a separate config name for segment timeout...
		this.myDevice.setApduSegmentTimeout(apduSegmentTimeout);
		// number of ADPU retries
		this.myDevice.setNumberOfApduRetries(this.confirmedClientRetries.getValue());

		this.myNetwork = network;

		// set the stack type
		if (isRouter())
		{
			if (trace.general)
			{
				trace.info("Starting as a Router.");
			}
			this.myNetLayer = new BACnetRouterNetLayer();
		}
		else
		{
			if (trace.general)
			{
				trace.info("Starting as a Device.");
			}
			//TODO need to have a factory create this
			this.myNetLayer = new BACnetNetLayer();
			// Only device stacks may preregister; a router stack registers its links elsewhere.
			if(myDataLinkManager.shouldPreregisterDatalink()) {
				myDataLinkManager.registerDataLink(network, dataLink);
			}
		}

		//start the data link
		if (dataLink != null)
		{
			this.myDataLink = dataLink;
			// init must run before start on a supplied link; with no link given, the manager's
			// home link is used instead and is not started here.
			this.myDataLink.init();
			this.myDataLink.start(deviceName, this);
		}
		else
		{
			// get the home data link
			this.myDataLink = myDataLinkManager.getHomeDataLink();
		}
		if (myDataLink == null)
		{
			// Processing continues with a null link, so the address binding at the end of start
			// will fail on the null link.
			System.out.println("\n No Home DLL available in stack start().");
		}
		if (trace.detail)
		{
			trace.info("Request Timeout=" + this.confirmedRequestTimeout.getValue() + " Retries=" + this.confirmedClientRetries.getValue());
		}

		//now create the App and TSM layers
		this.myAppLayer = new BACnetAppLayer();
		this.myTSMLayer = new BACnetTSMLayer();

		//create a server
		if (server == null)   // is this special case really needed?
		{
			this.myServer = new BACnetServer();
		}
		else
		{
			this.myServer = server;
		}

		//init this to the protocol
		this.myAppLayer.init(this);
		this.myTSMLayer.init(this);
		this.myNetLayer.init(this);
		this.myServer.init(this);
		this.myDevice.init(this);
		//start the app and network layers
		this.myNetLayer.start(deviceName);
		//start the server layer
		//TODO why are we starting the devices, appLayer, tsmLayer and netLayer from the stack?
		this.myServer.start(deviceName);
		//create an address binding for the server
		final BACnetAddressBinding addrbind = new BACnetAddressBinding(this.myDevice.getObjid(), (BACnetAddress) this.myDataLink.getAddress(),
			BACnet.maxResponseTranslationArray[this.myDevice.getMaxApduLengthAccepted()],
			this.myDevice.getSegmentationSupported(), this.myDevice.getPrivateVendorIdentifier(),
			BACnet.maxSegsTranslationArray[this.myDevice.getMaxSegmentsAccepted()]);
		this.myDevice.getAddressBindingTable().addServerAddressBinding(addrbind);
	}

	/**
	 * Initialize and start the device; does nothing if a device is already set
	 *
	 * @param connectionName a descriptive name of the connection
	 * @param dataLink       the data link of this protocol
	 * @param server         the server name of this protocol
	 * @param instance       the instance of this protocol device
	 * @param network        the network this protocol is configured for.
	 * @param use_NAT        the network address table parameter
	 * @param logConflicts   should binding errors be logged?
	 * @param useSegmentation
	 * @throws CommException if there is an open failure
	 */
	public synchronized void start(String connectionName, BACnetDataLink dataLink, String server, int instance, int network, boolean use_NAT, boolean logConflicts, boolean useSegmentation) throws CommException
	{
		// Only the first start builds a device; later calls return without restarting anything.
		if (myDevice != null)
		{
			return;
		}
		int vendorId = CommEnvironment.getVendorId();
		if (trace.general)
		{
			trace.info("Public vendor id=" + vendorId);
		}
		// Replacing bindings is turned off when NAT is in use.
		final AddressBindingTable addrBinding = new AddressBindingTable(network, null);
		addrBinding.setReplaceBindings(!use_NAT);
		myDevice = new BACnetDeviceSpec(instance, CommEnvironment.getDeviceName() + " " + instance, vendorId, addrBinding);
		// Segmentation code 0 is used when segmentation is on and 3 when it is off.
		if(useSegmentation) {
			myDevice.setSegmentationSupported(0);
		} else {
			myDevice.setSegmentationSupported(3);
		}
		myDevice.setDesc(CommEnvironment.getDeviceDescription());
		myDevice.setVendorName(CommEnvironment.getVendorNameInSystemLanguage());
		myDevice.setModelName(CommEnvironment.getModelName());
		myDevice.setSoftwareVersion(CommEnvironment.getSoftwareVersion() + " ");
		start(myDevice, connectionName, dataLink, server, instance, network, logConflicts);
	}

	/**
	 * covert this protocol to a string
	 *
	 * @return the modified string object
	 */
	@Override
	public String toString()
	{
		return this.myDataLink.toString() + " " + this.myDevice.toString() + " network=" + this.myNetwork;
	}

	private void cleanStatistics() {
		this.statisticsFactory.dispose();
	}

	/**
	 * Stop the stack
	 */
	public synchronized void stop()
	{
		// Statistics are disposed first, even if the stack never started.
		cleanStatistics();

		if (myServer != null)
		{
			myServer.close();
			myServer = null;
		}

		if (myDevice != null)
		{
			if (this.getAppLayer() != null)
			{
				this.getAppLayer().close();
			}
			myDevice.cleanUp();
			myDevice = null;
		}

		if (myDataLinkManager != null)
		{
			myDataLinkManager.stop();
			// The manager is nulled after stopping, so isRouter and getStackType throw if called
			// after stop.
			myDataLinkManager = null;
		}

		//stop my observer
		this.bacnetObservable.close();
	}

	/**
	 * Check to see if this stack is running
	 *
	 * @return true if this stack is running
	 */
	public boolean isRunning()
	{
		// Running requires a link and a live network layer; stop does not clear either field, so
		// this depends on the layer reporting itself dead.
		return ((myDataLink != null) && (myNetLayer != null) && (myNetLayer.isAlive()));
	}

	/**
	 * Check to see if this stack is a router
	 *
	 * @return true if this stack is a router
	 */
	public boolean isRouter()
	{
		return myDataLinkManager.getStackType() == BACnetStackType.ROUTER_BACNETSTACK;
	}

	/**
	 * Return this protocol's list of stat groups
	 *
	 * @return this protocols list of statistics
	 */
	//TODO pass the stack type to the data link so that we can get rit of this special casting
	@Deprecated
	public List<IStatGroup> getStatistics()
	{
		List<com.callazo.green.commbase.api.IStatGroup> stats = new ArrayList<>(1);
		// Throws ClassCastException when the data link is not a BaseDataLink.
		com.callazo.green.commbase.api.IStatGroup groups = ((BaseDataLink)this.myDataLink).getStatGroup();
		if (groups != null)
		{
			stats.add(groups);
		}
		((List) stats).add(bacnetObservable);
		if(sgroup.isPresent()) {
			stats.add(sgroup.get());
		}
		return stats;
	}

	@SuppressWarnings("ConstantConditions")
	public List<IStackStatistic> getStackStatistics() {
		if(statisticsFactory!=null)
		{
			return statisticsFactory.getStatistics();
		}
		return Collections.emptyList();
	}

	/**
	 * Change the device id of the protocol.
	 *
	 * @param id the id to be given to the device.
	 */
	public synchronized void updateDeviceId(final String id)
	{
		//treat this as a ping maybe?
		if (this.myDevice != null)
		{
			this.myDevice.updateDeviceId(id);
		}
	}

	/**
	 * set the stack device making the proxy device null
	 *
	 * @param dev the BACnet device
	 * @return the orig device
	 */
	public BACnetDevice setDevice(BACnetDevice dev)
	{
		// Returns the previous device so a caller can restore it later.
		BACnetDevice orig = this.myDevice;
		this.myDevice = dev;
		return orig;
	}

	public BBMDClientSupplier getBBMDSupplier()
	{
		return bbmdClientManager;
	}

	public FDClientSupplier getFDSupplier()
	{
		return bbmdClientManager;
	}

	public BBMDTunnelSupplier getTunnelSupplier()
	{
		return bbmdClientManager;
	}

}
