package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.RefName;
import com.callazo.green.common.StaticTextLookup;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.comm.connection.BACnetIPServicePortConnection;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/** 
 * Allows one to add "bindings" to a BACnet Protocol Processor's
 * existing table of known BACnet devices and networks. 
 * 
 * We accomplish this task by retrieving the network nodes of a connection and
 * using a tree walker to walk the children of those networks. This
 * retrieves the device and router addresses that are then added
 * to the processor's table. 
 */
public class StaticBindingUtility
{
	private static final CJTrace trace = new CJTrace(StaticBindingUtility.class);
	private static final String SERVICE_PORT_CONNECTION_ROUTER = "169.254.1.1";
	private static final int SERVICE_PORT_DEFAULT_PORT = 0xBAC0;
	private final Connection   connection;
	private final Map<String, BACnetAddress> deviceBindings = new HashMap<>();
	private Map<Integer, BACnetRouterAddress> networkBindings = new HashMap<>();

	public StaticBindingUtility(Connection conn) {
		this.connection = conn;
	}

	public static boolean isLogBindingConflictsEnabled() {
		try {
			return CoreDataSession.getBooleanAttribute("/trees/config/system/log_binding_conflicts", CoreNode.VALUE, false);
		} catch (CoreDatabaseException e) {
			if(trace.general)
				trace.error("Unexpected Exception: ", e);
		}
		return false;
	}
	
	/**
	 * Check to see if we have been configured to operate behind a NAT. 
	 * 
	 * Returns false if the setting is missing or the database cannot be read.
	 */
	public static boolean isNatEnabled() {
		try {
			return CoreDataSession.getBooleanAttribute("/trees/config/system/enable_nat", CoreNode.VALUE, false);
		} catch (CoreDatabaseException e) {
			if(trace.general)
				trace.error("Unexpected Exception: ", e);
		}
		return false;
	}

	/**
	 * Returns the OUTSIDE-NAT Address of the server on the BACnet Side of the NAT fire-wall.
	 */
	@NotNull
	public static Address getServerNatAddress(){
		Address addr = new Address(getServerNat(), null);
		return addr;
	}
	
	/**
	 * Returns the OUTSIDE-NAT Address of the server on the BACnet Side of the NAT fire-wall.
	 */
	@NotNull
	public static byte[] getServerNat(){
		String value = "";
		try {
			value = CoreDataSession.getAttribute("/trees/config/system/event_recipient_address", CoreNode.VALUE);
			if (value == null) {
				value = "";
			}
		} catch (CoreDatabaseException e) {
			if(trace.general)
				trace.error("Unexpected Exception: ", e);
		}
		// Four zero bytes are returned when the attribute is missing, unreadable or unparsable, so
		// callers never get null.
		byte[] ipAddress = new byte[4];
		if(!value.isEmpty()) {
			try {
				// A parse failure is ignored and leaves the zero address in place.
				ipAddress = CJCommUtility.parseMacAddressString(value, MediaType.BACNET_IP, 0xBAC0);
			} catch (CJException e) {}
		}
		return ipAddress;
	}
	
	/**
	 * Returns a formatted string representing whether this binding is valid in some fashion or not.
	 * 
	 * If valid, the full path to the device or the product name with version is returned (where the
	 *  binding points to our own server). If the binding address does not match the device's
	 *  configured or NAT address, an error marker is appended to the path.
	 */
	public static String assessBinding(@NotNull BACnetAddressBinding binding, @NotNull String bindingAddr, @NotNull CoreNetwork networkNode)  {
		int devid = BACnet.getObjidInstance(binding.getDevid());
		// The server's own device id is reported as the product name; no address comparison
		// applies to it.
		if(devid == CoreHWDevice.getSystemDeviceID(networkNode.getSession())) {
			// the binding points to this server's own device
			return CJProduct.getDistProductNameWithVer();
		}
		//Device lookup key has the form 8:xxxxx where xxxxx is the device instance
		try {
			// The device instance is looked up under the "8:" prefix followed by the instance
			// number, e.g. "8:1234".
			CoreHWDevice deviceNode = DeviceAndObjectCache.findDeviceNode(networkNode.getSession(), "8:" + devid);
			MediaType     mediaType = networkNode.getMediaType();
			CoreNode            parent = deviceNode.getParent(); 
			//We want to normalize the mac addresses to have a fair comparison.
			String 				 cfgMacAddress = StaticBindingUtility.normalizeMacAddress(mediaType, deviceNode.getMacAddress());
			String 				 natMacAddress = StaticBindingUtility.normalizeMacAddress(mediaType, deviceNode.getAttribute(CoreNode.NAT_ADDRESS, ""));
			// Both sides are put through the same parse and format, so spelling differences in the
			// same address do not raise the error marker.
			bindingAddr = normalizeMacAddress(mediaType, bindingAddr);
			String  				addrError = "";
			// A device configured as dynamic has no fixed address to compare against, so it never
			// gets the error marker.
			if(DynamicBindingUtility.isDynamicAddressMarker(cfgMacAddress)) {
				//dynamic addresses are not compared
			}
			else 
			if(!bindingAddr.equals(cfgMacAddress) && !bindingAddr.equals(natMacAddress))
				addrError = " - ** UNEXPECTED ADDRESS **";
			// For a device straight under this network the short display name is enough; deeper
			// devices show the full path.
			if( networkNode == parent)
				return deviceNode.getDisplayName() + addrError;
			return deviceNode.getDisplayPath() + addrError;
			
		} catch (CoreNotFoundException e) {
		}
		
		// A device not found in the cache gives the localized "UNKNOWN" text.
		return StaticTextLookup.lookup(networkNode.getSession().getOperator().getUserLocale(), "UNKNOWN");
	}

