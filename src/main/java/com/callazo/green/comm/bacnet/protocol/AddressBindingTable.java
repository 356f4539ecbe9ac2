package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * This class manages the mapping between device objects
 * and the addresses of the devices. It manages address bindings contained in
 * this device. It also stores global mappings between each network number and
 * the addresses to which packets should be sent to reach that network.
 */
public class AddressBindingTable
{
    private static final CJTrace trace = new CJTrace(AddressBindingTable.class);
    private static final int ONE_HOUR_TIMER = 3600;
    private static int TemporaryBindingExpireTime = ONE_HOUR_TIMER;
    
    public static final byte[] LOCAL_IP = {127, 0, 0, 1};

    /**
     * Keyed by device object id; the TreeMap keeps bindings in id order, and getAddressBindings
     * returns them in that order.
     */
    private Map<Integer, BACnetAddressBinding> addrBindings = new TreeMap<>();
    private Map<Integer,BACnetRouterAddress> netBindings = new TreeMap<>();
    private final Map<Integer, Integer> maxConveyanceMap = new HashMap<>();

    /**
     * Maps an address to the temporary device id bound there (object type 999). Concurrent because
     * the timed cleanup task walks it without holding the table lock.
     */
    private Map<BACnetAddress, KeyHelper> tempBindings = new ConcurrentHashMap<>();

    /**
     * The key is the binding object itself, so a lock stays tied to the exact binding that was
     * current when lockAddressBinding ran.
     */
    private Map<BACnetAddressBinding, CJTimer> lockedAddrBindings = new HashMap<>();
    private boolean replaceBindings = true;
    private boolean logBindingConflicts = false;
    private BACnetAddressBinding serverBinding = null;
    private BACnetAddressBinding loopBackBinding;
    private int localNetwork = 0;
    private boolean configuredAsRouter = false;

    public AddressBindingTable( int network, BACnetAddressBinding server) {
        localNetwork = network;

        if (server != null) {
            addServerAddressBinding(server);
        }

        // Starts the hourly sweep that drops temporary bindings whose own timer has run out.
        clearTemporaryBindings.schedule(ONE_HOUR_TIMER);
    }

    public AddressBindingTable(boolean configuredAsRouter) {
        // Delegates with network 0 and no server binding, so no server binding is added and the
        // table starts empty.
        this(0, null);
        this.configuredAsRouter = configuredAsRouter;
    }

    public void setLogBindingConflicts(boolean val) {
        logBindingConflicts = val;
    }
    public boolean getLogBindingConflicts() {
        return logBindingConflicts;
    }
    /**
     * Set whether or not old bindings are replaced when a new binding is received
     * from the field.
     *
     * @param val true to replace old bindings.
     */
    public void setReplaceBindings(boolean val) {
        this.replaceBindings = val;
    }

    public boolean getReplaceBindings() {
        return this.replaceBindings;
    }

