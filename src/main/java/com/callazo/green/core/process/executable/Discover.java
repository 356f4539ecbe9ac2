/*
 * Runs the BACnet discovery command, which finds networks, devices and objects over a BACnet
 * connection and mirrors them as nodes under /trees/network/discovered. commandMain picks a
 * subcommand from args[1], finds a connection and the local BACnetDevice, and opens a second
 * session (noFDSSession) in which the discovery nodes are created and committed. Each wider scan
 * runs the narrower ones first: objects runs devices, and devices runs networks. Devices are found
 * by sending Who-Is requests, pausing, and then reading the local device's address binding table.
 * Objects are found by reading a device's object list, fetching every object name by
 * ReadPropertyMultiple in chunks or by ReadProperty one at a time, and cloning modeled prototypes
 * under the device's driver node.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetAnyType;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer.PropertyData;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.CJTimer;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.bacnet.discovery.ObjectDiscovery;
import com.callazo.green.core.comm.RPMUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcessInterruptException;
import com.callazo.green.core.sched.SchedCommContext;
import com.callazo.green.core.utility.DiscoveryExporter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 *  Discovery process for BACnet.
 *
 */
public class Discover extends CoreCommandBase {
    /**
     * Set once in commandMain by findConnection. Every Who-Is, property read and connection path
     * stored on a new network node goes through it.
     */
    private Connection connection;
    /**
     * Opened by the subcommand branch in commandMain and closed at its end. The export branch
     * leaves it null, and the other branches, plus the node-creating helpers they call, add a
     * detail line for each node they add.
     */
    private AuditLog auditLog;
    /**
     * The local BACnet device behind the connection. Its address binding table is read after
     * Who-Is and Who-Is-Router requests, once the pause has given replies time to arrive.
     */
    private BACnetDevice device;
    /**
     * Second session opened from the current node's session with its field data session closed.
     * Discovery nodes are created and committed here, and it is closed in the finally block of
     * commandMain.
     */
    private CoreDataSession noFDSSession;

    public static final CoreProcInfo info;
    static {
        // Process metadata returned by getProcInfo. The usage text lists the subcommands that
        // commandMain dispatches on.
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;    // provide help on this in "general help"
        info.userPriv = 0xfb;
        info.description = "Autodiscovery for BACnet networks.";
        info.usage = "Available options:\r\n"
                   + "discover sites ...............discover all reachable sites (only one for now)\r\n"
                   + "discover networks ............discover all networks at all sites (only one now)\r\n"
                   + "discover devices .............discover devices under all networks\r\n"
                   + "discover devices <network> ...discover devices under the given network number\r\n"
                   + "discover devices here ........discover devices under the current node\r\n"
                   + "discover objects .............discover objects under all devices\r\n"
                   + "discover objects <device> ....discover objects under the given device number\r\n"
                   + "discover objects here ........discover objects under the current node\r\n"
                   + "discover create objects ..... uses object-list under driver and creates object nodes\r\n"
                   + "discover manual <type> <instance> ... creates object node under current device\r\n"
                   + "discover export [filename] ... creates XML from current node of discovered info.\r\n";
    }

    public static final CoreProcInfo getProcInfo() { return info; }

    /**
     * These three PropertyData instances go into propList for the ReadPropertyMultiple in
     * uploadAndSaveDriverInfo, and the same instances are then used as keys to pick values out of
     * the result map.
     */
    private static final PropertyData protocol_version = new PropertyData(BACnet.PROPID_PROTOCOL_VERSION,-1,-1);
    private static final PropertyData protocol_revision = new PropertyData(BACnet.PROPID_PROTOCOL_REVISION,-1,-1);
    private static final PropertyData max_apdu_length_accepted = new PropertyData(BACnet.PROPID_MAX_APDU_LENGTH_ACCEPTED,-1,-1);
    /**
     * Filled once in the static block below. It holds protocol version, protocol revision and max
     * APDU length, in that order.
     */
    private static List<PropertyData> propList = new ArrayList<PropertyData>(3);

    static
    {
        propList.add(protocol_version);
        propList.add(protocol_revision);
        propList.add(max_apdu_length_accepted);
    }



    /**
     * Returns 0 on success, 1 when no connection can be found, -1 when the database session fails,
     * and 2 or the usage error code for bad arguments or failed steps. Auditing on the current
     * session is switched off before any node work, and the audit log of the chosen branch is
     * closed on normal completion.
     */
    public int commandMain() {
        // validates correct number of arguments
        if (args.length < 2)
            return usageError();

        openDataSession();
        getCurrentNode().getSession().setAuditEnabled(false);

        try {
            // The connection must be found before getDevice, because getDevice reads the protocol
            // device through that connection.
            findConnection(getCurrentNode());
            device = getDevice();
        } catch (CJException e) {
            stderr.println("BACnet IP Connection is not available. "+ e.getMessage());
            return 1;    
        }
        int retCode = 0;

        try {
            // Opening this session can throw CoreDatabaseException, which the outer catch turns
            // into return code -1. The finally block closes it only if it was opened.
            noFDSSession = CoreDataSession.open(getCurrentNode().getSession());
            noFDSSession.closeFieldDataSession();

            if (args[1].equals("sites")) {
                // discover sites
                auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Discovering Sites");
                retCode = doSites();
            } else if (args[1].equals("networks")) {
                // discover networks
                auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Discovering Networks");
                retCode = doNetworks();
            } else if (args[1].equals("devices")) {
                // discover devices
                auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Discovering Devices");
                retCode = doDevices();
            } else if (args[1].equals("objects")) {
                // discover objects
                auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Discovering Objects");
                retCode = doObjects();
            } else if (args[1].equals("create")){
                // go right to object creation given the model under a device. 
                auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Creating objects");
                retCode = doCreateObjects(getCurrentNode());
            } else if (args[1].equals("manual")) {
                String devid;
                // The result is discarded. The type and instance then come from the next two
                // integer arguments, and both default to 0.
                nextStringArg("");
                // Category 4352 is required here. Otherwise the command prints an error and
                // returns 0 without touching the database.
                if (!getCurrentNode().isInCategory(4352)) {
                    stderr.println("You must be on the device node before executing this command.");
                    return 0;
                } 
                int type = nextIntArg(0);
                int instance = nextIntArg(0);
                auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Creating discovered object manually.");
                try {
                    // The device id is built in the "type:instance" text form used for property
                    // reads, with type 8 and the node's instance number. For instance 1200 the id
                    // is "8:1200".
                    devid = "8:"+getCurrentNode().getIntAttribute(CoreNodeConstants.INSTANCE_NUMBER);
                    String displayName = RPUtility.readPropertyAsString(connection, devid, type+":"+instance, BACnet.PROPID_OBJECT_NAME,-1);
                    // create object
                    findOrMakeObjectNode(getCurrentNode(),type,instance,displayName);
                    // The object node is created in noFDSSession, so it only persists after this
                    // commit. A failed name read or node creation skips the commit and prints the
                    // error instead.
                    noFDSSession.commit();
                } catch (CJException e) {
                    stderr.println("Could not create object node. ");
                }

            } else if (args[1].equals("export")) {
                // The export does not open an audit log, and its own return value is replaced by
                // 0.
                doExportAll();
                retCode = 0;
            } else {
                retCode = usageError();
            }

            if (auditLog != null)
                auditLog.close();
        } catch (CoreDatabaseException ex) {
            stdout.println("Can't obtain a database session to create nodes in. "+ex.getMessage());
            retCode = -1;
        } finally {
            if (noFDSSession != null)
                noFDSSession.close();
        }
        return retCode;
    }

    /**
     * Uses the connection point of the given node if ConnectionManager resolves it. Any exception,
     * not only ConnectionException, falls back to DiscoveryUtility.findConnectedConnection, whose
     * own ConnectionException reaches commandMain.
     */
    private void findConnection(CoreNode location) throws ConnectionException {
        try {
            connection = ConnectionManager.getConnection(location.findMyConnectionPoint());
        } catch (Exception e) {
            connection = DiscoveryUtility.findConnectedConnection();
        }
    }

    private int doSites() {
        return discoverSites();
    }
    
    private int doNetworks() {
        return discoverNetworks();
    }
    