	private static String normalizeMacAddress(MediaType mediaType, String macAddress) {
		// Blank input is returned as is; unparsable input is also returned unchanged so the
		// comparison still runs.
		if(macAddress.isBlank())
			return macAddress;
		try {
			byte[] bytes = CJCommUtility.parseMacAddressString(macAddress, mediaType, 0xBAC0);
			return CJCommUtility.createMacAddressString(bytes, mediaType, 0xBAC0);
		} catch (CJException ignored) {
			//Something wrong with parsing.
		}
		return macAddress;
	}

	/**
	 * Entries are added in map order; with clearAllBindingsFirst false existing bindings stay and
	 * these are merged in.
	 */
	private void commitBindings(AddressBindingTable addressBindingTable, boolean clearAllBindingsFirst) {
		if(clearAllBindingsFirst) {
			addressBindingTable.resetAddressBindings();
			addressBindingTable.resetNetworkBindings();
		}
    	Set<String> devIds = deviceBindings.keySet();
    	for (String devId : devIds) {
    		BACnetAddress addr =  deviceBindings.get(devId);
    		// The map keys are device id strings; BACnet.stringToInt turns them into the numeric
    		// instance the table is keyed on.
    		int    nDevId = BACnet.stringToInt(devId);
    		addressBindingTable.addAddressBinding(new BACnetAddressBinding(nDevId, addr), false);
		}
    	
    	Set<Integer> nets = networkBindings.keySet();
    	for (Integer net : nets) {
    		addressBindingTable.addNetBinding(networkBindings.get(net), false);
		}
	}


	/**
     * Return the device ids of devices that are considered Peer Caches / Gateway devices. 
     * 
     * For each network of this connection, the site's group cache device is returned
     * (unless it is out-of-service, in which case that network is skipped), along with
     * devices that are marked as always poll mode.
     */
    public Collection findPeerCacheGateways() {
        Set<String> peerCaches = new HashSet<>();
        try (CoreDataSession session = CoreDataSession.open()) {
            List<CoreNode> connectionNetworks = findNetworksWithConnection(session);
        	for (CoreNode network : connectionNetworks) {
				try {
					// A network with no site is traced and skipped, and the remaining networks are
					// still checked.
					CoreSiteNode   site = (CoreSiteNode)network.findMySite();
		            CoreBACnetHWDevice groupCache = site.getGroupCacheNode();
		            if (groupCache != null) {
		                if (groupCache.isOutOfService()) {
		                	if(trace.verbose)
		                		trace.info("Device " + groupCache + " is marked as out-of-service and therefore will not be polled.");
		                	// An out-of-service group cache skips the whole network, including its
		                	// always-poll devices.
		                	continue;
		                }
		                String deviceId = groupCache.getDeviceId();
		                peerCaches.add(deviceId);
		            }
		            addAlwaysPollDevices(peerCaches, network);
				} catch(CoreNotFoundException e) {
					if(trace.on)
						trace.error("Could not find site for network " + network);
				}
            }
        } catch (CoreDatabaseException e) {
        	if(trace.general)
        		trace.error("Unexpected Exception: ", e);
            CJProduct.logFault("Could not get a session while searching for networks. ", e);
        }
        return peerCaches;
    }

    /**
     * Support devices that need to always be polled
     */
    private void addAlwaysPollDevices(Set<String> peerCaches, CoreNode network) {
        List<CoreNode> devices = network.getChildrenByCategory(4096);
        for (CoreNode device : devices) {
            if (device instanceof CoreBACnetHWDevice bacnetDevice) {
                try {
                    // Devices whose definition polls for dead module alarms are always polled, so
                    // they join the peer cache set.
                    if (bacnetDevice.getDeviceDefinition().isPollDeadModuleAlarm()) {
                        peerCaches.add(bacnetDevice.getDeviceId());
                    }
                } catch (CoreNotFoundException e) {
                    // Nothing
                }
            }
        }
    }

