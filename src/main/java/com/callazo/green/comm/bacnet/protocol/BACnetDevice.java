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

/**
 * <p>Base class for a local BACnet device.
 */

public abstract class BACnetDevice implements IBACnetObject{
    private static final CJTrace trace = new CJTrace(BACnetDevice.class);

    protected int objid;
    /** set to reflect the services actually supported via the getServicesSupported api */
    private String services_supported = "00000000000000000000000000000000000000000000";
    private String object_types_supported = "000000001000000000000000000000000";
    /** set to reflect the object types of all currently registered objects*/
    private Set<BACnetObjectsSupported> object_types_registered = Collections.emptySet();
    private Hashtable<Integer, IBACnetObject> objectListTable;
    private Hashtable<String, BACnetObjectBinding> objectBindingTable;
    private AddressBindingTable addressBindingTable;
    private Map<Integer,IPTServiceConsumer> PTConsumers = new HashMap<>();
    private Map<Integer,IPTServiceConsumerEx> PTConsumerex = new HashMap<>();
    private ListenerList<StackListener> listenerList = new ListenerList<>();
    
    private List<IBACnetServiceInitiator> serviceInitiators = new ArrayList<>();

    public BACnetDevice(int instance, AddressBindingTable addrBinding) {
        // Object type 8 is the device type; the same type code is tested in addObjectBinding,
        // getLocalObject and updateDeviceId.
        objid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, instance);
        objectListTable = new Hashtable<>();
        objectBindingTable = new Hashtable<>();
        addressBindingTable = addrBinding; 
        // The device itself is entry one of its own object list, so the object-list property and
        // getLocalObject both include it.
        objectListTable.put(objid, this);
    }
    
    public int[] getAllPropids() {
        int[] req = getRequiredPropids();
        int[] opt = getOptionalPropids();
        return BACnet.concatArrays(req, opt);
    }

    private int[] requiredPropidArray = new int[0];
    /**
     * Result is the base array followed by each registered initiator's required ids in
     * registration order; duplicates are not removed. With no initiators it is just the base
     * array, which starts empty.
     */
    public int[] getRequiredPropids() {
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();
        
        int[] newAll = requiredPropidArray;
        
        for (IBACnetServiceInitiator si : myCopy){
            newAll = BACnet.concatArrays(newAll, si.getRequiredPropids());
        }
        
        return newAll;
    }
    
    private int[] optionalPropidArray = new int[0];
    public int[] getOptionalPropids() {
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();
        
        int[] newAll = optionalPropidArray;
        
        for (IBACnetServiceInitiator si : myCopy){
            newAll = BACnet.concatArrays(newAll, si.getOptionalPropids());
        }
        
        return newAll;
    }

    /**
     * The first registered initiator that claims the property handles it, so registration order
     * decides which one wins when two claim the same property id.
     */
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();
        
        for (IBACnetServiceInitiator si : myCopy){
            if (si.isPropertySupported(propid)){
                si.encodeProperty(p, propid, index);
                return;
            }
        }
        
        // no registered initiator handles this property: report it as unknown
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, 
                BACnetErrorException.ERROR_UNKNOWN_PROPERTY,     	
                null, -1, objid, propid, index, -1);
    }
    
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();
        
        for (IBACnetServiceInitiator si : myCopy){
            if (si.isPropertySupported(propid)){
                si.decodeProperty(p, propid, index, priority);
                return;
            }
        }
        
        // no registered initiator handles this property: report it as unknown
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                null,
                -1,
                objid,
                propid,
                index, -1);
    }
    
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();
        
        for (IBACnetServiceInitiator si : myCopy){
            if (si.isPropertySupported(propid)){
                si.decodeAddListElement(p, propid, index);
                return;
            }
        }
        
        // no registered initiator handles this property: report it as unknown
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                null,
                -1,
                objid,
                propid,
                index, -1);
    }
    
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();
        
        for (IBACnetServiceInitiator si : myCopy){
            if (si.isPropertySupported(propid)){
                si.decodeRemoveListElement(p, propid, index);
                return;
            }
        }
        
        // no registered initiator handles this property: report it as unknown
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                null,
                -1,
                objid,
                propid,
                index, -1);
    }

    /**
     * Initialize the BACnet Device from the BACnetStack.  The initialization of the device is totally up to the device.
     */
    public abstract void init(BACnetProtocol protocol);

    /**
     * Fills in the services supported from the protocol's server.
     */
    public void buildServicesSupported( BACnetProtocol protocol ) {
        BACnetServer myServer = protocol.getServer();
        buildServicesSupported( myServer );
    }
    public void buildServicesSupported( BACnetServer server ) {
        services_supported = server.getServicesSupported();
    }
    /**
     * Fills in the object types supported and registered from the protocol's server.
     */
    public void buildObjectsSupported( BACnetProtocol protocol ) {
        BACnetServer myServer = protocol.getServer();
        buildObjectsSupported( myServer );
    }
    public void buildObjectsSupported( BACnetServer server ) {
        object_types_supported = server.getObjectsSupported();
        object_types_registered = server.getObjectsRegistered();
    }

    public String getServicesSupported() {
        return services_supported;
    }
    public String getObjectsSupported() {
        return object_types_supported;
    }
    public Set<BACnetObjectsSupported> getObjectsRegistered(){
    	return object_types_registered;
    }

    /**
     * Set the description of the device
     * @param desc 
     */
    public abstract void setDesc(String desc);
    public abstract void setVendorName(String vendorName);
    public abstract void setModelName(String modelName);
    public abstract void setSoftwareVersion(String softwareVersion);
    public abstract void setApduTimeout(int apduTimeout);
    public abstract void setApduSegmentTimeout(int apduSegmentTimeout);
    public abstract void setNumberOfApduRetries(int numberOfApduRetries);
    public abstract void setSegmentationSupported(int segmentationSupported);
    public abstract void setMaxAPDU(short maxApdu);
    public abstract void setMaxSegmentsAccepted(int maxSegmentsAccepted);
    public abstract void setFirmwareRevision(String firmwareRevision);
    public abstract void setDatabaseRevision(int databaseRevision);
    public abstract void setMaxApduLengthAccepted(short maxApduLengthAccepted);
    public abstract void setProtocolRevision(int protocolRevision);

    public abstract void setSerialNumber(String serialNumber);
    abstract public int getPrivateVendorIdentifier();
    abstract public int getVendorIdentifier();
    abstract public short getMaxApduLengthAccepted();
    abstract public short getMaxApdu();
    abstract public int getSegmentationSupported();
    abstract public int getApduTimeout();
    abstract public int getApduSegmentTimeout();
    abstract public int getNumberOfApduRetries();
    abstract public int getInstance();
    abstract public int getMaxSegments();
    abstract public int getMaxSegmentsAccepted();
    abstract public int getProtocolRevision();
    
    // Default implementations
    public String getDescription() { return ""; }
    public String getVendorName() { return ""; }
    public int getDeviceStatus() { return 0; }
    public String getSoftwareVersion() { return ""; }
    public String getFirmwareRevision() { return ""; }
    public int getProtocolVersion() { return 1; }

    public int getDatabaseRevision() { return 0; }
    public String getSerialNumber() { return ""; }
    public String getModelName() { return ""; }

    protected abstract void sendIAmResponse(BACnetPacket inputPacket, BACnetServer server) throws CommException;
    protected abstract void sendIHaveResponse(BACnetPacket inputPacket, int devid, String devName, BACnetServer server) throws CommException;

    /**
     * @param val
     */
    public void setLogBindingConflicts(boolean val) {
        addressBindingTable.setLogBindingConflicts(val);
    }

    public AddressBindingTable getAddressBindingTable() {
        return addressBindingTable;
    }

    /**
     * Cleans up the address binding table.
     */
    public void cleanUp() {
        addressBindingTable.cleanUp();
    }

    /**
     * This method allows a BACnetStackListener to be attached to this BACnetDevice.  The device calls the BACnetStackListener on
     * certain protocol defined events.
     *
     * @param obs is the BACnetStackListener that will be notified.
     */
    public void registerStackListener(StackListener obs) {
        listenerList.addIfNew(obs);
    }
    /**
     * This method removes a BACnetStackListener.
     *
     * @param obs is the BACnetStackListener that will be removed.
     */
    public void unregisterStackListener(StackListener obs) {
        listenerList.remove(obs);
    }
    /**
     * This method shall notify the BACnetStackListener of an event via the <code>stackEvent</code> function.
     *
     * @param event_type is an integer like the event described by this event.
     * @param obj is generally data associated with this event that may have information associated with this event.
     */
    protected void notifyListeners(int event_type, Object obj) {
        for (StackListener listener : listenerList) {
            listener.stackEvent(event_type, obj);
        }
    }
    
    /**
     * The initiator is started as soon as it is added; adding the same instance twice puts it in
     * the list twice and starts it again.
     */
    public void registerServiceInitiator(IBACnetServiceInitiator si){
        serviceInitiators.add(si);
        si.start();
    }
    
    /**
     * stop() is called even when the initiator was never registered.
     */
    public void unregisterServiceInitiator(IBACnetServiceInitiator si){
        if (serviceInitiators.contains(si)) serviceInitiators.remove(si);
        si.stop();
    }
    
    /**
     * Returns the live list, not a copy, even though callers name it myCopy; registering or
     * unregistering during a loop over it can raise ConcurrentModificationException.
     */
    protected List<IBACnetServiceInitiator> getRegisteredServiceBehaviors(){
        return serviceInitiators;
    }

    /** This is only for WhoIs's that originate from this device. */
    private Set<Integer> outstandingWhoIsRequests = new TreeSet<>();
    /** This method is called when this device originates a WhoIs request. */
    public synchronized boolean registerPendingWhoIs(int devid) {
        // Returns false when a WhoIs for this device id is already outstanding, so callers can
        // tell whether the request is new.
        return outstandingWhoIsRequests.add(devid);  // true if added
    }
    /** This method is called when a timeout expires waiting for a response to a WhoIs. */
    public synchronized void unregisterPendingWhoIs(int devid) {
        outstandingWhoIsRequests.remove(devid); 
    }

    /** This is only for WhoIsRouter's that originate from this device. */
    private Set<Integer> outstandingWhoIsRouterRequests = new TreeSet<>();
    /** This method is called when this device originates a WhoIsRouter request. */
    public synchronized boolean registerPendingWhoIsRouter(int network) {
        // Returns false when a WhoIsRouter for this network is already outstanding.
        return outstandingWhoIsRouterRequests.add(network);  // true if added
    }
    /** This method is called when a timeout expires waiting for a response to a WhoIsRouter. */
    public synchronized void unregisterPendingWhoIsRouter(int network) {
        outstandingWhoIsRouterRequests.remove(network); 
    }

    private boolean receivedNetworkNumberIsDuringTimeout = false;
    public synchronized boolean didReceiveNetworkNumberIsDuringTimeout(){
        return receivedNetworkNumberIsDuringTimeout;
    }
    public void setReceivedNetworkNumberIsDuringTimeout(boolean received){
        receivedNetworkNumberIsDuringTimeout = received;
    }
    private boolean pendingWhatIsNetworkNumber = false;
    public synchronized boolean isPendingWhatIsNetworkNumber(){
        return pendingWhatIsNetworkNumber;
    }
    
    public synchronized void setPendingWhatIsNetworkNumber(boolean pending){
        pendingWhatIsNetworkNumber = pending;
    }

    public void addObjectBinding(BACnetObjectBinding objbind) {
        // Bindings are keyed by "devid/name", so the same name on two devices does not collide. A
        // later binding with the same key replaces the earlier one.
        objectBindingTable.put(objbind.devid+"/"+objbind.name, objbind);
        // device objects are also reachable by name alone
        if (BACnet.getObjidType(objbind.objid) == BACnet.OBJTYPE_DEVICE) {
            // A device binding also gets a name-only key, which is what getObjectBinding uses when
            // devid is -1.
            objectBindingTable.put(objbind.name, objbind);
        }
    }

    public void clearObjectBindings() {
        objectBindingTable.clear();
    }

    public BACnetObjectBinding getObjectBinding(int devid, String name) {
        // devid -1 searches only the name-only keys, so it finds device objects only.
        if (devid == -1) {
            return objectBindingTable.get( name);
        }
        return objectBindingTable.get( devid+"/"+name);
    }

    public Object objectBindingLock = new Object(); //to allow the concurrent update, create, and read of object bindings

    public void addLocalObject(IBACnetObject object) {
        objectListTable.put(object.getObjid() , object );
    }

    private String showObjectListTable() {
    	// Past 10 entries only the size is shown, to keep trace output short.
    	if ( objectListTable.size() > 10 ) {
    		return "Size= " + objectListTable.size();
    	}
    	StringBuffer buf = new StringBuffer();
    	buf.append("[");
    	for (Integer integer : objectListTable.keySet()) {
            int key = integer;
    		buf.append( BACnet.intToDisplayString(key) + "==> " + BACnet.intToDisplayString( objectListTable.get(key).getObjid() ) );
            buf.append( ", " );
        }
        buf.append("]");
    	return buf.toString();
    }

    public void deleteLocalObject(IBACnetObject object) {
        int key = object.getObjid();
        // Only the object's identifier is used, so any object registered under that identifier is
        // removed, not necessarily this instance.
        if (objectListTable.containsKey(key)) {
            objectListTable.remove(key);
        }
    }

    /**
     * This method removes a local object by identifier from the ObjectListTable.
     *
     * @param objid is the object identifier of the object to be removed.
     * @return true if the object is found and removed.
     */
    public boolean deleteLocalObject(int objid) {
        // Hashtable.remove returns null when the key is absent, so this returns false for an
        // unknown identifier.
        return (objectListTable.remove(objid) != null);
    }

    /**
     * This method returns an BACnetObject attached to this BACnetDevice (or the device itself)
     *
     * @param objid is an object identifier that defines the object to be found (which will is either the device object or a locally attached device).
     * @return the locally attached BACnetObject
     */
    public IBACnetObject getLocalObject(int objid) {
        // a device identifier with the wildcard instance means this device
        if(BACnet.getObjidType(objid)==BACnet.OBJTYPE_DEVICE && BACnet.getObjidInstance(objid)==-1)
            objid = getObjid();
        return objectListTable.get(objid);
    }

    public List getLocalObjectTable()
    {
        List<String> list = new ArrayList<>(objectListTable.size());
        for (Enumeration<IBACnetObject> en = objectListTable.elements();en.hasMoreElements();) {
            String objId = BACnet.intToDisplayString((en.nextElement()).getObjid());
            list.add(objId);
        }
        return list;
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
        return Collections.list(objectListTable.keys());
    }

    public int getLocalObjectsCount() {
        return objectListTable.size();
    }

    public int getLocalObjectsTypeCount(int objectType) {

        return (int) objectListTable.keySet().stream()
                .filter(objid -> BACnet.getObjidType(objid) == objectType)
                .count();
    }

    protected List<IBACnetObject> getLocalObjects()
    {
        // Returns a snapshot copy, so callers can iterate it while the table changes.
        return new ArrayList<>(objectListTable.values());
    }

    public IBACnetObject findNetworkPortObject(int sourcePortNetwork)
    {
        List<IBACnetObject> objectIdentifierTable = getLocalObjects();
        List selectedNPO = objectIdentifierTable.stream().filter(bobject->objectMatchTest(bobject,sourcePortNetwork)).collect(Collectors.toList());
        // Only the first matching object is returned; if several network port objects carry the
        // same number, which one comes first depends on the hashtable's value order.
        if(selectedNPO.size()==0) return null;
        return (IBACnetObject)selectedNPO.get(0);
    }

    private boolean objectMatchTest(IBACnetObject bacnetObject, int sourcePortNetwork)
    {
        // network port objects only; try property 4397 first, then the network number property (425)
        if(BACnet.getObjidType(bacnetObject.getObjid())==56) {
            // Encodes the property into a scratch packet and reads it back as an unsigned value;
            // -1 means the property could not be encoded, and only then is the second property
            // tried.
            int networkNumber = findPropertyValueByPropertyId(bacnetObject,4397);
            if(networkNumber==-1) {
                networkNumber = findPropertyValueByPropertyId(bacnetObject,425);
            }
            return (networkNumber==sourcePortNetwork);
        }
        return false;
    }

    private int findPropertyValueByPropertyId(IBACnetObject bacnetObject, int propId)
    {
        BACnetPacket tempPacket = new BACnetPacket();
        try{
            bacnetObject.encodeProperty(tempPacket,propId,-1);
            // Any CommException, including an unsupported property, becomes -1, so a network
            // number of -1 can never match a real port.
            return tempPacket.decodeUnsigned(-1);
        } catch(CommException e) {
            return -1;
        }
    }


    public IBACnetObject getLocalObjectByName(String name) {
        for (Enumeration<IBACnetObject> en = objectListTable.elements();en.hasMoreElements();) {
            IBACnetObject object = en.nextElement();
            // Returns the first match in enumeration order; a null name on any object encountered
            // throws NullPointerException.
            if (object.getName().equals(name)) return object;
        }
        return null;
    }

    protected void encodeObjectListProperty( BACnetPacket p, int index) throws CommException
    {
        Enumeration en = objectListTable.keys();
        switch(index) {
            // Index -1 encodes the whole list and index 0 encodes only the element count.
            case -1:
                while (en.hasMoreElements()) p.encodeObjectId(-1,(Integer)en.nextElement());
                break;
            case 0:
                p.encodeUnsigned(-1,objectListTable.size());
                break;
            default:
                // Array indexes are one-based and index 0 is the count, so an index greater than
                // the table size is out of range. For example, with 3 objects, index 3 is valid
                // and index 4 fails.
                if (objectListTable.size() < index) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,null,-1,objid,76,index,-1);
                }
                // Skips index-1 entries, so index 1 encodes the first key. Order follows the
                // hashtable's key enumeration, which is not sorted, so the same index can name a
                // different object after objects are added or removed.
                while (en.hasMoreElements() && (--index > 0))
                    en.nextElement();
                p.encodeObjectId(-1,(Integer)en.nextElement());
        }
    }

    protected void encodeDeviceAddressBindingProperty( BACnetPacket p ) throws CommException
    {
        List<BACnetAddressBinding> bindingList = addressBindingTable.getAddressBindings();
        for ( BACnetAddressBinding binding : bindingList ) {
            // Temporary bindings are left out of the reported property but stay in the table.
            if (binding.isTemporaryBinding()) continue; //temporary bindings are not reported
            p.encodeAddressBinding(-1, binding);
        }
    }



    protected void decodeAddListElementDeviceAddressBinding(BACnetPacket p)
            throws CommException
    {
        // Reads bindings until the closing tag or the end of the packet. Each binding is added as
        // it is decoded, so a decode error partway through leaves the earlier ones added.
        while (!p.isClose(-1) && p.hasMore())
        {
            BACnetAddressBinding binding = p.decodeAddressBinding(-1);
            addressBindingTable.addAddressBinding(binding,false);
        }
    }

    protected void decodeRemoveListElementDeviceAddressBinding(BACnetPacket p)
            throws CommException
    {
        int element = 1;
        // The cursor is saved before any decoding so the second pass can rewind and decode the
        // same elements again.
        int cursor = p.getReadCursor();

        //Synchronized so the whole transaction is processed in isolation:
        //every element is validated before any binding is removed
        synchronized(addressBindingTable)
        {
            // Two passes over the same elements: the first pass only checks each binding against
            // the table and throws on the first mismatch, so nothing is removed unless every
            // element in the request matches. The error reports a one-based element number, so a
            // request whose second binding is unknown fails with element 2.
            while (!p.isClose(-1) && p.hasMore())
            {
                BACnetAddressBinding binding = p.decodeAddressBinding(-1);
                BACnetAddressBinding existingBinding = addressBindingTable.getAddressBinding(binding.devid, 0);
                if (existingBinding == null || existingBinding.equals(binding) == false)
                    throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                            BACnetErrorException.ERROR_LIST_ELEMENT_NOT_FOUND,null,-1,
                            BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, getInstance()),30,
                            -1,element);
                element++;
            }
            //reset the read cursor to the first element
            p.setReadCursor(cursor);
            //now actually remove the elements
            while (!p.isClose(-1) && p.hasMore())
            {
                BACnetAddressBinding binding = p.decodeAddressBinding(-1);
                addressBindingTable.removeAddressBinding(binding.devid);
            }
        }
    }

    /**
     * The null checks only matter if a subclass clears the map; both maps start out non-null.
     */
    IPTServiceConsumer findConsumer(int serviceNumber){
    	if(PTConsumers!=null&&PTConsumers.containsKey(serviceNumber))
    		return PTConsumers.get(serviceNumber);
    	else
    		return null;
    }

    IPTServiceConsumerEx findConsumerEx(int serviceNumber){
    	if(PTConsumerex!=null&&PTConsumerex.containsKey(serviceNumber))
    		return PTConsumerex.get(serviceNumber);
    	else
    		return null;
    }

    public void addConsumer(int serviceNumber, IPTServiceConsumer consumer){
    	if(PTConsumers==null){
    		PTConsumers = new java.util.HashMap<>();
    	}
    	PTConsumers.put(serviceNumber, consumer);
    }

    public void addConsumerEx(int serviceNumber, IPTServiceConsumerEx consumer){    	
		if(PTConsumerex==null){
			PTConsumerex = new java.util.HashMap<>();
		}
    	PTConsumerex.put(serviceNumber, consumer);
    }

    public synchronized void updateDeviceId(String id) {
        // Throws NumberFormatException for non-numeric input before any state changes, so the
        // object table is left as it was.
        int instance =   Integer.parseInt(id);

        // The device registers itself in the object table under its own identifier, so the entry
        // must be removed under the old identifier and stored again under the new one. Otherwise
        // lookups by the new identifier would miss the device and the stale key would stay in the
        // object list.
        IBACnetObject saved = objectListTable.remove(objid);
        objid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, instance);
        if(saved!=null)
        objectListTable.put(getObjid(), saved);
    }

	public synchronized void updateDeviceName(String name) {}

	public void updateMyBinding()
	{
		//If the maxApdu or segsupport of the binding table entry for this device are out of sync,
		//update them to reflect the current values of this BACnetDevice

		synchronized(addressBindingTable) {
			// The identifier is built from getInstance(), not objid, so it follows whatever the
			// subclass reports as its instance.
			int devid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, getInstance());
			BACnetAddressBinding oldBind = addressBindingTable.getAddressBinding(devid, 0);
			if (oldBind != null) {
				// The device's accepted APDU length is used as an index into the translation
				// array. A value outside that array's bounds throws
				// ArrayIndexOutOfBoundsException.
				oldBind.setMaxApdu(BACnet.maxResponseTranslationArray[getMaxApduLengthAccepted()]);
				oldBind.setSegSupport(getSegmentationSupported());
			}
		}
	}

	/** This tells us whether or not to send the automatic IAM. */
	private boolean sendIAM = true;
	
	/** This tells us whether or not to send the automatic IAM. */
	public boolean getSendIAM() {
		return sendIAM;
	}
	
	/** This tells us whether or not to send the automatic IAM. 
	 * @param value */
	public void setSendIAM(boolean value) {
		this.sendIAM = value;
	}
}