    /**
     * Handles three forms of "discover devices": "here" scans the network number of the parent
     * process's current node, a number argument scans that network, and no argument scans every
     * known network. Return code 2 means the argument or node was rejected.
     */
    private int doDevices() {
        if (args.length > 2 && args[2].equals("here")) {
            try {
            	CoreNode currentNode = getParent().getCurrentNode();
            	// The current node must be in category 32768 and carry a LAST_SCAN attribute. Both
            	// failures throw an empty CJException only to reach the shared error message
            	// below.
            	if (currentNode.isInCategory(32768)) {
                	if (currentNode.getAttribute(CoreNode.LAST_SCAN) == null) {
                    throw new CJException("");  // some old network node
               		} else {
                    return discoverDevices(currentNode.getIntAttribute(CoreNode.NETWORK_NUMBER));
                	}
            	} else {
                	throw new CJException(""); // node not in category
            	}
            } catch (CJException e) {    // node was not a discovered thing.
                stderr.println("discover: \"here\" is not a discovered network");
                return 2;
            }
        } else if (args.length > 2) {
            try {
                // A non-numeric argument such as "abc" raises NumberFormatException, which is
                // reported with return code 2.
                return discoverDevices(Integer.parseInt(args[2]));
            } catch (NumberFormatException e) {
                stderr.println("discover error: "+e.getMessage());
                return 2;
            }
        } else {
            return discoverDevices();
        }

    }

    /**
     * Works like doDevices, but for objects. "here" requires the parent's current node to be in
     * category 4096 and to have LAST_SCAN, and it then scans objects of that node's
     * INSTANCE_NUMBER.
     */
    private int doObjects() {
        if (args.length > 2 && args[2].equals("here"))
        {
            // find out if the current node is a device, then find it's instance, and discover under that
            try {
                CoreNode currentNode = getParent().getCurrentNode();
                if (!currentNode.isInCategory(4096)) {
                    throw new CJException("\"here\" node " + currentNode.getPath() + " is not a hardware device");
                }
                if (currentNode.getAttribute(CoreNode.LAST_SCAN) == null) {
                    throw new CJException("\"here\" node " + currentNode.getPath() + " is not a discovered device");  // not a discovered device
                }
                // getIntAttribute can fail with a CJException, and that failure is reported
                // through the catch below just like the category checks.
                return discoverObjects(currentNode.getIntAttribute(CoreNode.INSTANCE_NUMBER));
            } catch (CoreDatabaseException e) {
                stderr.println("discover: use of \"here\" implies that this process is running directly under a process that has a current database session - this is apparently not the case: "+e);
            } catch (CJException e) {
                stderr.println("discover: "+e.getMessage());
            }
            return 2;
        } else if (args.length > 2) {
            try {
                return discoverObjects(Integer.parseInt(args[2]));
            } catch (NumberFormatException e) {
                stderr.println("discover: the number \"args[2]\" given for the device number is not a valid number format");
                return 2;
            }
        } else {
            return discoverObjects();
        }
    }

    /**
     * Creates the discovered site node if it is missing, which also creates network 0, and
     * commits. Any failure returns 2.
     */
    private int discoverSites() {
        try {
            findOrMakeSiteNode();
            stdout.println("Committing changes to database...");
            noFDSSession.commit();
            stdout.println("Done.");
            return 0;
        } catch (CJException e) {
            stderr.println("discover: error creating site node: "+e.getMessage());
            return 2;
        }
    }


    private BACnetDevice getDevice() {
        // The cast assumes the connection's request processor is a BACnetClientRequestProcessor. A
        // ClassCastException here is not a CJException, so commandMain's catch does not handle it.
        return ((BACnetClientRequestProcessor)connection.getClientService().getRequestProcessor()).getProtocol().getDevice();
    }

    /**
     * Broadcasts Who-Is-Router, waits 2000 ms, and then makes a network node for every network
     * number in the binding table, plus network 0. The known-network counts before and after the
     * scan are printed and written to the audit log.
     */
    private int discoverNetworks() {
        try {
            CoreNode site = findOrMakeSiteNode();
            List startingList = site.getChildrenByCategory(32768);
            stdout.println("Started with "+startingList.size()+" known networks.");
            auditLog.addDetail("Started with "+startingList.size()+" known networks.");
            ((BACnetClientRequestProcessor)connection.getClientService().getRequestProcessor())
                    .getClientHelper().sendWhoIsRouter(-1); // bcast
            stdout.println("Searching...");
            // Replies are collected asynchronously into the device's binding table, so the table
            // must only be read after this pause.
            pause(2000);
            List networkBindings = device.getAddressBindingTable().getNetworkBindings();
            // The bindings are sorted by network number, so new nodes are created in ascending
            // order, for example 2, 5, 17.
            Collections.sort(networkBindings, new NetworkBindingsComparator());
            Iterator iter = networkBindings.iterator();
            while (iter.hasNext())
            {
                findOrMakeNetworkNode(((BACnetAddress)iter.next()).getNetwork());
            }
            // Called after the loop because network 0 has no router binding. If the node already
            // exists, this only looks it up.
            findOrMakeNetworkNode(0);   // local network is always there
            List endingList = site.getChildrenByCategory(32768);
            stdout.println("Ended with "+endingList.size()+" known networks.");
            auditLog.addDetail("Ended with "+endingList.size()+" known networks.");
            return 0;
        } catch (CJException e) {
            stderr.println("discover: error creating network node(s): "+e.getMessage());
            return 2;
        }

    }



    /**
     * Runs discoverNetworks first and ignores its return code, then scans every network node under
     * the site. checkAbort before each network lets a user interrupt end the scan with code 2.
     */
    private int discoverDevices() {
        discoverNetworks();
        try {
            CoreNode site = findOrMakeSiteNode();
            Iterator iter = site.getChildrenByCategory(32768).iterator();
            while (iter.hasNext())
            {
                checkAbort();
                // The per-network return code is ignored, so a failure on one network does not
                // stop the others.
                discoverDevices(((CoreNode)iter.next()).getIntAttribute(CoreNode.NETWORK_NUMBER));
            }
            return 0;
        } catch (CoreProcessInterruptException e)
        {
            stderr.println("discovery interrupted by user.");
            return 2;
        } catch (CJException e) {
            stderr.println("discover error: "+e.getMessage());
            return 2;
        }
    }

    /**
     * Sends a Who-Is to one network, waits, and then creates or updates a device node for each
     * binding whose address is on that network. Errors on a single device are printed and the loop
     * goes on. Only failures outside the loop return 2.
     */
    private int discoverDevices(int network) {
        try {
            CoreNode networkNode = findOrMakeNetworkNode(network);
            List startingList = networkNode.getChildrenByCategory(4352);
            stdout.println("Started with "+startingList.size()+" known devices on network "+network+".");
            auditLog.addDetail("Started with "+startingList.size()+" known devices on network "+network+".");
            // send Who-Is
            sendWhoIs(network, -1, -1);
            // wait
            stdout.println("Searching...");
            // The wait comes from the bacnet.discover.timeout property in seconds, defaulting to
            // 3. pause receives 3000 ms in that case.
            int discover_timeout = CJProduct.getIntProperty("bacnet.discover.timeout", 3);      // seconds
            pause(discover_timeout*1000);
            List addressBindings = device.getAddressBindingTable().getAddressBindings();
            // Bindings are sorted by device object id, so devices are processed in ascending order
            // of their ids.
            Collections.sort(addressBindings, new AddressBindingComparator());
            Iterator iter = addressBindings.iterator();
            while (iter.hasNext())
            {
                try {
                    BACnetAddressBinding binding = (BACnetAddressBinding)iter.next();
                    BACnetAddress address = binding.getAddress();
                    // The binding table covers every network, so bindings from other networks are
                    // skipped here. For network 5, a device on network 0 is ignored.
                    if (address.getNetwork() != network)
                        continue;
                    int instance = BACnet.getObjidInstance(binding.getDevid());
                    // skip unknown or wildcard device instances.
                    if (instance == -1 || instance == 4194303)
                        continue;
                    // Besides creating the node, this commits both sessions and refreshes the
                    // device's name and supported services over the network. That is why each
                    // device takes a round trip.
                    CoreNode deviceNode = findOrMakeDeviceNode(network, instance, address.getMacAddress());
                    stdout.println("Found "+ deviceNode.getAttribute(CoreNode.DISPLAY_NAME));
                    auditLog.addDetail("Found "+ deviceNode.getAttribute(CoreNode.DISPLAY_NAME));
                } catch (CJException e) { // catch so that we continue with the next device if this device fails.
                    stderr.println("discover: error creating device node(s): "+e.getMessage());
                }
            }
            List endingList = networkNode.getChildrenByCategory(4352);
            stdout.println("Ended with "+endingList.size()+" known devices on network "+network+".");
            auditLog.addDetail("Ended with "+endingList.size()+" known devices on network "+network+".");
            return 0;
        } catch (CJException e) {
            stderr.println("discover: error creating device node(s): "+e.getMessage());
            return 2;
        }
    }