	/**
	 * Binds the first embedded CCN gateway or IVU open router, if its address is local (127.0.0.1).
	 * 
	 * @return always null
	 */
	private static CoreBACnetHWDevice bindLocalEmbeddedDevice() {
		try {
			try (CoreDataSession session = CoreDataSession.open()) {
				for (CoreNode deviceNode : CoreHWDevice.getAllDevices(session)) {
					// Only the first embedded CCN gateway or IVU open router counts; the loop
					// stops there even when its address is not local and nothing is bound.
					if(deviceNode.isInCategory(4352)) {
						CoreBACnetHWDevice bacnetDevice = (CoreBACnetHWDevice) deviceNode;
						if(new CcnCoreHelper().isEmbeddedCcnGateway(bacnetDevice) || bacnetDevice.isEmbeddedIvuOpenRouter()) {
							String address = bacnetDevice.getMacAddress();
							if (address != null && address.startsWith("127.0.0.1")) {
								bindDevice(bacnetDevice);
							}
							//assume only one embedded device in a core
							break;
						}
					}
				}
			}
		}
		catch(CJException e) {
		}
        return null;
	}
	
	
	/**
	 * Establishes BACnet bindings to be made by the AddressBindingTable for the given connection
	 */
	public void establishCacheAndBindings() throws Exception {
		// Read before the early return so the value matches the connection at call time.
		boolean needNetBinding = connection.isNeedNetworkBindings();
		// Without NAT or the startup-binding feature no full table is built; only an embedded
		// local device may be bound, and only on the Open product with the embedded driver.
		if (!isNatEnabled() && !Feature.EstablishBindingsOnStartup.isSupported()) {
			if(Feature.EmbeddedDriver.isSupported() && CJProduct.isAOpen())
				bindLocalEmbeddedDevice();
			return;
		}
		
		AddressBindingTable addressBindingTable = getProcessor(connection).getAddressBindingTable();
    	// The table is locked for the whole rebuild so no other thread sees it between the reset
    	// in commitBindings and the re-adds.
    	synchronized (addressBindingTable) {
    		try (CoreDataSession session = CoreDataSession.open()) {
		        List<CoreNode> connectionNetworks = findNetworksWithConnection(session);
		        // Rnet connections get no router network cache; their networks are all bound to
		        // the fixed Rnet MAC instead.
		        if (!(connection instanceof BACnetRnetConnection)) {
		            establishRouterNetworkCache(connectionNetworks);
		        }
		        establishBindingsHelper(connectionNetworks, needNetBinding);
		        // true clears both binding tables first, so bindings not rebuilt from the database
		        // are dropped.
		        commitBindings(addressBindingTable, true);
		    }
		    catch(CoreDatabaseException e) {
		    	if(trace.general)
		    		trace.error("Unexpected Exception: ", e);
				CJProduct.logFault("Could not get a session while establishing router cache. ", e);
		    }
		}
	}

	public void establishDeviceBindings(int netNumber) throws Exception {
		try (CoreDataSession session = CoreDataSession.open()) {
	        // 202 is the network node type used across this class; a missing network number ends
	        // quietly.
	        CoreNode network = CoreNetwork.getNetworkNodeFromNumber(session, (short) 202, netNumber);
	        if(network == null) {
	        	return;
	        }
	        // Only networks in category 256 get bindings; others are ignored.
	        if(network.isInCategory(256)) {
	        	establishBindingsFromThisNode(network, false);
	        }
	    }
	    catch(CoreDatabaseException e) {
	    	if(trace.general)
	    		trace.error("Unexpected Exception: ", e);
			CJProduct.logFault("Could not get a session while establishing router cache. ", e);
	    }
	}

    private void establishRouterNetworkCache(List<CoreNode> connectionNetworks) {
        Map<String, List<Integer>> routerCache = new TreeMap<>();
        for (CoreNode network : connectionNetworks) {
            addRoutersToCache(network,  routerCache);
        }
        // The cache is handed over only when the connection has a client service, since
        // getProcessor needs one.
        if (connection.getClientService() != null) {
            getProcessor(connection).getClientHelper().setRouterCache(routerCache);
        }
    }
    
    private void addRoutersToCache(CoreNode network, Map<String, List<Integer>> routerCache) {
        short[] types = {233, 237};
        List<CoreNode> routers = network.getChildrenByType(types);
        for (CoreNode cnrouter : routers) {
            // A router is mapped to the numbers of every network under it, keyed by its device id
            // in sorted order.
            List<Integer> networkList = new ArrayList<>(2);
            CoreHWDevice router = (CoreHWDevice) cnrouter;
            String            devid = router.getDeviceId(false);
            List<CoreNode> networks = router.getChildrenByType((short) 202);
            for (CoreNode cnnetNode : networks) {
                CoreNetwork netNode = (CoreNetwork) cnnetNode;
                networkList.add(netNode.getNetworkNumber());
            }
            routerCache.put(devid, networkList);
        }
    }

    
    private void establishBindingsHelper(List<CoreNode> connectionNetworks, boolean needNetBinding) throws Exception {
        for(CoreNode network : connectionNetworks) {
        	// Discovered networks are skipped; only configured networks give static bindings.
        	if (network.isDiscovered()) {
        		continue;
        	}
            establishBindingsFromThisNode(network, needNetBinding);
        }
    }



