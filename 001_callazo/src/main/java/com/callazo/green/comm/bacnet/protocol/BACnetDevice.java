/*
 * Models the local BACnet Device object as an abstract base. It holds the table of local objects
 * (which includes the device itself), the object bindings keyed by name, the shared address
 * binding table, the private-transfer consumers, the stack listeners and the pending discovery
 * requests. Property reads, writes and list edits are not handled here; they are routed to the
 * registered service initiators, and the first initiator in registration order that claims the
 * property handles it. The supported-service and object-type values keep their defaults until a
 * build method copies them from the server. Subclasses supply the concrete device properties and
 * the I-Am and I-Have replies.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumerEx;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ListenerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public abstract class BACnetDevice implements IBACnetObject {
    private static final CJTrace trace = new CJTrace(BACnetDevice.class);

    /**
     * Packed object identifier built from the DEVICE type and the instance; updateDeviceId
     * replaces it and re-keys this device's own entry in the object list.
     */
    protected int objid;
    /**
     * Holds this default until buildServicesSupported copies the server's value over it.
     */
    private String services_supported = "00000000000000000000000000000000000000000000";
    private String object_types_supported = "000000001000000000000000000000000";
    /**
     * Empty until buildObjectsSupported copies the server's registered set.
     */
    private Set<BACnetObjectsSupported> object_types_registered = Collections.emptySet();
    /**
     * Local objects keyed by packed object identifier. Hashtable enumeration order, not insertion
     * order, sets the order in which the object list is encoded and indexed.
     */
    private Hashtable<Integer, IBACnetObject> objectListTable;

    /**
     * Every binding is stored under "devid/name"; device bindings are also stored under the bare
     * name.
     */
    private Hashtable<String, BACnetObjectBinding> objectBindingTable;

    private AddressBindingTable addressBindingTable;
    private Map<Integer, IPTServiceConsumer> PTConsumers = new HashMap<>();
    private Map<Integer, IPTServiceConsumerEx> PTConsumerex = new HashMap<>();
    private ListenerList<StackListener> listenerList = new ListenerList<>();
    private List<IBACnetServiceInitiator> serviceInitiators = new ArrayList<>();

    public BACnetDevice(int instance, AddressBindingTable addrBinding) {
        objid = BACnet.makeObjid(BACnetObjectTypes.DEVICE, instance);
        objectListTable = new Hashtable<>();
        objectBindingTable = new Hashtable<>();
        this.addressBindingTable = addrBinding;
        // store the object identifier for this local Device object in the object_list property
        objectListTable.put(objid, this);
    }

    public int[] getAllPropids() {
        int[] req = getRequiredPropids();
        int[] opt = getOptionalPropids();
        // Required ids come first, then optional ones; ids claimed by more than one initiator
        // appear more than once.
        return BACnet.concatArrays(req, opt);
    }

    /**
     * Device-level base lists, empty here, that getRequiredPropids and getOptionalPropids extend
     * with each initiator's ids.
     */
    private int[] requiredPropidArray = new int[]{};
    private int[] optionalPropidArray = new int[]{};

    public boolean supportsProperty(int propid) {
        // The list returned is the live registration list, not a copy; registration order decides
        // which initiator is asked first.
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();
        for (IBACnetServiceInitiator si : myCopy) {
            if (si.isPropertySupported(propid))
                return true;
        }
        return false;
    }

    public int[] getRequiredPropids() {
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();
        int[] newAll = requiredPropidArray;
        // With no initiators registered, the result is the empty base array.
        if (myCopy.isEmpty())
            return newAll;
        for (IBACnetServiceInitiator si : myCopy) {
            newAll = BACnet.concatArrays(newAll, si.getRequiredPropids());
        }
        return newAll;
    }

    public int[] getOptionalPropids() {
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();
        int[] newAll = optionalPropidArray;
        for (IBACnetServiceInitiator si : myCopy) {
            newAll = BACnet.concatArrays(newAll, si.getOptionalPropids());
        }
        return newAll;
    }

    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();
        for (IBACnetServiceInitiator si : myCopy) {
            // The first initiator in registration order that claims the property encodes it; later
            // initiators are not consulted even if they also claim it.
            if (si.isPropertySupported(propid)) {
                si.encodeProperty(p, propid, index);
                return;
            }
        }
        // Reached only when no initiator claims the property. It is reported as an
        // unknown-property error carrying this device's objid, the property and the index.
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objid, propid, index, -1);
    }

    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();
        for (IBACnetServiceInitiator si : myCopy) {
            // Uses the same first-claimer dispatch as encodeProperty and passes the write priority
            // through unchanged.
            if (si.isPropertySupported(propid)) {
                si.decodeProperty(p, propid, index, priority);
                return;
            }
        }
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objid, propid, index, -1);
    }

    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();
        for (IBACnetServiceInitiator si : myCopy) {
            // Uses the same first-claimer dispatch; an unclaimed property raises the
            // unknown-property error.
            if (si.isPropertySupported(propid)) {
                si.decodeAddListElement(p, propid, index);
                return;
            }
        }
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objid, propid, index, -1);
    }

    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();
        for (IBACnetServiceInitiator si : myCopy) {
            // Uses the same first-claimer dispatch; an unclaimed property raises the
            // unknown-property error.
            if (si.isPropertySupported(propid)) {
                si.decodeRemoveListElement(p, propid, index);
                return;
            }
        }
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objid, propid, index, -1);
    }

    public abstract void init(BACnetProtocol protocol);

    public void buildServicesSupported(BACnetProtocol protocol) {
        BACnetServer myServer = protocol.getServer();
        this.buildServicesSupported(myServer);
    }

    public void buildServicesSupported(BACnetServer server) {
        // Takes a snapshot of the server's value; later changes on the server are not seen until
        // this runs again.
        services_supported = server.getServicesSupported();
    }

    public void buildObjectsSupported(BACnetProtocol protocol) {
        BACnetServer myServer = protocol.getServer();
        this.buildObjectsSupported(myServer);
    }

    public void buildObjectsSupported(BACnetServer server) {
        // Both values are copied from the server together, so they reflect the same moment.
        object_types_supported = server.getObjectsSupported();
        object_types_registered = server.getObjectsRegistered();
    }

    public String getServicesSupported() {
        return services_supported;
    }

    public String getObjectsSupported() {
        return object_types_supported;
    }

    public Set<BACnetObjectsSupported> getObjectsRegistered() {
        return object_types_registered;
    }

    public abstract void setDesc(String desc);

    public abstract void setVendorName(String vendor);

    public abstract void setModelName(String model);

    public abstract void setSoftwareVersion(String revision);

    public abstract void setApduTimeout(int msec);

    public abstract void setApduSegmentTimeout(int msec);

    public abstract void setNumberOfApduRetries(int count);

    public abstract void setSegmentationSupported(int value);

    public abstract void setMaxAPDU(short value);

    public abstract void setMaxSegmentsAccepted(int value);

    public abstract void setFirmwareRevision(String value);

    public abstract void setDatabaseRevision(int value);

    public abstract void setMaxApduLengthAccepted(short value);

    public abstract void setProtocolRevision(int value);

    public abstract void setSerialNumber(String value);

    public abstract int getPrivateVendorIdentifier();

    public abstract int getVendorIdentifier();

    public abstract short getMaxApduLengthAccepted();

    public abstract short getMaxApdu();

    public abstract int getSegmentationSupported();

    public abstract int getApduTimeout();

    public abstract int getApduSegmentTimeout();

    public abstract int getNumberOfApduRetries();

    public abstract int getInstance();

    public abstract int getMaxSegments();

    public abstract int getMaxSegmentsAccepted();

    public abstract int getProtocolRevision();

    // **************** Accessors for the standard Device Properties ****************

    public String getDescription() {
        return "";
    };

    public String getVendorName() {
        return "";
    };

    public int getDeviceStatus() {
        return 0;
    }

    public String getSoftwareVersion() {
        return "";
    }

    public String getFirmwareRevision() {
        return "";
    }

    public int getProtocolVersion() {
        return 1;
    }

    public int getDatabaseRevision() {
        return 0;
    }

    public String getSerialNumber() {
        return "";
    }

    public String getModelName() {
        return "";
    }

    protected abstract void sendIAmResponse(BACnetPacket p, BACnetServer server) throws CommException;

    protected abstract void sendIHaveResponse(BACnetPacket p, int type, String banner, BACnetServer server) throws CommException;

    public void setLogBindingConflicts(boolean val) {
        addressBindingTable.setLogBindingConflicts(val);
    }

    public AddressBindingTable getAddressBindingTable() {
        return addressBindingTable;
    }

    public void cleanUp() {
        addressBindingTable.cleanUp();
    }

    public void registerStackListener(StackListener obs) {
        listenerList.addIfNew(obs);
    }

    public void unregisterStackListener(StackListener obs) {
        listenerList.remove(obs);
    }

    protected void notifyListeners(int type, Object args) {
        // Each listener is called on the thread that raised the event.
        for (StackListener listener : listenerList) {
            listener.stackEvent(type, args);
        }
    }

    public void registerServiceInitiator(IBACnetServiceInitiator si) {
        // There is no duplicate check: registering the same initiator twice lists it twice and
        // starts it twice.
        serviceInitiators.add(si);
        si.start();
    }

    public void unregisterServiceInitiator(IBACnetServiceInitiator si) {
        if (serviceInitiators.contains(si)) {
            serviceInitiators.remove(si);
        }
        // stop is called even when the initiator was never registered.
        si.stop();
    }

    protected List<IBACnetServiceInitiator> getRegisteredServiceBehaviors() {
        return serviceInitiators;
    }

    private Set<Integer> outstandingWhoIsRequests = new TreeSet<>();

    public synchronized boolean registerPendingWhoIs(int devid) {
        // Returns false when a Who-Is for this device id is already outstanding, so a caller can
        // avoid sending a duplicate.
        return outstandingWhoIsRequests.add(devid);
    }

    public synchronized void unregisterPendingWhoIs(int devid) {
        outstandingWhoIsRequests.remove(devid);
    }

    private Set<Integer> outstandingWhoIsRouterRequests = new TreeSet<>();

    public synchronized boolean registerPendingWhoIsRouter(int network) {
        // Returns false when a Who-Is-Router for this network is already outstanding.
        return outstandingWhoIsRouterRequests.add(network);
    }

    public synchronized void unregisterPendingWhoIsRouter(int network) {
        outstandingWhoIsRouterRequests.remove(network);
    }

    private boolean receivedNetworkNumberIsDuringTimeout = false;

    public synchronized boolean didReceiveNetworkNumberIsDuringTimeout() {
        return receivedNetworkNumberIsDuringTimeout;
    }

    public void setReceivedNetworkNumberIsDuringTimeout(boolean received) {
        receivedNetworkNumberIsDuringTimeout = received;
    }

    private boolean pendingWhatIsNetworkNumber = false;

    public synchronized boolean isPendingWhatIsNetworkNumber() {
        return pendingWhatIsNetworkNumber;
    }

    public synchronized void setPendingWhatIsNetworkNumber(boolean pending) {
        pendingWhatIsNetworkNumber = pending;
    }

    /*
     * BACnet Objects and Properties Tables
     */

    public void addObjectBinding(BACnetObjectBinding objbind) {
        // save this binding in the table
        objectBindingTable.put(objbind.devid + "/" + objbind.name, objbind);

        // device bindings are also keyed by name alone
        if (BACnet.getObjidType(objbind.objid) == BACnetObjectTypes.DEVICE)
            objectBindingTable.put(objbind.name, objbind);
    }

    public void clearObjectBindings() {
        objectBindingTable.clear();
    }

    public BACnetObjectBinding getObjectBinding(int devid, String name) {
        // A devid of -1 looks up the bare-name key, which addObjectBinding creates only for device
        // bindings. For example, devid 5 and name "AI1" look up "5/AI1".
        if (devid == -1)
            return objectBindingTable.get(name);
        else
            return objectBindingTable.get(devid + "/" + name);
    }

    public Object objectBindingLock = new Object();

    public void addLocalObject(IBACnetObject object) {
        // Replaces any object already stored under the same objid.
        objectListTable.put(object.getObjid(), object);
    }

    private String showObjectListTable() {
        // More than ten entries are summarized by their count only, which keeps the text short.
        if (objectListTable.size() > 10)
            return "Size= " + objectListTable.size();
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        for (int key : objectListTable.keySet()) {
            buf.append(BACnet.intToDisplayString(key) + "==> " + BACnet.intToDisplayString(objectListTable.get(key).getObjid()));
            buf.append(", ");
        }
        buf.append("]");
        return buf.toString();
    }

    public void deleteLocalObject(IBACnetObject object) {
        int key = object.getObjid();
        if (objectListTable.containsKey(key))
            objectListTable.remove(key);
    }

    public boolean deleteLocalObject(int objid) {
        // Returns true only when an entry was actually removed.
        return (objectListTable.remove(objid) != null);
    }

    public IBACnetObject getLocalObject(int objid) {
        // a device objid with instance -1 refers to this device
        if (BACnet.getObjidType(objid) == BACnetObjectTypes.DEVICE && BACnet.getObjidInstance(objid) == -1)
            objid = this.getObjid();

        // Returns null when no object has that objid.
        return objectListTable.get(objid);
    }

    public List<String> getLocalObjectIdsStrings() {
        List<String> list = new ArrayList<>(objectListTable.size());
        Enumeration<Integer> objidsEnumerator = objectListTable.keys();
        while (objidsEnumerator.hasMoreElements()) {
            String objId = BACnet.intToDisplayString(objidsEnumerator.nextElement());
            list.add(objId);
        }
        return list;
    }

    public List<Integer> getLocalObjectIdsInts() {
        // The order follows the Hashtable key enumeration.
        return Collections.list(objectListTable.keys());
    }

    public int getLocalObjectsCount() {
        return objectListTable.size();
    }

    public int getLocalObjectsTypeCount(int objectType) {

        // Counts keys whose type part matches; the objects themselves are not inspected.
        return (int) objectListTable.keySet().stream()
                .filter(objid -> BACnet.getObjidType(objid) == objectType)
                .count();
    }

    protected List<IBACnetObject> getLocalObjects() {
        // Copies the values, so callers can stream or filter them without touching the table.
        return new ArrayList<>(objectListTable.values());
    }

    public IBACnetObject findNetworkPortObject(int sourcePortNetwork) {
        List<IBACnetObject> objectIdentifierTable = getLocalObjects();
        List<IBACnetObject> selectedNPO = objectIdentifierTable.stream()
                .filter(bobject -> objectMatchTest(bobject, sourcePortNetwork))
                .collect(Collectors.toList());
        // Returns null when no object matches.
        if (selectedNPO.size() == 0)
            return null;
        else
            return selectedNPO.get(0); // first match if several ports share the network number
    }

    private boolean objectMatchTest(IBACnetObject bacnetObject, int sourcePortNetwork) {
        // Only objects with type code 56 are candidates. The network number is read from property
        // 4397, and property 425 is tried when that read yields -1.
        if (BACnet.getObjidType(bacnetObject.getObjid()) == 56) {
            int networkNumber = findPropertyValueByPropertyId(bacnetObject, 4397);
            if (networkNumber == -1)
                networkNumber = findPropertyValueByPropertyId(bacnetObject, 425);
            // A candidate for which both reads fail compares as -1.
            return (networkNumber == sourcePortNetwork);
        }
        return false;
    }

    private int findPropertyValueByPropertyId(IBACnetObject bacnetObject, int propId) {
        // Encodes the property into a scratch packet and decodes it back as an unsigned value. A
        // CommException from either step gives -1, so -1 also serves as the failure result.
        BACnetPacket tempPacket = new BACnetPacket();
        int network;
        try {
            bacnetObject.encodeProperty(tempPacket, propId, -1);
            network = tempPacket.decodeUnsigned(-1);
            return network;
        } catch (CommException e) {
            return -1;
        }
    }

    public IBACnetObject getLocalObjectByName(String name) {
        // Scans linearly and returns the first object whose name matches, or null if none does.
        Enumeration en = objectListTable.elements();
        while (en.hasMoreElements()) {
            IBACnetObject object = (IBACnetObject) en.nextElement();
            if (object.getName().equals(name))
                return object;
        }
        return null;
    }

    protected void encodeObjectListProperty(BACnetPacket p, int index) throws CommException {
        Enumeration en = objectListTable.keys();
        switch (index) {
            // Index -1 encodes every object id in the list.
            case -1:
                while (en.hasMoreElements())
                    p.encodeObjectId(-1, (Integer) en.nextElement());
                break;
            // Index 0 encodes the number of entries in the list.
            case 0:
                p.encodeUnsigned(-1, objectListTable.size());
                break;
            default:
                // Indexes are 1-based: index n skips n-1 entries and encodes the next one. For
                // example, index 3 with five objects skips two and encodes the third. An index
                // larger than the size raises an invalid-array-index error.
                if (objectListTable.size() < index)
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, objid, BACnetPropertyIDs.OBJECT_LIST, index, -1);
                while (en.hasMoreElements() && --index > 0)
                    en.nextElement();
                p.encodeObjectId(-1, (Integer) en.nextElement());
        }
    }

    protected void encodeDeviceAddressBindingProperty(BACnetPacket p) throws CommException {
        List<BACnetAddressBinding> blist = addressBindingTable.getAddressBindings();
        for (BACnetAddressBinding binding : blist) {
            // Temporary bindings are left out of the encoded property.
            if (binding.isTemporaryBinding())
                continue;
            p.encodeAddressBinding(-1, binding);
        }
    }

    protected void decodeAddListElementDeviceAddressBinding(BACnetPacket p) throws CommException {
        // Decodes bindings until a closing tag or the end of the packet.
        while (!p.isClose(-1) && p.hasMore())
            addressBindingTable.addAddressBinding(p.decodeAddressBinding(-1), false);
    }

    protected void decodeRemoveListElementDeviceAddressBinding(BACnetPacket p) throws CommException {
        // 1-based position reported as the first failed element.
        int element = 1;
        // Saved so the second pass can read the same elements again.
        int cursor = p.getReadCursor();
        // Holding the table lock across both passes keeps the checked bindings from changing
        // before they are removed.
        synchronized (addressBindingTable) {
            /*
             * If any of the elements do not exist, then the property shall not be modified and an error
             * shall be returned. The error returned shall be LIST_ELEMENT_NOT_FOUND with the
             * firstFailedElementNumber parameter set to the position in the list of the first element
             * that could not be found.
             */
            while (!p.isClose(-1) && p.hasMore()) {
                BACnetAddressBinding decoded = p.decodeAddressBinding(-1);
                // Only the binding stored for the decoded device id is compared. For example, if
                // the third decoded binding differs from the stored one, the error carries element
                // 3 and nothing is removed.
                BACnetAddressBinding existing = addressBindingTable.getAddressBinding(decoded.devid, 0);
                if (existing == null || !existing.equals(decoded)) {
                    // return error = cannot remove
                    throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_LIST_ELEMENT_NOT_FOUND, null, -1,
                            BACnet.makeObjid(BACnetObjectTypes.DEVICE, getInstance()), 30, -1, element);
                } else
                    element++;
            }
            // every element was found, so rewind and remove them all
            p.setReadCursor(cursor);
            while (!p.isClose(-1) && p.hasMore()) {
                BACnetAddressBinding decoded = p.decodeAddressBinding(-1);
                // Removal is by device id alone, because the first pass already confirmed that
                // each binding matches.
                addressBindingTable.removeAddressBinding(decoded.devid);
            }
        }
    }

    /*
     * Private transfer info
     */
    IPTServiceConsumer findConsumer(int serviceNumber) {
        // Returns null when no consumer is registered for the service number.
        if (PTConsumers != null && PTConsumers.containsKey(serviceNumber))
            return PTConsumers.get(serviceNumber);
        else
            return null;
    }

    IPTServiceConsumerEx findConsumerEx(int serviceNumber) {
        if (PTConsumerex != null && PTConsumerex.containsKey(serviceNumber))
            return PTConsumerex.get(serviceNumber);
        else
            return null;
    }

    public void addConsumer(int serviceNumber, IPTServiceConsumer sc)
    {
        if (PTConsumers == null)
            PTConsumers = new HashMap<Integer,IPTServiceConsumer>();
        // A second consumer for the same service number replaces the first one.
        PTConsumers.put(serviceNumber,sc);
    }

    public void addConsumerEx(int serviceNumber, IPTServiceConsumerEx sc)
    {
        if (PTConsumerex == null)
            PTConsumerex = new HashMap<Integer,IPTServiceConsumerEx>();
        PTConsumerex.put(serviceNumber,sc);
    }

    public synchronized void updateDeviceId(String id) {
        // Parsing happens first, so a non-numeric id throws before any state changes.
        int instance = Integer.parseInt(id);
        // The entry must be removed under the old objid before objid changes; otherwise it would
        // remain under the stale key.
        IBACnetObject saved = objectListTable.remove(objid);
        objid = BACnet.makeObjid(BACnetObjectTypes.DEVICE, instance);
        // Re-key the saved entry under the new object id.
        if (saved != null)
            objectListTable.put(getObjid(), saved);
    }

    public synchronized void updateDeviceName(String name) {
    }

    public void updateMyBinding() {
        synchronized(addressBindingTable) {
            int devid = BACnet.makeObjid(BACnetObjectTypes.DEVICE, this.getInstance());
            // Returns without doing anything when there is no binding for this device yet.
            BACnetAddressBinding oldBind = addressBindingTable.getAddressBinding(devid, 0);
            if (oldBind == null)
                return;
            // The accepted-length value is used as an index into the translation array, so it must
            // fall within that array's bounds.
            oldBind.setMaxApdu(BACnet.maxResponseTranslationArray[getMaxApduLengthAccepted()]);
            oldBind.setSegSupport(getSegmentationSupported());
        }
    }

    /**
     * Defaults to true; the value is only stored and returned here.
     */
    private boolean sendIAM = true;

    public boolean getSendIAM() {return sendIAM;}
    public void setSendIAM(boolean value) {sendIAM = value;}
}