    /**
     * Runs discoverDevices first, then walks every device node under every network node and calls
     * discoverObjects for its instance number. The per-device return codes are ignored, and a user
     * interrupt or CJException ends the walk with code 2.
     */
    private int discoverObjects() {
        try {
            discoverDevices();
            CoreNode site = findOrMakeSiteNode();
            Iterator networks = site.getChildrenByCategory(32768).iterator();
            while (networks.hasNext())
            {
                checkAbort();
                CoreNode networkNode = (CoreNode)networks.next();
                Iterator devices = networkNode.getChildrenByCategory(4352).iterator();
                while (devices.hasNext())
                {
                    checkAbort();
                    CoreNode deviceNode = (CoreNode)devices.next();
                    int instance = deviceNode.getIntAttribute(CoreNodeConstants.INSTANCE_NUMBER);
                    stdout.println("trying device "+instance);
                    discoverObjects(instance);
                }
            }
            return 0;
        } catch (CoreProcessInterruptException e)
        {
            stderr.println("discovery interrupted by user.");
            return 2;
        } catch (CJException e)
        {
            stderr.println("discover: error discovering objects: "+e.getMessage());
            return 2;
        }
    }

    /**
     * Looks the device up in the local binding table. If it is not there, a single-device Who-Is
     * is sent and the lookup is repeated before giving up with code 2. The network number from the
     * binding then locates the existing device node, and doCreateObjects fills it.
     */
    private int discoverObjects(int device) {
        try {
            stdout.println("Binding to device "+device+"...");
            // The second argument (0 here, 3 in the retry) is passed straight to
            // getAddressBinding.
            BACnetAddressBinding binding = this.device.getAddressBindingTable().getAddressBinding(BACnet.makeObjid(BACnet.OBJTYPE_DEVICE,device), 0);
            if (binding == null) {
                // send a whois with the search range = device we're looking for
                sendWhoIs(65535, device, device);   // 65535 = special BACnet code for global.

                // check again...
                binding = this.device.getAddressBindingTable().getAddressBinding(BACnet.makeObjid(BACnet.OBJTYPE_DEVICE,device), 3);
                if (binding == null) {
                    stderr.println("Error - unable to bind to the device "+device);
                    auditLog.addDetail("Error - unable to bind to the device "+device);
                    return 2;
                }
            }

            int network = binding.getAddress().getNetwork();
            // The path is absolute, built from the binding's network and the instance, for example
            // /trees/network/discovered/network5/device1200. If no such node exists, the lookup
            // fails and the catch reports the error.
            CoreNode deviceNode = getNode(getCurrentNode(), "/trees/network/discovered/network"+network+"/device"+device);
            return doCreateObjects(deviceNode);

        } catch (CJException e) {
            stderr.println("discover error: "+e.getMessage());
            return 2;
        }
    }





    // Simple container for objid with string name
    private class ObjectAndName {
        /**
         * Holds an object id as an int together with its name. toString shows the id through
         * BACnet.intToDisplayString.
         */
        private int objid;
        private String name;

        public ObjectAndName(int objid, String name) {
            this.objid = objid;
            this.name = name;
        }

        public int getObjid() {
            return objid;
        }

        public String getName() {
            return name;
        }

        public String toString() {
            return BACnet.intToDisplayString(objid)+" - "+name;
        }
    }

    /**
     * Builds a fresh one-element request list asking only for OBJECT_NAME with index -1.
     * readObjectNamesByReadPropertyMultiple relies on it, because it reads just the first property
     * of each reply.
     */
    private List<BACnetMultiplePropertyContainer.PropertyData> generatePropertiesList() {
        List<BACnetMultiplePropertyContainer.PropertyData> proplist = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>();
        proplist.add(new BACnetMultiplePropertyContainer.PropertyData(BACnet.PROPID_OBJECT_NAME,-1,-1));
        return proplist;
    }
    
    /**
     * Shared progress record for name reading. lastscan is the index in the object list of the
     * next object to read, and remaining counts the objects not yet read. Because the
     * ReadPropertyMultiple path updates it only after a whole chunk succeeds, a fallback to
     * ReadProperty resumes at the first unfinished chunk.
     */
    private class ResultInfoContainer 
    {
        int lastscan; 
        int remaining; 
        List<ObjectAndName> objNameList;
        
        public ResultInfoContainer(int start, int size, List<ObjectAndName> objList)
        {
            lastscan = start;
            remaining = size;
            objNameList = objList;
        }
           
        public int getLastScan() { return lastscan; }
        public int getRemaining() { return remaining; }
        public List<ObjectAndName> getObjectNameList() { return objNameList; } 
        
        public void update(int start, int size) 
        {
            lastscan = start;
            remaining = size;
        }
        
    }
    
    /**
     * Reads OBJECT_NAME one object at a time, starting at results' lastscan, and appends every
     * object to the shared name list. A failed read gives the name "???" instead of stopping the
     * loop. The progress fields are not updated here.
     */
    private void readObjectNamesByReadProperty(Connection conn, String devid, List<Integer> objlist,ResultInfoContainer results) {
        
        for (int i = results.getLastScan(); i < objlist.size(); i++) {
            int oid = objlist.get(i);
            int type = BACnet.getObjidType(oid);
            int instance = BACnet.getObjidInstance(oid);

            String displayName="";
            try {
                displayName = RPUtility.readPropertyAsString(conn, devid, type+":"+instance, BACnet.PROPID_OBJECT_NAME, -1);
            } catch (CJException e) {
                displayName = "???";
            }
            results.getObjectNameList().add(new ObjectAndName(oid, displayName));
        }
    }
    
    /**
     * Reads names in chunks of chunk_size objects, one ReadPropertyMultiple request per chunk, and
     * appends one entry per object in each reply. For 250 objects and a chunk of 100, the requests
     * cover indexes 0-99, 100-199 and 200-249, because the last chunk shrinks to the 50 that
     * remain. Failures propagate to getObjectNames.
     */
    private void readObjectNamesByReadPropertyMultiple(Connection conn, String devid, List<Integer> objlist, int chunk_size, ResultInfoContainer results) throws CJException
    {
        int remaining = results.getRemaining();
        int lastscan = results.getLastScan();
        
        List<PropertyData> properties = generatePropertiesList();
        List<BACnetMultiplePropertyContainer> rpmdata = new ArrayList<BACnetMultiplePropertyContainer>();

        // Shrinking the chunk to what remains keeps i+lastscan inside the list. For example, with
        // 30 objects and a chunk of 100, the single request covers 30.
        chunk_size = Math.min(chunk_size,remaining);
        while (results.getRemaining() > 0)
        {
            rpmdata.clear();
            for(int i=0; i<chunk_size; i++)
            {
                String objstring = BACnet.intToString(objlist.get(i+lastscan));
                BACnetMultiplePropertyContainer bopc = new BACnetMultiplePropertyContainer(devid, objstring, properties);
                rpmdata.add(bopc);
            }

            // Only after this call returns does the chunk count as done. If it throws, lastscan
            // and remaining still point at the start of this chunk.
            Map<Integer, Map<PropertyData, Object>> objMap = RPMUtility.readPropertyMulti(conn, rpmdata, true, false);
            String displayName = "";
            for (Integer objid : objMap.keySet())
            {
                Map<PropertyData, Object> props = objMap.get(objid);
                Set<PropertyData> keys = props.keySet();
                // Only the first property of each object's reply is used, because the request
                // asked for OBJECT_NAME alone.
                PropertyData item = keys.iterator().next();
                Object o = props.get(item);
                if (o instanceof BACnetException)
                    displayName = "???";
                else if (o instanceof String)
                {
                    displayName = o.toString();
                }
                results.getObjectNameList().add(new ObjectAndName(objid, displayName));
            }

            lastscan = lastscan + chunk_size;
            remaining = remaining - chunk_size;
            chunk_size = Math.min(chunk_size,remaining);
            // Progress is published after every chunk, and the while condition reads it back, so
            // the loop ends when remaining reaches 0.
            results.update(lastscan, remaining);
        }
    
    }
    