    public List<CoreNode> findNetworksWithConnection(CoreDataSession session) {
        String connectionPath = connection.getConnectionPath();
        return findNetworksWithConnection(session, connectionPath);
    }

    public static List<CoreNode> findNetworksWithConnection(CoreDataSession session, String connectionPath) {
        List<CoreNode> connectionNetworks = new ArrayList<>();
        List<CoreNode> networks = CoreNetworkUtility.findTopLevelNetworks(session);
        for (CoreNode network : networks) {
            try {
                CoreNode child = network.getChild(RefName.CONNECTION);
                String target = child.getAttribute(CoreNode.TARGET, "");
                // Connection paths are matched ignoring case; networks without a connection child
                // are skipped.
                if (connectionPath.equalsIgnoreCase(target)) {
                    connectionNetworks.add(network);
                }
            } catch (CoreNotFoundException ex) {
                // Could not get the connection target
            }
        }
        return connectionNetworks;
    }


	private void establishBindingsFromThisNode(CoreNode node, boolean needNetBindings) throws Exception {
		TreeWalker myTester;
		if (connection instanceof BACnetRnetConnection) {
			myTester = new RnetBindingRetriever(node.getSession());
		} else {
			myTester = new BindingRetriever(node.getSession(), needNetBindings);
		}
		try {
			myTester.start(node);
		} catch(TreeWalkerException e) {
			Throwable ex = e.getCause();
			// A TreeWalkerException wrapping a checked Exception is unwrapped so callers see the
			// real cause; an Error cause or no cause rethrows the walker exception itself.
			if (ex == null || !(ex instanceof Exception)) {
				throw e;
			}
			throw (Exception)ex;
		}
	}
	
	private boolean isBACnetRouter(CoreNode node) {
		return node.getNodeType() == 233 || node.getNodeType() == 237;
	}

	private static boolean useNatBinding(CoreNode deviceNode) throws CoreNotFoundException {
		CoreNode myNetwork = deviceNode.getParent();
		// NAT addresses apply only to devices whose network hangs directly under node type 105;
		// any deeper network uses the normal MAC.
		if (myNetwork.getParent().getNodeType() != 105) {
			return false;
		}
       	CoreSiteNode site = (CoreSiteNode) deviceNode.findMySite();
        return site.areDevicesBehindNat();
	}
	
	private void bindDeviceHelper(CoreNode device, boolean enable_nat) throws CJException {
		String dev = ((CoreHWDevice) device).getDeviceId(false);
		CoreNetwork netNode = (CoreNetwork) device.getParent();
		int  net = netNode.getNetworkNumber();
		byte[] mac = getMacAddress(device, enable_nat);
    	deviceBindings.put(dev, new BACnetAddress(net, mac));
	}
	
	public static void bindDevice(Connection connection, String mac_args) throws CJException {
		// The argument must start with "mac:"; the rest is parsed as network and MAC by
		// NetworkBindingParser.
		if(!mac_args.startsWith("mac:")) 
			throw new CJException("Must contain a mac address. Given: " + mac_args);
		String mac_address = mac_args.substring(4);
		BACnetClientRequestProcessor processor = getProcessor(connection);
		Objects.requireNonNull(processor);
		BACnetClientRequestProcessor.NetworkBindingParser parser = processor.new NetworkBindingParser(mac_address, 0xBAC0);
		BACnetAddress addr = new BACnetAddress(parser.getNet(), parser.getMac());
		StaticBindingUtility staticBindingUtility = new StaticBindingUtility(connection);
		// The binding is stored under device id "-1", which stringToInt turns into the table key.
		staticBindingUtility.deviceBindings.put("-1", addr);
		AddressBindingTable addressBindingTable = getProcessor(connection).getAddressBindingTable();
    	staticBindingUtility.commitBindings(addressBindingTable, false);
	}
	
	/**
	 * Binds the device of this node, adding it to the processor's binding table.
	 * 
	 * @param node The node whose device is bound.
	 * @throws CJException If the connection is not connected or the device has no usable address
	 */ 
	public static void bindDevice(CoreNode node) throws CJException  {
		CoreNode device  = node.findMyDevice();
		boolean enable_nat = isNatEnabled();
		try {
			Connection connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
			if(trace.verbose)
				printBindingTable(connection);
			// Bindings are added only while the connection is connected or still connecting.
			if (connection.getState() != Connection.CONNECTED && connection.getState() != Connection.CONNECTING) {
				throw new ConnectionException("Connection is not connected ");
			}
			// A service port connection that binds at startup already holds its bindings, so
			// nothing is added here.
			if ((connection instanceof BACnetIPServicePortConnection) && Feature.EstablishBindingsOnStartup.isSupported()) {
				return;
			}
			// Rnet addresses are never NAT-translated.
			if (connection instanceof BACnetRnetConnection) {
				enable_nat = false;
			}
			StaticBindingUtility staticBindingUtility = new StaticBindingUtility(connection);
			staticBindingUtility.bindDeviceHelper(device, enable_nat);
			AddressBindingTable addressBindingTable = getProcessor(connection).getAddressBindingTable();
			staticBindingUtility.commitBindings(addressBindingTable, false);		
			if(trace.verbose)
				printBindingTable(connection);
		} catch(CJException	e) {
			e.addInfo("Can not add device binding to list for device " + node);
			throw e;
		}
	}
	