    public synchronized void updateServerBindingDeviceId(String id){
        if (this.serverBinding != null){
            // The old entry has to be removed under the old id first. Otherwise, after the id
            // changes, the previous device id would stay mapped to the server binding.
            this.addrBindings.remove(this.serverBinding.getDevid());
            // Object type 8 combined with the parsed instance. A non-numeric id throws
            // NumberFormatException after the old entry is already removed.
            int myObjectId = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE,Integer.parseInt(id));
            this.serverBinding.setDevid(myObjectId);
            this.addServerAddressBinding(this.serverBinding);
        }
    }

    public void updateBindingData(BACnetPacket packet) {
        if (trace.detail) {
            trace.info("updateBindingData: " + packet.getSourceAddress());
        }

        // Only an unknown source address is learned. A binding already found at that address is
        // never updated from request packets here.
        BACnetAddressBinding oldBind = getAddressBinding((BACnetAddress) packet.getSourceAddress()); // check for existing binding
        if (oldBind != null) {
            return;
        }

        int devid = packet.determineDevIdFromConfirmedIncomingPacket();
        int newMaxAPDU = BACnet.maxResponseTranslationArray[packet.receivedMaxResp];
        // A set receivedSA flag gives segmentation support 2, otherwise 3. Later checks treat 3 as
        // needing no further path discovery.
        int newSegSupported = packet.receivedSA ? 2 : 3;
        int vendorid = -1;
        int maxSegsAccepted = packet.getReceivedMaxSegs();

        // no device id could be determined from the packet
        if (devid == -1) {
            if (trace.general) {trace.info("UpdateBindingData: no binding added devid == -1.");}
            return;
        }

        // save or update this binding
        BACnetAddressBinding addrbind = new BACnetAddressBinding(devid, (BACnetAddress) packet.getSourceAddress(),
                newMaxAPDU, newSegSupported, vendorid, maxSegsAccepted);
        // Marked NOT_VALID because maxApdu and segmentation came from a request, not an I-Am. This
        // lets later code overwrite or requery them.
        addrbind.setDataValid(BACnetAddressBinding.ValidState.NOT_VALID); // not valid data
        if (trace.detail) {trace.info("UpdateBindingData: " + addrbind.showDetails());}
        addAddressBinding(addrbind, true);
    }

    /**
     * Add a new device object mapping that indicates the location of the
     * server. This mapping is the only one before a real I-am for this device
     * is read from the network.
     * @param addrbind server binding
     */
    public void addServerAddressBinding(BACnetAddressBinding addrbind)
    {   
        // A separate copy is kept. resetAddressBindings restores that copy, and any later edits to
        // the stored binding will not reach it.
        this.serverBinding = new BACnetAddressBinding(addrbind);
        addAddressBinding(addrbind, false);
    } 
    
    /**
     * Add a new device object mapping that indicates the location of the
     * device. If a mapping already exists which is different than the new one,
     * replace the existing mapping with the new one. Each mapping is uniquely
     * identified by devid.
     * @param newBinding  the address binding to be added
     * @param fromField indicates whether this address binding is known to be from a device in the field
     */
    public void addAddressBinding(BACnetAddressBinding newBinding, boolean fromField)  {
        if (trace.detail) {
            trace.info("addAddressBinding: " + newBinding.showDetails()
                + " fromField=" + fromField);
        }

        BACnetAddress addr = newBinding.getAddress();
        synchronized(this) {
            int theNetwork = addr.getNetwork();
            if (!configuredAsRouter) {
                // For a non-router, the local network number and 0 must name the same place.
                // Without this, one device could end up with two distinct addresses.
                if (theNetwork != 0 && theNetwork == localNetwork) {
                    // This changes the caller's address object in place, not a copy.
                    addr.setNetwork(0);  // change to 0, there should be only one binding
                }
            } else {
                // A router records local devices under their real network number, so address
                // equality lines up with routed addresses.
                if (theNetwork == 0 && localNetwork != 0) {
                    addr.setNetwork(localNetwork);
                }
            }

            BACnetAddressBinding binding = addrBindings.get(newBinding.devid);
            if (binding == null) {
                // Only for a device id not yet bound: placeholder bindings at this address (-1,
                // wildcard, temporary) are removed so the real id takes over.
                replaceBindingWithNoId(addr);
            }

            if (fromField) {
                if (binding != null) {
                    // The existing binding picks up the field's APDU and segmentation data even
                    // when replacement is turned off just below.
                    updateBindingWithFieldInfo(binding, newBinding);
                    if (!replaceBindings) {
                        logPossibleFieldBindingConflict(newBinding, binding);
                        return;
                    }
                }

                // This runs before the lock check, so conveyance and validity invalidation still
                // happen for a locked device.
                markBindingsPartialAfterRouterIAmReceived(newBinding);

                if (isAddrBindingLocked(newBinding.devid)) {
                    // A locked device keeps its locked binding; the field binding is dropped after
                    // the conflict is logged.
                    handleLockedBinding(newBinding);
                    return;
                }
            }
            else if (binding != null) {  // Configured static address binding changed
                // A static reconfiguration without fresh APDU data inherits the values already
                // learned, so it does not lose them.
                preserveOriginalBindingInfoIfNewIsInvalid(newBinding, binding);
            }

            if (isLoopbackAddress(newBinding.getAddress())) {
                loopBackBinding = newBinding;
                if (trace.detail) { trace.info("Set loopback binding " + newBinding); }
            }

            BACnetAddressBinding oldone = addrBindings.put(newBinding.devid, newBinding);


            if (trace.general) {
                trace.info("Added binding " + newBinding.showDetails());
            }

            // if this was from a temp address binding,
            // we should temporarily store the new binding
            if (BACnet.getObjidType(newBinding.getDevid()) == 999) {
                tempBindings.put(newBinding.getAddress(), new KeyHelper(BACnet.getObjidInstance(newBinding.getDevid())));
            }

            // Only field-sourced changes with a real device id are reported as conflicts. Other
            // changes go to trace only.
            logPossibleConfict(newBinding, oldone, fromField);

            // Wakes one waiter from getAddressBinding. Others still poll every 10 ms, so a missed
            // notify only delays them.
            this.notify();  // wake up any threads waiting for the binding
        }
    }

    private void logPossibleFieldBindingConflict(BACnetAddressBinding fieldBinding, BACnetAddressBinding currentBinding) {
        BACnetAddress fieldBindingAddress = fieldBinding.getAddress();
        if (!currentBinding.getAddress().equals(fieldBindingAddress)) {
            // Differing addresses the IP data link already knows are not reported.
            if (DataLinkIP2.isKnownAddress(fieldBindingAddress)){
                return;
            }

            String msg = "Binding exists for: " + BACnet.getObjidInstance(fieldBinding.devid) + " address " +
                    currentBinding + " Not replacing it with: " + fieldBinding;
            logConflict(msg, 4001);
        }
        else { // Identical address
            if (trace.general) { trace.info("Incoming binding did not replace " + currentBinding);}
        }
    }

    private void logPossibleConfict(BACnetAddressBinding newBinding, BACnetAddressBinding oldBinding, boolean fromField) {
        if ( oldBinding != null && !oldBinding.equals(newBinding)) {
            String tmpStr = "Binding for device instance " +
                    BACnet.getObjidInstance(newBinding.devid) +
                    " has changed from address " + oldBinding.address.toString(MediaType.UNKNOWN) + " to address " +
                    newBinding.address.toString(MediaType.UNKNOWN);

            if (trace.on) {trace.info(tmpStr);}
            if (fromField && newBinding.devid != -1) {
                logConflict(tmpStr,4001);
            }
        }
    }

    private void preserveOriginalBindingInfoIfNewIsInvalid(BACnetAddressBinding newBinding, BACnetAddressBinding originalBinding) {
        if (trace.detail) {
            trace.info("Static binding being set, keep max apdu and seg support data");
        }
        // Only NOT_VALID incoming data is replaced. A static binding that carries valid data keeps
        // its own values.
        if ( newBinding.getDataValid() == BACnetAddressBinding.ValidState.NOT_VALID) {
            newBinding.setMaxApdu(originalBinding.getMaxApdu());
            newBinding.setSegSupport(originalBinding.getSegSupport());
            newBinding.setMaxSegsAccepted(originalBinding.getMaxSegsAccepted());
            newBinding.setDataValid(originalBinding.getDataValid());
        }
    }

    private void handleLockedBinding(BACnetAddressBinding addrbind) {
        String msg = "Binding for device instance " +
                BACnet.getObjidInstance(addrbind.devid) +
                " is locked. Not replacing it with: " + addrbind;
        logConflict(msg,4001);
        // reset addrBinding to the original bindings, whatever they were
        BACnetAddressBinding lockedBinding = getLockedBinding(addrbind.devid);
        if (lockedBinding != null) {
            // Restores the locked binding in case the map entry had been replaced some other way.
            addrBindings.put(addrbind.devid, lockedBinding);
            this.notify();
        }
        if (trace.detail) { trace.info("Binding was not added because it was locked."); }
    }

    private void updateBindingWithFieldInfo(BACnetAddressBinding currentBinding, BACnetAddressBinding fieldBinding) {
        boolean setBindingToPending = false;
        if (trace.detail) {
            trace.info("updateBindingData: update existing binding based on incoming request info.");
        }

        if ( currentBinding.getMaxApdu() != fieldBinding.getMaxApdu() ) {
            // A change in max APDU means path parameters may be stale, so the caller's validity is
            // adopted instead of keeping VALID.
            setBindingToPending = true;  // the binding changed
        }
        currentBinding.setMaxApdu(fieldBinding.getMaxApdu());
        int oldSegSupport = currentBinding.getSegSupport();
        currentBinding.setSegSupport(fieldBinding.getSegSupport());
        if (fieldBinding.getVendorId() != -1) { // only use a vendor id that is set
            currentBinding.setVendorId(fieldBinding.getVendorId());
        }
        // Segmentation support 3 makes the binding VALID at once with no further checks.
        if (currentBinding.getSegSupport() == 3) {
            currentBinding.setDataValid(BACnetAddressBinding.ValidState.VALID);
        }
        else if (currentBinding.getDataValid() == BACnetAddressBinding.ValidState.VALID && oldSegSupport == currentBinding.getSegSupport()) {
            if (setBindingToPending) {
                currentBinding.setDataValid(fieldBinding.getDataValid());
            }
            else {
                fieldBinding.setDataValid(currentBinding.getDataValid());
            }
            fieldBinding.setMaxSegsAccepted(currentBinding.maxSegsAccepted);
        }
        else { // let new binding data set the valid state
            currentBinding.setDataValid(fieldBinding.getDataValid());
        }
    }

    private void markBindingsPartialAfterRouterIAmReceived(BACnetAddressBinding fieldBinding) {
        int deviceHomeNetwork = fieldBinding.getAddress().getNetwork();

        byte[] searchMacAddress = fieldBinding.getAddress().getMacAddress();
        // If a router to the device's network is known, the search uses the router's MAC. This
        // finds every network reached through that same router.
        BACnetRouterAddress routerBinding = getNetBinding(deviceHomeNetwork, 0);
        if (routerBinding != null) {
            searchMacAddress = routerBinding.getMacAddress();
        }
        final byte[] finalSearchMacAddress = searchMacAddress;

        List<Integer> routerNetworks = getNetworkBindings().stream()
                .filter(routerAddress -> compareMacAddress(routerAddress.getMacAddress(), finalSearchMacAddress))
                .map(BACnetRouterAddress::getNetworkNumber).collect(Collectors.toList());

        if (trace.on) {trace.info("Router networks to remove max conveyance for networks " + routerNetworks.toString() +
                " under network " + (serverBinding == null ? "null" : serverBinding.getAddress().getNetwork()));}

        for (int network: routerNetworks) {
            if (trace.detail) { trace.info("removing max conveyance for network: " + network);}
            // Cached path APDU limits for every network behind that router are dropped, so they
            // get recomputed.
            maxConveyanceMap.remove(network);
        }

        checkTopLevelNetworkForRemoval(fieldBinding);

        // Mark belongings of the network invalid
        for (BACnetAddressBinding binding : addrBindings.values()) {
            if (routerNetworks.contains(binding.getAddress().getNetwork())) {
                // If two networks have different maxApdu sizes, mark the bindings invalid on the path
                // so we resolve the path on the next request.
                if (fieldBinding.getMaxApdu() != binding.getMaxApdu()) {
                    binding.setDataValid(BACnetAddressBinding.ValidState.NOT_VALID);
                }
            }
        }

    }

    private void checkTopLevelNetworkForRemoval(BACnetAddressBinding fieldBinding) {
        int deviceNetwork = fieldBinding.getAddress().getNetwork();
        if (fieldBinding.getDataValid() != BACnetAddressBinding.ValidState.VALID) {
            // the binding is not valid, so drop the known max conveyance for its network
            if (trace.detail) { trace.info("removing max conveyance for top level network: " + deviceNetwork);}
            maxConveyanceMap.remove(deviceNetwork);
        }
    }

    public void addNetworkToMaxConveyanceMap(int network, int pathApdu) {
        maxConveyanceMap.put(network, pathApdu);
    }

    public int getMaxConveyanceForNetwork(int network) {
        // Returns -1 when no conveyance is known for the network; callers have to treat -1 as
        // unknown.
        if (maxConveyanceMap.containsKey(network)) {
            return maxConveyanceMap.get(network);
        }

        return -1;
    }

    public void resetMaxConveyanceMap() {
        synchronized (this) {
            maxConveyanceMap.clear();
        }
    }

    public Map<Integer,Integer> getMaxConveyanceMapCopy() {
        // A read-only view, not a copy. It reflects later changes, and iterating it while another
        // thread writes is not synchronized.
        return Collections.unmodifiableMap(maxConveyanceMap);
    }

    private boolean compareMacAddress(byte []address1, byte []address2) {
        if (trace.verbose) {trace.info("Compare Mac Addresses: RouterNetworks: " + CJIO.byteArrayToString(address1) + " SearchingFor: "
                + CJIO.byteArrayToString(address2)); }
        // Arrays of different lengths never match, even when one is a prefix of the other.
        if (address1.length != address2.length) {
            return false;
        }
        for (int i=0; i< address1.length; i++) {
            if (address1[i] != address2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Removes the bindings at the given address that have no real device id:
     * the -1 binding, the wildcard device binding and any temporary binding.
     *
     * @param addr The address to search for
     */
    private void replaceBindingWithNoId(BACnetAddress addr) {
        if (trace.detail) {trace.info("In ReplaceBindingsWithNoId");}
        BACnetAddressBinding binding;

        if(trace.verbose) {
            trace.info("TempBindings: size=" + this.tempBindings.size());
            for(Map.Entry<BACnetAddress, KeyHelper> entry : this.tempBindings.entrySet()) {
                trace.info(" -- " + entry.getKey() + " mapped to " + BACnet.intToString(entry.getValue().getDeviceId()));
            }
        }

        // check for WildCard
        binding = addrBindings.get(-1);
        if (binding != null && binding.address.equals(addr)) {
            removeAddressBinding(-1);
        }

        // Instance 4194303 is the largest 22-bit BACnet instance number, the wildcard device
        // instance.
        int wildcardid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, 4194303);
        binding = addrBindings.get(wildcardid);
        if (binding != null && binding.address.equals(addr)) {
            removeAddressBinding(wildcardid);
        }

        KeyHelper keyBinding = tempBindings.get(addr);
        if(keyBinding != null) {
            removeAddressBinding(keyBinding.getDeviceId());
            tempBindings.remove(addr);
        }
    }

    private boolean isLoopbackAddress(BACnetAddress address) {
        if (address == null) { return false; }

        byte[] addr = address.getMacAddress();
        if (addr == null || addr.length < LOCAL_IP.length) { return false; }

        for (int i=0; i < AddressBindingTable.LOCAL_IP.length; ++i) {
            if (addr[i] != AddressBindingTable.LOCAL_IP[i]) {
                return false;
            }
        }

        return true;
    }

    private void logConflict(String msg, int errorNumber) {
        if ( trace.general )  trace.info(errorNumber + ": " + msg);
        if ( logBindingConflicts ) {
            CommEnvironment.logInfo(errorNumber, msg);
        }
    }

    /**
     * Prevents changes to the bindings indicated by devid
     * @param devId the id of the device to lock
     * @param backupBinding This will be the binding kept if the locked binding is replaced
     */
    public void lockAddressBinding(int devId, BACnetAddressBinding backupBinding) {
        synchronized(this) {
            // The backup is stored unlocked first. If devId names the backup's device, it becomes
            // the binding that gets locked, for one hour.
            addAddressBinding(backupBinding, false);
            BACnetAddressBinding addressBinding = addrBindings.get(devId);
            if(addressBinding != null)
                lockedAddrBindings.put(addressBinding, new CJTimer(1, TimeUnit.HOURS));
        }
    }

    public BACnetAddressBinding getLockedBinding(int devId) {
        synchronized (this) {
            for(BACnetAddressBinding lockedBinding : lockedAddrBindings.keySet()) {
                if(lockedBinding.devid == devId)
                    return lockedBinding;
            }
        }

        return null;
    }

    private boolean isAddrBindingLocked(int devId) {
        synchronized(this) {
            for(BACnetAddressBinding lockedBinding : lockedAddrBindings.keySet()) {
                if(lockedBinding.devid == devId) {
                    // An expired lock is removed here when it is first checked, so the caller
                    // proceeds as if the device was never locked.
                    if(isLockExpired(lockedBinding)) {
                        clearLockOnExpiredAddressBinding(lockedBinding);
                        return false;
                    }
                    return true;
                }
            }
            return false;
        }
    }

    private void clearLockOnExpiredAddressBinding(BACnetAddressBinding binding) {
        synchronized(this) {
            lockedAddrBindings.remove(binding);
        }
    }

    private boolean isLockExpired(BACnetAddressBinding binding) {
        synchronized(this) {
            CJTimer timer = lockedAddrBindings.get(binding);
            if (timer == null) {
                return true;
            }
            return timer.expired();
        }
    }

    /**
     * Removes the address binding from the locked bindings
     * @param devId the id of the device to be released
     */
    public void unlockAddressBinding(int devId) {
        synchronized(this) {
            lockedAddrBindings.keySet().removeIf(lockedBinding -> lockedBinding.devid == devId);
       }
    }

    /**
     * This removes the binding based on the supplied Objid
     * @param devid the objid to remove. If the objid doesn't 
     * exist in the binding table, nothing will change.
     */
    public void removeAddressBinding(int devid) {
        synchronized (this) {
            BACnetAddressBinding binding = addrBindings.remove(devid);
            if (binding != null) {
                if (trace.detail) {
                    trace.info("Removed binding for " + BACnet.intToString(devid) + " at " + binding.showDetails());
                }
            }
        }
    }

    /**
     * Look up the address binding for a device Object, optionally waiting some
     * time if it is not yet known.
     * @param devid the object id in the address and binding table
     * @param timeout if greater than zero, how many seconds to wait for the
     *            binding to appear before returning without one. If zero or less
     *            this will return immediately even if there is no address for
     *            this device on record.
     * @return BACnetAddressBinding or null if not found
     */
    public BACnetAddressBinding getAddressBinding(int devid, int timeout) {
        synchronized(this) {
            BACnetAddressBinding addressBinding = null;
            CJTimer timer = null;
            if (timeout > 0) {  // wait later only if timeout is > 0
                timer = new CJTimer(timeout, TimeUnit.SECONDS);
            }

            addressBinding = addrBindings.get(devid);
            // Polls in 10 ms waits until the binding appears or the timer expires. A timeout of 0
            // or less does a single lookup.
            while (addressBinding == null && timer != null && !timer.expired()) {
                try {
                    this.wait(10);   // will return when addAddressBinding sends a notify()
                }
                catch (InterruptedException ex) {
                    // The interrupt flag is set again and waiting stops at once.
                    // This keeps the interrupt for the caller.
                    Thread.currentThread().interrupt();
                    break;
                }
                addressBinding = addrBindings.get(devid);
            }
            return addressBinding;
        }
    }

    public BACnetAddressBinding getAddressBinding(BACnetAddress address) {
        synchronized(this) {
            // Linear scan in device-id order, so the first match wins if two ids share an address.
            for (BACnetAddressBinding candidate : addrBindings.values()) {
                if (candidate.getAddress().equals(address)) {
                    return candidate;
                }
            }
            return null;
        }
    }
    /**
     * When this method is called, a list of addresses will be returned that
     * is a copy of the bacnetaddress binding table.
     * @return List of BACnetAddressBinding.
     */
    public List<BACnetAddressBinding> getAddressBindings() {
        synchronized(this) {
            List<BACnetAddressBinding> list = new ArrayList<BACnetAddressBinding>(addrBindings.size());
            list.addAll(addrBindings.values());
            return list;
        }
    }

    /**
     * Reset address binding table and
     * add the address binding for this device.
     */
    public void resetAddressBindings(){
        if (trace.verbose) { trace.info("In resetAddressBindings"); }
        synchronized(this) {
            maxConveyanceMap.clear();
            addrBindings.clear();
            tempBindings.clear();
            // Locks that have not expired survive a reset, so they apply again once the device is
            // learned again.
            cleanUpLockedBindingsWithExpiredLock();
            if (serverBinding != null) {
                // add back the address binding for this device
                addrBindings.put(serverBinding.getDevid(), serverBinding);
            }
            if (loopBackBinding != null) {
                addrBindings.put(loopBackBinding.getDevid(), loopBackBinding);
            }
            if (trace.detail) { trace.info("address bindings reset to " + addrBindings.values()); }
        }
    }

    private void cleanUpLockedBindingsWithExpiredLock() {
        synchronized(this) {
            Iterator<Map.Entry<BACnetAddressBinding, CJTimer>> it = lockedAddrBindings.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<BACnetAddressBinding, CJTimer> entry = it.next();
                if (entry.getValue().expired()) {
                    it.remove();
                }
            }
        }
    }

    public void resetNetworkBindings() {
        synchronized(this) {
            netBindings.clear();
        }
    }
    
    public void addNetBinding(BACnetRouterAddress addr, boolean fromField) {
        synchronized(this) {
            // Routes to the local network are never stored; that network is reached directly.
            if (localNetwork == addr.getNetwork()) {
                return;
            }
           
            Address existing = netBindings.get(addr.getNetwork());
            // An existing different route is kept only when replacement is off and the new one
            // came from the field. Configured routes always replace.
            if (existing != null && !existing.equals(addr) && !replaceBindings && fromField) {
                String msg = "Binding exists for network " + addr.getNetwork() + " address " +
                        existing + " Not replacing it with " + addr.toString(MediaType.UNKNOWN);
                logConflict(msg,4002);
                return;
            }
            Object oldone = netBindings.put(addr.getNetwork(), addr);
            if ( oldone != null && !oldone.equals(addr)) {
                String tmpStr = "Binding for network " +
                        ((BACnetAddress) oldone).getNetwork() +
                        " has changed from " +
                        ((Address) oldone).toString(MediaType.UNKNOWN) + " to " +
                        addr.toString(MediaType.UNKNOWN);
                logConflict(tmpStr,4002);
            }
            this.notify();  // wake up any threads waiting for the binding
        }
    }

    public void removeNetBinding(int net) {
        synchronized(this) {
            netBindings.remove(net);
        }
    }
    
    /**
     * Get the address to the BACnet router device, optionally waiting some time if it is not yet known.
     *
     * @param net  the network to which the router is connected
     * @param timeout if greater than zero, how many seconds to wait for the
     *            binding to appear before returning without one. If zero or less
     *            this will return immediately even if there is no address for
     *            the network on record.
     * @return The BACnetRouterAddress, or null if not found.
     */
    public BACnetRouterAddress getNetBinding(int net, int timeout) {
        synchronized(this) {
            BACnetRouterAddress address = null;
            int count = 0;
            address = netBindings.get(net);
            // timeout here counts 1-second waits. For example, a timeout of 3 waits at most about
            // 3 s, and 0 or less returns at once.
            while (address == null && count < timeout) {
                try {
                    this.wait(1000);   // will return when addNetBinding sends a notify()
                }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                address = netBindings.get(net);
                count++;
            }
            return address;
       }
    }
    
    public List<BACnetRouterAddress> getNetworkBindings() {
        synchronized(this) {
            List<BACnetRouterAddress> list = new ArrayList<BACnetRouterAddress>(netBindings.size());
            list.addAll(netBindings.values());
            return list;
        }
    }

    public void cleanUp() {
        resetAddressBindings();
        resetNetworkBindings();
    }

    public synchronized void setLocalNetworkNumber(int netNum) {
        localNetwork = netNum;
    }

    private static class KeyHelper {

        private final int devid;
        private final CJTimer timer;

        public KeyHelper(int instance) {
            // The temporary id is the instance under object type 999. Its lifetime is fixed when
            // it is created.
            devid = BACnet.makeObjid(999, instance);
            timer = new CJTimer(TemporaryBindingExpireTime, TimeUnit.SECONDS);
        }

        public int getDeviceId() {
            return devid;
        }

        public boolean isExpired() {
            return timer.expired();
        }
    }

    // Convenience method when testing
    void testClearTemporaryExpiredBindingsNow() {
        clearTemporaryBindings.schedule(0);
    }

    // Convenience method when testing
    static void testSetTemporaryBindingExpireTime(int timeInSeconds) {
        TemporaryBindingExpireTime = timeInSeconds;
    }

    private TimedEvent clearTemporaryBindings = new TimedEvent() {
        public void run() {
            if(trace.detail) {trace.info("In run of clearTemporaryBindings");}
            // The concurrent map allows removal during this walk. This thread does not hold the
            // table lock except inside removeAddressBinding.
            for(BACnetAddress address : tempBindings.keySet()) {
                KeyHelper info = tempBindings.get(address);
                if(info.isExpired()) {
                    removeAddressBinding(info.getDeviceId());
                    tempBindings.remove(address);
                }
            }

            // Reschedules itself, so the sweep repeats every hour for the table's lifetime.
            reschedule(ONE_HOUR_TIMER);
        }

        public String getName() {
            return "Clear Temporary Address Bindings ";
        }
    };
}