    /**
     * Reads the object's PROPERTY_LIST array and returns its property ids, sorted, as both key and
     * value. Any CJException, such as from an object that lacks the property, gives an empty map.
     * An empty map makes updateNodeWithProperties do nothing.
     */
    private Map<Integer,Integer> getPropertyLists(Connection conn, String devid, int oid)
    {
        Map<Integer,Integer> plist = new TreeMap<Integer,Integer>();
        
        try
        {
            ASNBuffer buf = RPUtility.readArrayProperty(new SchedCommContext(conn), devid, BACnet.intToString(oid), BACnet.PROPID_PROPERTY_LIST);
            // Decoding stops either at the end of the buffer or when isClose(3) reports the
            // closing tag, so bytes after the array are not read as property ids.
            while(buf.hasMore() && !buf.isClose(3))
            {
               int propid = buf.decodeEnumerated(-1);        
               plist.put(propid,propid);     
            }
            return plist;
        }
        catch (CJException e)
        {
            // object doesn't support propertylist
            // silently fail.
        }

        return plist;
    }
        
    /**
     * Chooses how to read object names and always returns the shared list, which may be partial.
     * If the device gives no response, the list holds only the chunks finished before it went
     * silent.
     */
    private List<ObjectAndName> getObjectNames(Connection conn, boolean use_rpm, String devid, List<Integer> objlist)
    {
        List<ObjectAndName> objNameList = new ArrayList<ObjectAndName>();
        ResultInfoContainer results = new ResultInfoContainer(0,objlist.size(),objNameList);
        
        // If the device supports rpm, use RPM (Read Property Multiple) in chunks
        // limited by the property bacnet.max_rpm_request.size ...
        if (use_rpm) 
        {
            // Without the bacnet.max_rpm_request.size property, the limit defaults to the list
            // size, so all names go out in one request.
            int MAX_RPM_CHUNK_ALLOWED = CJProduct.getIntProperty("bacnet.max_rpm_request.size", objlist.size());
            int chunk_size = Math.min(objlist.size(),MAX_RPM_CHUNK_ALLOWED);
            try
            {
                try
                {
                    // A chunk below 2 happens when the list has 0 or 1 objects or the property is
                    // set to 1 or less. In those cases ReadProperty is used even for RPM devices.
                    if (chunk_size < 2)  // not worth using RPM for fewer than two objects per request
                        readObjectNamesByReadProperty(conn, devid, objlist,results);
                    else
                        readObjectNamesByReadPropertyMultiple(conn, devid, objlist, chunk_size,results);
                }
                catch (BACnetRejectException bex)
                {
                    // Only the unrecognized-service reject switches to ReadProperty. Any other
                    // reject reason is thrown again.
                    if (bex.getReason() != BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE.getValue())
                        throw bex;
                    stdout.println("Device does not support RPM.  Using RP to read object names.  Please wait...");
                    readObjectNamesByReadProperty(conn, devid, objlist, results);
                }
                catch (CommNoResponseException cex)
                {
                    stderr.println("No response from device: "+devid+ " Error: "+cex.getMessage());
                }
            }
            catch (CJException ex)
            {
                stderr.println("Other Error just while reading using RPM, continuing using old method. ");
                // ReadProperty resumes from results' lastscan, so names from chunks that already
                // succeeded are not read twice.
                readObjectNamesByReadProperty(conn, devid, objlist, results);
            }


        } 
        else  //... otherwise use RP for each object type
        {
            readObjectNamesByReadProperty(conn, devid, objlist, results);
        }

        return results.getObjectNameList();
    }
 
    /**
     * Reads the read_property_multiple flag stored under the device's
     * driver/device/bacnet_protocol node. Any exception, such as a missing node, yields true, so
     * RPM is tried and the reject fallback in getObjectNames handles devices that refuse it.
     */
    private boolean getProtocolServiceInstanceNodeRPMState(CoreNode deviceNode)
    {
        try
        {
            // pick up user info from instance
            CoreNode protocolNode = deviceNode.evalToNode("driver/device/bacnet_protocol");
            CoreNode enabledServices = protocolNode.getChild("protocol_services_supported");
            boolean rpm_supported = enabledServices.getChild("read_property_multiple").asBoolean().getValue();
            return rpm_supported;
        }
        catch (Exception e)
        {
            // assume RPM is supported if the setting can't be read
            return true;          
        }
    }
  
    /**
     * Reads the device's object list, fetches all names, and then finds or creates a node for each
     * object. Each object's property list can be applied to its node as it goes. Commits happen in
     * batches and once more at the end, and the object cache is reset afterwards. Errors print and
     * return 2. Otherwise it returns 0 even when no objects were found.
     */
    private int doCreateObjects(CoreNode deviceNode) {

        CJTimer timer = new CJTimer();
        try {
            // The device id is built in the "8:<instance>" form also used by commandMain's manual
            // branch and by the driver's object_identifier.
            String devid = "8:"+deviceNode.getIntAttribute(CoreNode.INSTANCE_NUMBER);
            // Check on using RPM to read object list
            stdout.println("Reading Object List (this may take a while)...");
            auditLog.addDetail("Read Object List for device "+devid);
            // read object list
            boolean use_rpm = getProtocolServiceInstanceNodeRPMState(deviceNode);
            // The object list is read with the same RPM choice as the names. ObjectDiscovery
            // decides how that choice affects the read.
            List<Integer> list = ObjectDiscovery.getObjectList(connection, devid, use_rpm);
            // get names for all objects
            List<ObjectAndName> objlist = getObjectNames(connection, use_rpm, devid, list);
           
            if (objlist.isEmpty()) {
                stdout.println("No objects found.");
                auditLog.addDetail("No objects found.");
            } else {

                stdout.println("Processing Object List...");
                // start creating objects

                boolean usePropertyList = CJProduct.getBooleanProperty("bacnet.discover.use_property_list",true);
                // Property lists are read only when bacnet.discover.use_property_list is true (the
                // default) and the device reports protocol revision 14 or higher. A failed
                // revision read returns 0 and so turns them off.
                if (usePropertyList && getDeviceProtocolRevision(devid) < 14) {
                	usePropertyList = false;	//	property-list not supported in protocol-revisions < 14.
                }

                // Defaults to 1000. The check below commits when the running count goes past this
                // value, so with the default the first commit comes on the 1001st object.
                int commitCount = CJProduct.getIntProperty("bacnet.discover.commit.count", 1000);
                int runningCount = 0;

                for (ObjectAndName objname : objlist) {
                    checkAbort();
                    int oid = objname.getObjid();
                    int type = BACnet.getObjidType(oid);
                    int instance = BACnet.getObjidInstance(oid);
                    Map<Integer, Integer> propertyList = new TreeMap<Integer,Integer>();
                    if (usePropertyList) {
                        // The property list is read before the type check, so the device object
                        // also gets one, and it feeds updateNodeWithProperties in both branches.
                        propertyList = getPropertyLists(connection, devid, oid);
                    }
                    // we need to create all but the device object
                    if (type != BACnet.OBJTYPE_DEVICE) {
                        CoreNode node = findOrMakeObjectNode(deviceNode, type, instance, objname.getName());
                        updateNodeWithProperties(devid, node, propertyList);
                        stdout.println("Found "+ node.getAttribute(CoreNode.DISPLAY_NAME));
                        auditLog.addDetail("Found "+ node.getAttribute(CoreNode.DISPLAY_NAME));
                        if (++runningCount > commitCount) {
                            noFDSSession.commit();
                            runningCount = 0;
                        }
                    } else {
                        // The device object itself is stored under the fixed reference name
                        // "device", with "device" as its display name. It adds to runningCount but
                        // never triggers a batch commit.
                        CoreNode node = findOrMakeObjectNode(deviceNode, type, instance, "device");
                        updateNodeWithProperties(devid, node, propertyList);
                        ++runningCount;
                    }
                }
                // The final commit saves whatever the batch commits have not yet covered. The
                // cache reset follows the commit.
                noFDSSession.commit();
                DeviceAndObjectCache.resetCache();
            }

            stdout.println("Done in "+timer.elapsed(TimeUnit.SECONDS)+" seconds.");
        } catch (CJException e) {
            stderr.println("discover error: "+e.getMessage());
            return 2;
        }

        return 0;
    }

    /**
     * Reads PROTOCOL_REVISION from the device object, given as "8:-1", and decodes it as unsigned.
     * Any CJException leaves the result at 0, which doCreateObjects treats as below 14.
     */
    private int getDeviceProtocolRevision(String deviceId) {
        int protocolRevision = 0;
        try {
            ASNBuffer buffer = RPUtility.readProperty(connection, deviceId, "8:-1", BACnet.PROPID_PROTOCOL_REVISION, -1, false);
            protocolRevision = buffer.decodeUnsigned(-1);
        } catch (CJException e){
            //	Returns 0 on error, so property-list is not used.
        }
        return protocolRevision;
    }