	private static void printBindingTable(Connection connection) {
		AddressBindingTable addressBindingTableBefore = getProcessor(connection).getAddressBindingTable();
		for(BACnetAddressBinding binding: addressBindingTableBefore.getAddressBindings()) {
			trace.info(binding.toString());
		}
	}
	
	public static BACnetAddressBinding getExistingAddressBinding(Connection connection, CoreHWDevice device) {
		String devid = device.getDeviceId();
		return getExistingAddressBinding(connection, devid);
	}
	
	private static BACnetAddressBinding getExistingAddressBinding(Connection connection, String devid) {
		return getProcessor(connection).getAddressBinding(BACnet.stringToInt(devid));
	}
	
	public static void removeNetworkBinding(CoreNetwork network) {
		try {
			Connection connection = ConnectionManager.getConnection(network.findMyConnectionPoint());
			if (connection.getState() == Connection.STOPPED) {
				return;
			}
			AddressBindingTable addressBindingTable = getProcessor(connection).getAddressBindingTable();
			int networkNumber = network.getNetworkNumber();
			addressBindingTable.removeNetBinding(networkNumber);
			//remove the device bindings on this network
			for(BACnetAddressBinding binding: addressBindingTable.getAddressBindings()) {
				// Device bindings whose address lies on the removed network are removed together
				// with its network binding.
				if(binding.getAddress().getNetwork() == networkNumber) {
					addressBindingTable.removeAddressBinding(binding.getDevid());
				}
			}
		}
		catch(Exception e) {
			//Connection busted or something...
		}
		
	}

	public static void removeDeviceBinding(CoreHWDevice device) {
		try {
			Connection connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
			if (connection.getState() == Connection.STOPPED) {
				return;
			}
			removeBinding(connection, device.getDeviceId(false));
		}
		catch(Exception e) {
			//Connection busted or something...
		}
	}
	
	public static void removeBinding(CoreNode node) throws CJException {
        CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
        boolean enable_nat = isNatEnabled();
        // With NAT enabled the binding is kept, since NAT bindings come from the full rebuild.
        if (enable_nat) {
        	return;
        }
        try {
			Connection connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
			removeBinding(connection, device.getDeviceId(false));
		}
		catch(CJException	e) {
			e.addInfo("Can not remove device binding from list for device " + node);
			throw e;
		}
	}
	