    /**
     * Returns /trees/network/discovered from noFDSSession, cloning the site prototype under
     * /trees/network when it does not exist. A new site gets LAST_SCAN 0, the host's default time
     * zone and a network 0 node.
     */
    private CoreNode findOrMakeSiteNode() throws CJException {
        CoreNode root = noFDSSession.getRoot();

        CoreNode site = tryToGetNode(root, "/trees/network/discovered");
        if (site == null) {
            site = makeNode(getNode(root, "/trees/network"), "/defs/core/discoveryclones/site", "discovered", null);
            // set site values
            site.setIntAttribute(CoreNode.LAST_SCAN, 0);
            ((CoreSiteNode)site).setTimeZone(CJTimeZone.getTZId(TimeZone.getDefault().getDisplayName()), false);
            auditLog.addDetail(site.getPath()+" added");
            // This call re-enters findOrMakeSiteNode. The recursion ends because the site node
            // just created is found in the same session on the second lookup.
            findOrMakeNetworkNode(0);
        }
        return site;
    }

    /**
     * Finds or clones a child named "network<N>" under the site. A new node is named "Local
     * Network" for 0 and "Network <N>" otherwise, is pointed at the current connection's path, and
     * is committed right away. For 12, the reference name is "network12" and the display name is
     * "Network 12".
     */
    private CoreNode findOrMakeNetworkNode(int networkNumber) throws CJException {
        CoreNode site = findOrMakeSiteNode();

        if (site.hasChild("network"+networkNumber)) {     // network exists
            CoreNode network = site.evalToNode("network"+networkNumber);
            return network;
        } else {
            CoreNode network = makeNode(site, "/defs/core/discoveryclones/bacnet_network", "network"+networkNumber,
                    (networkNumber==0)?"Local Network":("Network "+networkNumber));
            // The new network's "~connection" child gets the connection path as its target.
            network.getChild("~connection").setAttribute(CoreNode.TARGET, connection.getConnectionPath());
            network.setAttribute(CoreNode.NETWORK_NUMBER, Integer.toString(networkNumber));

            network.setIntAttribute(CoreNode.LAST_SCAN, 0);
            auditLog.addDetail(network.getPath()+" added");
            noFDSSession.commit();
            return network;
        }
    }

    /**
     * Overwrites MEDIA_TYPE only while it still reads as MediaType.UNKNOWN. A set media type
     * stays, and a missing attribute does not match either, so nothing is written.
     */
    private void setMediaTypeIfUnknown(CoreNode network, MediaType mediaType) throws CJDataValueException {
        if (MediaType.UNKNOWN.toString().equals(network.getAttribute(CoreNode.MEDIA_TYPE)))
            network.setAttribute(CoreNode.MEDIA_TYPE, mediaType.toString());
    }

    /**
     * Finds or creates "device<N>" under the network. For a new node it stores the instance
     * number, a MAC address string chosen by MAC length, a scan time, a default display name and
     * the latest driver definition. In both cases it then commits, refreshes the display name and
     * supported services through the current session, and commits again.
     */
    private CoreNode findOrMakeDeviceNode(int networkNumber, int deviceNumber, byte[] macAddress) throws CJException {
        CoreNode network = findOrMakeNetworkNode(networkNumber);
        CoreNode device = null;
        if (network.hasChild("device"+deviceNumber)) {
            device = network.evalToNode("device"+deviceNumber);
        } else {
            device = makeNode(network, "/defs/core/discoveryclones/bacnet_device", "device"+deviceNumber);
            device.setAttribute(CoreNode.INSTANCE_NUMBER, Integer.toString(deviceNumber));

            // build up address if possible, or just put the raw bytes...
            if (macAddress.length == 1) {
                // do mstp address
                setMediaTypeIfUnknown(network, MediaType.MS_TP);
                device.setAttribute(CoreNode.MAC_ADDRESS, CJCommUtility.createMacAddressString(macAddress, MediaType.MS_TP, 47808));
            } else if (macAddress.length == 3) {
                // do IPv6
                setMediaTypeIfUnknown(network, MediaType.BACNET_IPV6);
                device.setAttribute(CoreNode.MAC_ADDRESS, CJCommUtility.createMacAddressString(macAddress, MediaType.BACNET_IPV6, 47808));
            } else if (macAddress.length == 6) {
                // Bytes 4 and 5 are the port in a 6-byte BACnet/IP MAC. 0xBA,0xC0 is 47808, the
                // same number passed as the default port below.
                if (macAddress[4] == (byte)0xba && macAddress[5] == (byte)0xc0) {
                    // standard BACnet/IP port 0xBAC0
                    setMediaTypeIfUnknown(network, MediaType.BACNET_IP);
                    device.setAttribute(CoreNode.MAC_ADDRESS, CJCommUtility.createMacAddressString(macAddress, MediaType.BACNET_IP, 47808));
                } else {    // not the standard BACnet/IP port
                    MediaType useMediaType;
                    // With a non-standard port, a BACnet/SC connection gives BACNET_SC and every
                    // other connection type gives ETHERNET.
                    if (connection.getType() == ConnectionType.BACNET_SC)
                        useMediaType = MediaType.BACNET_SC;
                    else
                        useMediaType = MediaType.ETHERNET;
                    setMediaTypeIfUnknown(network, useMediaType);
                    device.setAttribute(CoreNode.MAC_ADDRESS, CJCommUtility.createMacAddressString(macAddress,
                            useMediaType, 47808));
                }
            } else {
                // write the raw bytes
                device.setAttribute(CoreNode.MAC_ADDRESS, CoreOctetStringNode.byteArrayToString(macAddress));
            }

            Date scantime = new Date();
            // The same millisecond time is written to the device node and, below, to its driver
            // device, so both show one scan time.
            device.setAttribute(CoreNode.LAST_SCAN, Long.toString(scantime.getTime()));
            device.setAttribute(CoreNode.DISPLAY_NAME, "Device "+deviceNumber);

            // get the real driver name from what ships
            String realDriverName = ((CoreHWDevice)device).getLatestDriverDefinition();
            // A null name stops device creation with this exception. discoverDevices prints it and
            // moves on to the next binding.
            if (realDriverName == null) {
                // package problem...
                throw new CJException("Could not locate a driver of name 'drv_autodiscovered_*' to create device with.  Locate one and put it in your drivers directory.  Then try again.");
            }


            // disable auditing while setting the driver definition
            CoreBACnetEquipmentNode driver = (CoreBACnetEquipmentNode)device.getChild("driver");
            // Auditing on the root session is turned off only for the setDefinition call and
            // turned back on right after it.
            CoreDataSession.getRootSession().setAuditEnabled(false);
            driver.setDefinition(realDriverName);
            CoreDataSession.getRootSession().setAuditEnabled(true);
            CoreNode driverdevice = driver.getChild("device");
            // The driver's device object gets the identifier "8:<N>" matching the device instance,
            // the same form doCreateObjects uses for reads.
            driverdevice.evalAndSet("object_identifier.value", "8:" + deviceNumber);

            driverdevice.setAttribute(CoreNode.LAST_SCAN, Long.toString(scantime.getTime()));

            auditLog.addDetail(device.getPath()+" added");
        }

        // Runs for existing devices too, so the mapping below sees the committed node in the
        // current session.
        noFDSSession.commit();

        // update the device node in the original session
        CoreNode originalSessionDevice = getCurrentNode().getSession().getCorrespondingCoreNode(device);
        // Mapping to the current node's session means the display name and services are written
        // there, which is why that session is committed at the end as well.
        updateDeviceNode(originalSessionDevice, deviceNumber);

        // To make sure it is fresh, we have get the services supported info.
        setServicesSupported((CoreBACnetHWDevice)originalSessionDevice);

        noFDSSession.commit();
        getCurrentNode().getSession().commit();

        return device;
    }

    /**
     * Opens a field session (argument 8) for the device, refreshes its driver's
     * protocol_services_supported from the field, and copies each service flag into the stored
     * bacnet_protocol node. It then uploads protocol version, revision and max APDU. No response
     * from the device ends it quietly, and the field session is always closed.
     */
    private void setServicesSupported(CoreBACnetHWDevice device) throws CJException
    {
        CoreDataSession fieldSession = null;
        try {
            fieldSession = CoreDataSession.open(device.getSession().getUserSession(), 8);
            CoreBACnetHWDevice fieldDevice = (CoreBACnetHWDevice)fieldSession.getCorrespondingCoreNode(device);
            CoreNode fieldDriverDevice = fieldDevice.evalToNode("driver/device");
            CoreNode protoServices = fieldDriverDevice.getChild("protocol_services_supported");
            CoreNode protocolNode = device.evalToNode("driver/device/bacnet_protocol");
            CoreNode enabledServices = protocolNode.getChild("protocol_services_supported");

            // upload all services
            protoServices.makeFresh(9, 5000L);

            List<CoreNode> list = protoServices.getSortedChildren();
            for (CoreNode proto : list) {
                // Children are matched by reference name, so the stored services node must have a
                // child for every service the field node lists.
                CoreNode enabled = enabledServices.getChild(proto.getReferenceName());
                boolean value = false;
                // A service with no temp value after the refresh is stored as false, so an
                // unanswered flag never shows as supported.
                if (proto.hasTempValue())
                    value = proto.asBoolean().getValue();
                enabled.asBoolean().setValue(value);
            }

            // The freshly read RPM flag picks how the protocol info below is read, rather than the
            // stored flag that getProtocolServiceInstanceNodeRPMState would return.
            boolean rpm_supported = protoServices.getChild("read_property_multiple").asBoolean().getValue();
            uploadAndSaveDriverInfo(fieldDriverDevice, protocolNode, rpm_supported);
        } catch (CommNoResponseException e)
        {
            // ignore...
            return;
        }
       finally {
            if (fieldSession != null)
                fieldSession.close();
        }

    }

    /**
     * Reads protocol version, revision and max APDU from the field device and saves them as
     * unsigned values under the stored protocol node. With RPM, one ReadPropertyMultiple reads all
     * three. Without it, each is refreshed on its own, and only a failed revision read is ignored.
     */
    private void uploadAndSaveDriverInfo(CoreNode fieldDriverDevice, CoreNode protocolNode, boolean rpm_supported) throws CJException
    {
        if (rpm_supported)
        {
            try
            {
                // connect to field device driver
                Connection conn = ConnectionManager.connectTo(fieldDriverDevice).getConnection();
                String devid = ((CoreObjectNode)fieldDriverDevice).getObjectId();
                // Values arrive as strings. A value of another type, such as an error object, is
                // skipped, so that property keeps its stored value.
                Map<PropertyData, Object> result = RPMUtility.readPropertyMult(conn, devid, devid, propList, true);
                Object value = result.get(protocol_version);
                if (value instanceof String)
                    saveUns(protocolNode, "protocol_version", Integer.valueOf((String)value));
                value = result.get(protocol_revision);
                if (value instanceof String)
                    saveUns(protocolNode, "protocol_revision", Integer.valueOf((String)value));
                value = result.get(max_apdu_length_accepted);
                if (value instanceof String)
                    saveUns(protocolNode, "Max_APDU_Length_Accepted", Integer.valueOf((String)value));
            }
            catch (BACnetRejectException ex)
            {
                // An unrecognized-service reject retries the whole upload without RPM. Any other
                // reject reason is dropped without saving anything.
                if (ex.getReason() == BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE.getValue())
                {
                    uploadAndSaveDriverInfo(fieldDriverDevice, protocolNode, false);
                }
            }
        }
        else
        {
            uploadAndSaveUns(fieldDriverDevice, "protocol_version", protocolNode);
            uploadAndSaveUns(fieldDriverDevice, "Max_APDU_Length_Accepted", protocolNode);
            try
            {
                uploadAndSaveUns(fieldDriverDevice, "protocol_revision", protocolNode);
            } catch (CJException e)
            {
                // protocol revision is optional: ignore if not supported
            }

        }
    }

    /**
     * Refreshes one named child of the field driver device (makeFresh with 9 and 5000L) and saves
     * its unsigned value under the same reference name in the protocol node. The node names must
     * match on both sides.
     */
    private void uploadAndSaveUns(CoreNode fieldDriverDevice, String ref, CoreNode protocolNode) throws CJException
    {
        // read the value from the device
        CoreNode fieldNode = fieldDriverDevice.getChild(ref);
        fieldNode.makeFresh(9, 5000L);
        // save the retrieved value
        saveUns(protocolNode, ref, fieldNode.asUnsigned().getValue());
    }

    private void saveUns(CoreNode protocolNode, String ref, int value) throws CJException
    {
        CoreNode dbNode = protocolNode.getChild(ref);
        dbNode.asUnsigned().setValue(value);
    }


    /**
     * Uses the uploaded object_name as the display name of both the device node and its driver
     * device. When the upload returns the "???" marker, the old display name is kept, or "Device
     * <N>" is used when there is none. For device 42 with no name, both become "Device 42".
     */
    private void updateDeviceNode(CoreNode device, int deviceNumber) throws CJException {

        // get the object name to use as the display name...
        String deviceName = uploadString(device, "driver/device/object_name");
        if (deviceName.equals("???")) {
            // could have been a protocol or transport error.  DONT OVERWRITE the display name.
            String oldDisplayName = device.getDisplayName();
            if (oldDisplayName != null && oldDisplayName.length() > 0)
                deviceName = oldDisplayName;
            else
                deviceName = "Device "+deviceNumber;
        }

        device.evalAndSet(".display-name", deviceName);
        device.evalAndSet("driver/device.display-name", deviceName);
    }

    /**
     * Returns the object node under the device's driver, creating it from the modeled prototype
     * for its type if missing. A new node gets its object identifier, a scan time and an audit
     * entry. An existing node is returned unchanged, so repeated runs keep old names.
     */
    private CoreNode findOrMakeObjectNode(CoreNode originalDeviceNode, int type, int instance, String displayName) throws CJException
    {
        // possibly create a driver object to hold all objnodes
        ensureDriverExists((CoreBACnetHWDevice)originalDeviceNode);
        // ensureDriverExists works on the passed node, but the object is created in noFDSSession,
        // so the device is mapped into that session first.
        CoreNode deviceNode = noFDSSession.getCorrespondingCoreNode(originalDeviceNode);

        CoreNode driverNode;
        // The reference name is the lowercase type name followed by the instance, and the device
        // type always uses "device". If the name would start with a digit, it becomes
        // "T<type>_<instance>", so a type name "600" with instance 3 gives "T600_3" instead of
        // "6003".
        String typeName = BACnet.objectTypeIntToString(type).toLowerCase();
        String referenceName = typeName + instance;
		if( type == BACnet.OBJTYPE_DEVICE ){
			referenceName = "device";
		}
        if( Character.isDigit(referenceName.charAt(0))){
            referenceName = "T"+typeName+"_"+instance;
        }

        driverNode = deviceNode.getChild("driver");
        CoreNode object = null;

        if (driverNode.hasChild(referenceName)) { // object exists
            object = driverNode.evalToNode(referenceName);
        } else {

            // The prototype path embeds the modeled name for the type from makeMbNameFromType, and
            // makeObjectNode also fixes up the definition attributes after cloning.
            object = makeObjectNode(driverNode, "/defs/cbs/modeled/bacnet/"+makeMbNameFromType(type)+"/data/%cb_referencename", referenceName, displayName);

            // set the object_identifier of the new object node
            object.evalAndSet("object_identifier.value", BACnet.intToString(BACnet.makeObjid(type,instance)));


            Date scantime = new Date();
            object.setAttribute(CoreNode.LAST_SCAN, Long.toString(scantime.getTime()));
            auditLog.addDetail(object.getPath()+" added");
        }

        return object;
    }

    /**
     * Builds a missing "driver" node for a device. The prototype driver is cloned in a temporary
     * session opened with 5 and given the latest driver definition. Its device object then gets
     * the "8:<N>" identifier and the device's LAST_SCAN, and services are refreshed.
     * try-with-resources closes the temporary session.
     */
    private void ensureDriverExists(CoreBACnetHWDevice originalDeviceNode) throws CJException
    {
        if ((!originalDeviceNode.hasChild("driver")))
        {
            String deviceNumber = originalDeviceNode.getAttribute(CoreNode.INSTANCE_NUMBER);
            // do the clone in a separate session.
            try (CoreDataSession temp = CoreDataSession.open(5)) {
                CoreNode tempDevice = temp.getCorrespondingCoreNode(originalDeviceNode);
                CoreNode prototype = tempDevice.evalToNode("/defs/core/discoveryclones/bacnet_device/driver");
                CoreEquipmentNode tempDriver = (CoreEquipmentNode) prototype.clone(tempDevice, "driver");
                String realDriverName = ((CoreHWDevice) tempDevice).getLatestDriverDefinition();
                tempDriver.setDefinition(realDriverName);
                // The first commit makes the cloned driver and its definition visible before
                // setServicesSupported reads "driver/device" through the original node. The second
                // commit saves the identifier and scan time.
                temp.commit();

                CoreNode driverdevice = tempDriver.getChild("device");
                driverdevice.evalAndSet("object_identifier.value", "8:" + deviceNumber);
                driverdevice.setAttribute(CoreNode.LAST_SCAN, originalDeviceNode.getAttribute(CoreNode.LAST_SCAN));

                setServicesSupported(originalDeviceNode);
                temp.commit();
            }
        }
     }