	public static void removeBinding(Connection connection, String deviceId) {
		AddressBindingTable addressBindingTable = getProcessor(connection).getAddressBindingTable();
		addressBindingTable.removeAddressBinding(BACnet.stringToInt(deviceId));
	}
	
	
	/**
	 * Deletes the existing device bindings and, when NAT is enabled, establishes the bindings again
	 */
	public static void resetBindingTable(Connection connection) {
		BACnetClientRequestProcessor clientService = (BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor();
		clientService.getAddressBindingTable().resetAddressBindings();
		// Only the device bindings are cleared here; network bindings stay unless NAT triggers a
		// full rebuild, which clears both.
		establishCacheAndBindingsForNAT(connection);
	}
	
	public static void resetAddressAndNetworkBindingTables(Connection connection) {
		BACnetClientRequestProcessor clientService = (BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor();
		clientService.getAddressBindingTable().resetAddressBindings();
		clientService.getAddressBindingTable().resetNetworkBindings();
		establishCacheAndBindingsForNAT(connection);
	}
	
    private static void establishCacheAndBindingsForNAT(Connection connection) {
		//This code is only needed when using a BACnet Device communicating though a NAT
		if (isNatEnabled()) {
			StaticBindingUtility sbu = new StaticBindingUtility(connection);
			try {
				sbu.establishCacheAndBindings();
			} catch(Exception e) {
				String msg = "Can not establish bindings or router network cache. ";
				if(trace.general) {
					trace.error(msg, e);
				}
				ErrorManager.logError(4903, msg + e);
			}
		}
	}
    
	public static void addDeviceBinding(Service commService, String dev, int net, byte[] mac ) throws CJException {
		if(trace.verbose) 
			trace.info("Adding device binding: " + dev + " = " + net + ":" + CoreOctetStringNode.byteArrayToString(mac));
		if (commService.getRequestProcessor() instanceof BACnetClientRequestProcessor) {
			int ndevid = BACnet.stringToInt(dev);
			BACnetAddressBinding binding = new BACnetAddressBinding(ndevid, new BACnetAddress(net, mac));
			((BACnetClientRequestProcessor) commService.getRequestProcessor()).getAddressBindingTable().addAddressBinding(binding, false);
		}
		else {
			String msg = "Can not add Address Binding for device because service is invalid type.";
			throw new CJException(4903, msg);
		}
	}
	
	public static void addDeviceBindingAll(Service commService, String dev, int net, byte[] mac, boolean segmentation_supported, int max_apdu, int vendor_id, int max_segs ) throws CJException {
		if(trace.verbose) 
			trace.info("Adding device binding: " + dev + " = " + net + ":" + CoreOctetStringNode.byteArrayToString(mac));
		if (commService.getRequestProcessor() instanceof BACnetClientRequestProcessor) {
			int ndevid = BACnet.stringToInt(dev);
			// A device without segmentation is stored with value 3 and a segmenting one with 0.
			BACnetAddressBinding binding = new BACnetAddressBinding(ndevid, new BACnetAddress(net, mac), max_apdu,  (!segmentation_supported) ? 3: 0, vendor_id, max_segs);
			((BACnetClientRequestProcessor) commService.getRequestProcessor()).getAddressBindingTable().addAddressBinding(binding, false);
		}
		else {
			String msg = "Can not add Address Binding for device because service is invalid type.";
			throw new CJException(4903, msg);
		}
	}

	public static void addNetworkBinding(Service commService,  int net, byte[] mac) throws CJException {
		if(trace.verbose) 
			trace.info("Adding network binding: " + net + " is reachable though " + CoreOctetStringNode.byteArrayToString(mac));
		if (commService.getRequestProcessor() instanceof BACnetClientRequestProcessor) {
			((BACnetClientRequestProcessor) commService.getRequestProcessor()).getAddressBindingTable().addNetBinding(new BACnetRouterAddress(net, mac, 0, 0), false);
		}
		else {
			String msg = "Can not add Network Binding for network " + net + " because service is invalid type.";
			throw new CJException(4903, msg);
		}
	}

    public static String getMacAddressAttribute(CoreNode device, boolean enable_nat) throws CoreNotFoundException {
        final String media = device.getParent().getAttribute(CoreNode.MEDIA_TYPE, "unknown");
		MediaType mediaType = MediaType.fromString(media);
		// The NAT address is used only when NAT is on globally, the site marks devices behind NAT
		// and the media is BACnet/IP; otherwise the configured MAC is read, with "dynamic" when
		// absent.
		if (enable_nat && useNatBinding(device) && mediaType == MediaType.BACNET_IP) {
			// This can return "" when no NAT address is set; getMacAddress then rejects it as
			// blank.
			return device.getAttribute(CoreNode.NAT_ADDRESS, "");
		}
		else {
			return device.getAttribute(CoreNode.MAC_ADDRESS, "dynamic");
		}
    }

    private static byte[] getMacAddress(CoreNode device, boolean enable_nat) throws CJException {
        final String media = device.getParent().getAttribute(CoreNode.MEDIA_TYPE, "unknown");
		MediaType mediaType = MediaType.fromString(media);
		String attributeMacValue = getMacAddressAttribute(device, enable_nat);
		// The "dynamic" marker means no fixed MAC is configured, so the address is worked out
		// through DynamicBindingUtility.
		if(attributeMacValue.equals("dynamic")) {
			return DynamicBindingUtility.extractMacAddress((CoreHWDevice) device, mediaType, 0xBAC0);
		}
		else if (attributeMacValue.isBlank()) {
			// A blank value comes from an empty NAT or MAC attribute and cannot give a binding
			// address.
			throw new CJException(4903, "Device does not have a MAC_ADDRESS or Parent does not have MEDIA_TYPE attribute");
		}
		else {
			//using the address configured on the device (or its NAT address)
			return CJCommUtility.parseMacAddressString(attributeMacValue, mediaType, 0xBAC0);
		}
	}

	/**
	 * Given a CoreNode, return a BACnetAddress if possible.
	 * 
	 * @param node The device or router node object to get the address from.
	 * @return the BACnetAddress representing the give node information
	 * @throws CJException
	 */
	public static BACnetAddress getBACnetAddress(CoreNode node) throws CJException {
		if (!node.isInCategory(256)) {
			throw new CJException("Cannot get a BACnetAddress from a non-BACnet type node.");
		}
		byte[] mac = getMacAddress(node, isNatEnabled());
		CoreNetwork network = (CoreNetwork)node.findMyNetwork();
		BACnetAddress addr = new BACnetAddress(network.getNetworkNumber(), mac, null);
		return addr;
	}

	public static Address getMacAddress(CoreNode node) throws CJException {
		byte[] mac = getMacAddress(node, isNatEnabled());
		Address addr = new Address(mac, null);
		return addr;
	}
	
		
	private CoreNode findSystemNetworkNode(CoreDataSession session) {
		int network = connection.getBACnetSystemNetworkNumber();
		return CoreNetwork.getNetworkNodeFromNumber(session, (short) 202, network);
	}




    private class BindingRetriever extends TreeWalker {
        int systemNetwork = 0;
        private boolean enable_nat = false;
        private boolean needNetworkBindings = true;
        private CoreNetwork systemNetworkNode = null;
        
        public BindingRetriever(CoreDataSession session, boolean needNetworkBindings) {
            this.needNetworkBindings = needNetworkBindings;
            systemNetwork = connection.getBACnetSystemNetworkNumber();
            if (needNetworkBindings) {
                systemNetworkNode = (CoreNetwork)findSystemNetworkNode(session);
            }
            enable_nat = isNatEnabled();
        }

        public void process(CoreNode node) {
            try {
                if (node.getNodeType() == 202) {
                    int network = ((CoreNetwork) node).getNetworkNumber();
                    if (needNetworkBindings) {
                        // getMyRouter reads systemNetworkNode, which the constructor sets only
                        // when needNetworkBindings is true; this call is guarded by the same flag.
                        CoreNode myRouter = getMyRouter(node, systemNetworkNode);
                        if (myRouter != null) {
                            try {
                                // The router's own MAC, NAT-translated when enabled, becomes the
                                // next hop for every device on this network.
                                byte[] systemMac = getMacAddress(myRouter, enable_nat);
                                networkBindings.put(network, new BACnetRouterAddress(network, systemMac, 0, 0));
                            } catch (CJException e) {
                            	if(trace.detail)
                            		trace.info("Router: " + myRouter.getPath() + ", does not have usable mac-address. ");
                            }
                        }
                    }
                    // Only devices (category 4352) below a network are walked; routers among them
                    // lead back down to their own networks, so the walk alternates network,
                    // device, network.
                    walkChildrenList(node.getChildrenByCategory(4352));
                }
                else if (node.isInCategory(4352)) {
                    try {
                        // A device without a usable address is traced and skipped so the rest of
                        // the walk still completes.
                        bindDeviceHelper(node, enable_nat);
                    } catch (CJException e) {
                    	if(trace.detail)
                    		trace.info("Device: " + node.getPath() + ", does not have usable mac-address for a binding. ");
                    }
                    if (isBACnetRouter(node)) {
                         walkChildrenList(node.getChildrenByType((short) 202));
                    }
                }
            } catch(CJException e) {
            	if(trace.general)
            		trace.error("Exception getting binding for " + node, e);
                return;
            }
        }
    }

    private class RnetBindingRetriever extends TreeWalker {

        /**
         * Every network reached through Rnet is bound to this single one-byte MAC, since there is
         * no per-router address to look up.
         */
        private final byte[] systemMac = new byte[]{0};
        private boolean enable_nat = false;

        public RnetBindingRetriever(CoreDataSession session) {
            enable_nat = false;
        }

        public void process(CoreNode node) {
            try {
                if (node.getNodeType() == 202) {
                    int network = node.getIntAttribute(CoreNode.NETWORK_NUMBER, -1);
                    // networkBindings is the only non-final binding map, so it is re-created here
                    // if null rather than assumed to exist.
                    if (networkBindings == null) {
                        networkBindings = new HashMap<>();
                    }
                    // The network number defaults to -1 when the attribute is missing, so such a
                    // network is bound under key -1.
                    networkBindings.put(network, new BACnetRouterAddress(network, systemMac, 0, 0));
                    walkChildrenList(node.getChildrenByCategory(4352));
                }
                else if (node.isInCategory(4352)) {
                    bindDeviceHelper(node, enable_nat);
                    if (isBACnetRouter(node)) {
                         walkChildrenList(node.getChildrenByType((short) 202));
                    }
                }
            } catch(CJException e) {
            	if(trace.general)
            		trace.error("Exception getting binding for " + node, e);
                return;
            }
        }
    }

	/**
	 * Finds the router on the system's BACnet Network that leads to the given network node.
	 * Falls back to the parent of the system network node if that is a BACnet router.
	 * 
	 * @param node testing network node
	 * @param systemNetworkNode the network node representing the System Network.
	 * @return the router node on the system net or null if none was found.
	 * @throws CJException
	 */
	private CoreNode getMyRouter(CoreNode node, CoreNetwork systemNetworkNode) throws CJException {
		if (systemNetworkNode == null) {
			return null;
		}
		int systemNetwork = systemNetworkNode.getNetworkNumber();
		// The climb starts at the network's parent, which is the device that routes to that
		// network.
		CoreNode myRouter = getMyRouterHelper(node.getParent(), systemNetwork);
        if (myRouter != null) {
			return myRouter;
        }
        // When no ancestor was found, the node that owns the system network is used, but only if
        // it is itself a BACnet router.
        myRouter = systemNetworkNode.getParent(); 
        if (isBACnetRouter(myRouter)) {
            return myRouter;
        }
		return null;
	}
	
	/**
	 * Recursively walk up the node tree until it finds a node whose parent
	 * is the system's BACnet Network.
	 * 
	 * @param node testing node (normally a BACnet Device, however can test a Router device.
	 * @param systemNetwork the number of the System Network.
	 * @return the node on the system net or null as we reached the top of the tree.
	 * @throws CJException
	 */
	private CoreNode getMyRouterHelper(CoreNode node, int systemNetwork) throws CJException {
		// Node type 105 ends the climb; reaching it means no ancestor sits directly on the system
		// network.
		if (node.getNodeType() == 105) {
			return null;
		}
		// The first ancestor whose parent is the system network is the router on that network
		// leading toward the tested node.
		if (node.getParent().getNodeType() == 202) {
			CoreNetwork networkNode=(CoreNetwork)node.getParent();
			if (networkNode.getNetworkNumber() == systemNetwork) {
				return node;
			}
		}
		return getMyRouterHelper(node.getParent(), systemNetwork);
	}
	

	private static BACnetClientRequestProcessor getProcessor(Connection conn) {
		return (BACnetClientRequestProcessor) conn.getClientService().getRequestProcessor();
	}
    
	/**
	 * Will perform the binding; when needed.
	 * 
	 * @return true if a binding was made to an existing device...
	 * @throws CJException Exception if a device can NOT be bound...
	 */
	public static boolean addBindingIfNecessary(Connection connection, CoreHWDevice device) throws CJException {
		return addBindingIfNecessary(connection, device, false);
	}

	/**
	 * Will perform the binding; when needed.
	 * For cases where we should trust the given connection for the expected address,
	 * the device is bound to the service port router address.
	 * 
	 * @param connection
	 * @param device
	 * @return true if a binding was made to an existing device...
	 * @throws CJException Exception if a device can NOT be bound...
	 */
	public static boolean addBindingIfNecessary(Connection connection, CoreHWDevice device, boolean trustConnectionDevice) throws CJException {
		boolean servicePortInUse = (connection instanceof BACnetIPServicePortConnection);
		String devid = device.getDeviceId();
		BACnetAddressBinding addrb = null;
		try {
			// A failed lookup is treated the same as no binding, so the device gets bound.
			addrb = getExistingAddressBinding(connection, devid);
		} catch(Exception e) {/*Catch a binding exception*/ }

		if (trustConnectionDevice && servicePortInUse) {
			//bind this device to the service port router address
			StaticBindingUtility staticBindingUtility = new StaticBindingUtility(connection);
			byte[] mac = CJCommUtility.parseMacAddressString(SERVICE_PORT_CONNECTION_ROUTER, MediaType.BACNET_IP, SERVICE_PORT_DEFAULT_PORT);
			BACnetAddress addr = new BACnetAddress(0, mac);
			staticBindingUtility.deviceBindings.put(device.getDeviceId(), addr);
			AddressBindingTable addressBindingTable = getProcessor(connection).getAddressBindingTable();
			staticBindingUtility.commitBindings(addressBindingTable, false);
			return true;
		}
		else if (addrb == null) {
			StaticBindingUtility.bindDevice(device);
			return true;
		}
		//a binding already exists
		return false;
	}
	




	public static void resetBindingValidState(Connection connection, int deviceId) {
		AddressBindingTable addressBindingTable = getProcessor(connection).getAddressBindingTable();
		// Only a binding found for this device is marked not valid; a missing binding is ignored.
		BACnetAddressBinding bab = addressBindingTable.getAddressBinding(deviceId, 0);
		if(bab != null) 
			bab.setDataValid(BACnetAddressBinding.ValidState.NOT_VALID);
	}
	
	public static void resetBindingValidState(CoreHWDevice device) throws CJException {
		try {
			Connection connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
			resetBindingValidState(connection, BACnet.stringToInt(device.getDeviceId(false)));
		}
		catch(CJException e) {
			e.addInfo("Can not reset device binding in list for device " + device);
			throw e;
		}
	}

	public static void removeBindingIfNecessary(CoreHWDevice device) throws CJException {
		// With NAT on, removeBinding(CoreNode) would return at once anyway; the check here skips
		// the device lookup.
		if (!isNatEnabled()) {
			removeBinding(device);
		}
	}

	/**
	 * Will convert the macAddressBytes to a string form according to the MediaType.
	 * If unsuccessful at the first step, it will then try again with an unknown media type,
	 * and if that fails too, return a question mark: "?"
	 * 
	 * @param macAddressBytes
	 * @param expectedMediaType
	 * @param defaultPort
	 * @return string representing parsed information.
	 */
	public static String createMacAddressStringOrUnknown(byte[] macAddressBytes, MediaType expectedMediaType, int defaultPort) {
		try {
			return CJCommUtility.createMacAddressString(macAddressBytes, expectedMediaType, defaultPort);
		} catch (CJException ignored) {
			//try with unknown media type
			try {
				// The second try uses the unknown media type with port 0, and "?" is returned if
				// that fails too.
				return CJCommUtility.createMacAddressString(macAddressBytes, MediaType.UNKNOWN, 0);
			} catch (CJException ignored2) {
				return "?";
			}
		}
	}
}