    /**
     * Walks an object's node tree against a copy of the device-reported property list. Every
     * bprop-accessed node whose property is in the list removes it from the copy, and
     * getRemainingProperties then holds only the properties that have no node yet. The passed map
     * is never changed.
     */
    private static class myTreeWalker extends TreeWalker 
    {    
        Map<Integer,Integer> copyOf = new TreeMap<Integer,Integer>();
        
        public myTreeWalker(Map<Integer,Integer> plist) {
            copyOf = new TreeMap<Integer,Integer>(plist);
        }
    	protected void process(CoreNode node) throws Exception 
    	{   
    		// Only nodes with an ACCESS attribute using the bprop method are compared. Other nodes
    		// are only walked through.
    		if (node.hasAttribute(CoreNode.ACCESS))
    		{
    			AccessSpecifier access = node.getAccess();
    			if (access.getAccessMethodSpec().getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BPROP)
    			{
    				int child_propid = access.getAccessTypeSpec().getProperty();
    				if (copyOf.containsKey(child_propid))
    				{ //Found and removed the property from copy of property list
    				  copyOf.remove(child_propid);
    				  // Finding LOCKED sets the sibling "locked_support" to true and commits at
    				  // once, so later use of the node sees it.
    				  if(child_propid == BACnet.PROPID_LOCKED){
        	    		  node.getParent().getChild("locked_support").setValueString("true");
        	    		  // commit so that the new value is seen when the node is used
        	    		  node.getSession().commit();
    				  }
				   }
				   else 
				   {
					  //The "std" props (75,79,77,371) always have a node regardless whether in the
					  //instance propertylist, so they are not marked invisible; neither are indexed nodes.
					  if (child_propid != BACnet.PROPID_OBJECT_IDENTIFIER && 
					      child_propid != BACnet.PROPID_OBJECT_TYPE && 
					      child_propid != BACnet.PROPID_OBJECT_NAME &&
					      child_propid != BACnet.PROPID_PROPERTY_LIST && access.getIndex()== -1)
					  {
					     // A non-indexed node whose property the device does not list is hidden.
					     // Nodes for the four standard properties are never hidden, even when
					     // missing from the list.
					     node.setBooleanAttribute(CoreNode.IS_INVISIBLE,true);
					  }	
				   }		
    			}
    		}	
   		
    		// Children are walked after the node's own check, so nested nodes are matched against
    		// the same shrinking copy.
    		walkChildrenList(node.getChildren());
    	}
    	public Map<Integer,Integer> getRemainingProperties()
    	{
    	    return copyOf;
    	}
 
    }

    // uses the property list to create nodes under the main object node (not support node)
    private void updateNodeWithProperties(String devid, CoreNode object, Map<Integer,Integer> plist)
    {
        
        // if there aren't any associated objects to create, then don't
        if (!plist.isEmpty())
        {
            //walk the tree and remove each property from the copy of plist when a node for it
            //already exists; unmatched standard properties are marked invisible.
            //end result is copy of plist having only the properties without a node.
            myTreeWalker me = new myTreeWalker(plist);
          
            // A walker failure is shown and processing continues with whatever the walker removed
            // before it stopped.
            try 
            {
                me.start(object);
            }
            catch (TreeWalkerException e)
            {
                showException(e);
            }

            Map<Integer,Integer> copyOf = me.getRemainingProperties();
 
            // check and see if we want to add proprietary objects with new prop ids
            boolean addProprietaryProperties = CJProduct.getBooleanProperty("bacnet.discover.add_proprietary_properties", false);
            
            // bacnet.discover.add_proprietary_properties defaults to false. In that case only the
            // walker's removals and hiding take effect, and no new nodes are made.
            if (!addProprietaryProperties) return;
            
            // we know exactly what we need to add under the object node
            Iterator iter = copyOf.values().iterator();
            while (iter.hasNext()) 
            {
                // Each leftover property is first read from the object, addressed by its
                // object_identifier value, so the node type can follow the decoded datatype. A
                // failed or empty read keeps 417, the default type.
                int propid = (Integer)iter.next();
                // read the property first to find its data type
                short type_determined = 417;
                try
                {
                    ASNBuffer buf = RPUtility.readProperty(connection, devid, object.getChild("object_identifier").getValueString(), propid, -1);
                    if (buf.hasMore())
                    {
                        BACnetAnyType any = buf.decodeAny(-1);
                        type_determined = getNodeType(any.getDatatype());     
                    }
                }  
                catch (CJException e)
                {
                    // Could not determine, keep the default "any" type
                }
                // The child is named "propid_<id>" with display name "Propid_<id>", so property
                // 512 becomes "propid_512", shown as "Propid_512".
                CoreNode newChild = object.createChild(type_determined, "propid_"+propid, true, "Propid_"+propid);
                try
                {
                    // The access string reads the property by id with index -1, and the flags mark
                    // the node as uploaded, downloaded and momentary.
                    newChild.setAttribute(CoreNode.ACCESS,"prop,"+ propid+",-1,-1;bprop,0,?,?");
                    newChild.setBooleanAttribute(CoreNode.IS_UPLOADED, true);
                    newChild.setBooleanAttribute(CoreNode.IS_DOWNLOADED, true);
                    newChild.setBooleanAttribute(CoreNode.IS_MOMENTARY, true);
                } 
                catch (CJDataValueException e) 
                {
                	//most likely this should not happen but just in case we don't stop here.
                    System.out.println("Could not set access specifier on "+newChild+" Error: "+e.getMessage());
                }
            }    
        }
    }

    // maps a BACnet application datatype to a node type
    private short getNodeType(int type)
    {
        // Application datatype codes 0 to 12 map to node type codes, mostly 400 plus the code,
        // except that 8 maps to 505. Any other code gets 417, the same value
        // updateNodeWithProperties uses when the type cannot be determined.
        switch (type)
        {
            case 0:
                    return 400; 
            case 1:
                    return 401;
            case 2:
                    return 402;
            case 3:
                    return 403;
            case 4:
                    return 404;
            case 5:
                    return 405;
            case 6:
                    return 406;
            case 7:
                    return 407;
            case 8:
                    return 505;
            case 9:
                    return 409;
            case 10:
                    return 410;
            case 11:
                    return 411;
            case 12:
                    return 412;
            default:
                    return 417;
        }    
    }
    
    // util methods
    private CoreNode getNode(CoreNode relativeTo, String path) throws CoreExpressionException {
        // Evaluates the path from the given node. updateNodeWithProperties, findOrMakeSiteNode and
        // discoverObjects pass absolute paths starting at "/trees".
        return relativeTo.evalToNode(path);
    }

    /**
     * Turns a failed lookup into null, which findOrMakeSiteNode uses as its test for "site
     * missing".
     */
    private CoreNode tryToGetNode(CoreNode relativeTo, String path) {
        try {
            return getNode(relativeTo, path);
        } catch (CJException e) {
            return null;
        }
    }

    /**
     * Clones the prototype found from the parent under the given reference name. A null display
     * name leaves the prototype's display name on the clone.
     */
    private CoreNode makeNode(CoreNode parent, String prototypePath, String referenceName, String displayName) throws CoreExpressionException, CJDataValueException {
        CoreNode prototype = parent.evalToNode(prototypePath);
        CoreNode child = prototype.clone(parent, referenceName);
        if (displayName != null)
            child.setAttribute(CoreNode.DISPLAY_NAME, displayName);

        return child;
    }

    private CoreNode makeNode(CoreNode parent, String prototypePath, String referenceName)
            throws CoreExpressionException, CJDataValueException {
        CoreNode prototype = parent.evalToNode(prototypePath);
        CoreNode child = prototype.clone(parent, referenceName);
        return child;
    }

    /**
     * Like makeNode, but the clone also goes through
     * EquipmentDefinitionBuilder.fixupMbDefinitionAttributes with the prototype, in the parent's
     * session, before the display name is set.
     */
    private CoreNode makeObjectNode(CoreNode parent, String prototypePath, String referenceName, String displayName) throws CoreExpressionException, CJDataValueException {
        CoreNode prototype = parent.evalToNode(prototypePath);
        CoreNode child = prototype.clone(parent, referenceName);
        EquipmentDefinitionBuilder edb = new EquipmentDefinitionBuilder(parent.getSession());
        edb.fixupMbDefinitionAttributes(prototype, child);

        if (displayName != null)
            child.setAttribute(CoreNode.DISPLAY_NAME, displayName);

        return child;
    }

    /**
     * Sends a Who-Is for a network and an instance range. discoverDevices passes -1 for both
     * limits, and discoverObjects passes the same instance twice with network 65535.
     */
    private void sendWhoIs(int network, int low, int high) {
        ((BACnetClientRequestProcessor)connection.getClientService().getRequestProcessor()).getClientHelper()
                .sendWhoIs(network, low, high);
    }

    /**
     * Marks the node's value download complete, then refreshes it with makeFresh(3). Any exception
     * is printed and reported as false.
     */
    private boolean upload(CoreNode node) {
        try {
            node.setValueDownloadComplete();
            return node.makeFresh(3);
        } catch (Exception e) {
            stderr.println("Error during upload of "+node+" Exception: "+e.getMessage());
            return false;
        }
    }

    private String uploadString(CoreNode relativeTo, String path) throws CoreExpressionException {
        return uploadString(relativeTo.evalToNode(path));
    }

    /**
     * Returns the refreshed value as text, or the "???" marker when makeFresh reports false or
     * throws. updateDeviceNode checks for that exact marker.
     */
    private String uploadString(CoreNode node) {
        try {
            node.setValueDownloadComplete();
            return node.makeFresh(3)?node.getValueString():"???";
        } catch (Exception e) {
            stderr.println("Error during makefresh of "+node+" Exception: "+e.getMessage());
            return "???";
        }
    }

    /**
     * Maps a BACnet object type number to the modeled name used in the prototype path. Types
     * without a case look up the product property "BACnet_<type>", for example "BACnet_130" for
     * type 130, and fall back to "M$MBOBJ".
     */
    private static String makeMbNameFromType(int type) 
    {
        switch (type)
        {
        
        case 0:
                return "M$MBAI";
        case 1:
                return "M$MBAO";
        case 2:
                return "M$MBAV";
        case 3:
                return "M$MBBI";
        case 4:
                return "M$MBBO";
        case 5:
                return "M$MBBV";
        case 6:
                return "M$MBCAL";
        case 7:
                return "M$MBCMD";
        case 8:
                return "M$MBDEV";
        case 9:
                return "M$MBEE";
        case 10:
                return "M$MBFIL";
        case 11:
                return "M$MBGRP";
        case 12:
                return "M$MBLOOP";
        case 13:
                return "M$MBMSI";
        case 14:
                return "M$MBMSO";
        case 15:
                return "M$MBNC";
        case 16:
                return "M$MBPRG";
        case 17:
                return "M$MBSCHED$Any";
        case 18:
                return "M$MBAVG";
        case 19:
                return "M$MBMSV";
        case 20:
                return "M$MBTREND";
        case 21:
                return "M$MBLSP";
        case 22:
                return "M$MBLSZ";
        case 23:
        		return "M$MBACC";
        case 24:
        		return "M$MBPC";
        case 25:
        		return "M$MBEL";
        case 26:
        		return "M$MBGGRP";
        case 27:
        		return "M$MBTLM";
        case 28:
        		return "M$MBLC";
        case 29:
        		return "M$MBSTV";
        case 30:
               return "M$MBACD";
        case 31:
                return "M$MBTMR";
        case 32:
                return "M$MBAC";
        case 33:
                return "M$MBAP";
        case 34:
                return "M$MBAR";
        case 35:
                return "M$MBAU";
        case 36:
                return "M$MBAZ";
        case 37:
                return "M$MBCDI";
        case 38:
                return "M$MBNETSEC";
        case 39:
                return "M$MBBSV";
        case 40:
                return "M$MBCSV";
        case 41:
                return "M$MBDPV";
        case 42:
                return "M$MBDV";
        case 43:
                return "M$MBDTPV";
        case 44:
                return "M$MBDTV";
        case 45:
                return "M$MBIV";
        case 46:
                return "M$MBLAV";
        case 47:
                return "M$MBOSV";
        case 48:
                return "M$MBPIV";
        case 49:
                return "M$MBTPV";
        case 50:
                return "M$MBTV";
        case 51:
                return "M$MBNFO";
        case 52:
                return "M$MBAEO";
        case 53:
                return "M$MBCHANNEL";
        case 54:
                return "M$MBLO";
        case 55:
                return "M$MBBLO";
        case 56:
                return "M$MBNETPORT";
        case 57:
                return "M$MBELGRP";
        case 58:
                return "M$MBESC";
        case 59:
                return "M$MBLFT";
        case 678:
                return "M$MBBAF";
        case 679:
                return "M$MBPDBAF";
        case 771:
                return "M$MBCOLLECTOR";
        case 773:
                   return "M$MBTABLE";
        
        default:
            // check in property file
             String str = "BACnet_" + type;
             return CJProduct.getProperty(str, "M$MBOBJ");
        }
    }

    /**
     * Waits in 500 ms steps with an abort check before each one, so a user abort is seen within
     * about half a second. The step count is ms/500, so 2000 gives four sleeps and 1200 gives two.
     * Interrupts are ignored.
     */
    private void pause(int ms) {
        checkAbort();

        // sleep in half-second intervals so we can break or finish
        if (ms <= 500) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e){}
        } else {
            for (int i = 0; i < ms / 500; i++) {
                checkAbort();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e){}
            }
        }
    }

    /**
     * Orders bindings by device object id through subtraction. Ids 0x02000005 and 0x02000003 give
     * 2, so the second sorts first.
     */
    private static class AddressBindingComparator implements Comparator {
        public int compare(Object a, Object b)
        {
          BACnetAddressBinding first = (BACnetAddressBinding)a;
          BACnetAddressBinding next = (BACnetAddressBinding)b;
          int instanceA = first.getDevid();
          int instanceB = next.getDevid();
          return instanceA-instanceB;
        }
    }

    /**
     * Orders router bindings by network number. Networks 5 and 2 give 3, so network 2 sorts first.
     */
    private static class NetworkBindingsComparator implements Comparator {
        public int compare(Object a, Object b)
        {
          BACnetRouterAddress first = (BACnetRouterAddress)a;
          BACnetRouterAddress next = (BACnetRouterAddress)b;
          int instanceA = first.getNetwork();
          int instanceB = next.getNetwork();
          return instanceA-instanceB;
        }
    }

    /**
     * Writes the parent process's current node, which must carry LAST_SCAN, as a discovery export
     * into a file under the system directory. The name comes from the second argument after
     * "export" and defaults to "discovered_devices.discovery". Every failure prints and returns 2,
     * and the writer is closed in finally.
     */
    private int doExportAll() {
    	PrintWriter out = null;
        // The result is discarded, so the following call reads the file name argument.
        nextStringArg("");

        String fileName = nextStringArg("discovered_devices"+".discovery");
        try {
        	CoreNode currentNode = getParent().getCurrentNode();
        	if (currentNode.getAttribute(CoreNode.LAST_SCAN) == null) {
            	throw new CJException("\"here\" node " + currentNode.getPath() + " is not a discovered device");
        	}

        	File outFile = new File(Core.getSystemDirectory(), fileName);
        	// The output path is passed with the system directory and the allowed extensions
        	// .discovery and .xml to assertDescendencyAndExtensions before any file is created.
        	// Anything it throws reaches the generic catch.
        	assertDescendencyAndExtensions(Core.getSystemDirectory(), Arrays.asList(".discovery",".xml"), outFile);

        	try {
        		// createNewFile returns false for an existing file, and that is not treated as an
        		// error. The canWrite check then decides whether the export goes ahead, and an
        		// existing writable file is overwritten by the PrintWriter.
        		outFile.createNewFile();
        		if (!outFile.canWrite()) {
            		stderr.println("Can't write to file '" + outFile + "'");
            		return 2;
        		}
        	} catch (IOException e) {
            	stderr.println("Error creating file '" + outFile + "': " + e.getMessage());
            	return 2;
        	}
        	out = new PrintWriter(outFile);

        	DiscoveryExporter exporter = new DiscoveryExporter(stdout, stderr);

        	exporter.export(currentNode, out, fileName);
        	return 0;

    	} catch (CoreDatabaseException e) {
        	stdout.println("discover: use of \"here\" implies that this process is running directly under a process that has a current database session - this is apparently not the case: "+e);
        	return 2;
    	} catch (Exception e) {
        	stdout.println("discover: "+e.getMessage());
        	return 2;
    	} finally {
    		if (out != null) {
    			out.close();
    		}
    	}
    }

}
