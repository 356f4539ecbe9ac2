/*
 * Keeps an in-memory, process-wide index from device-ID strings and (device ID, object ID) pairs
 * to database node ids (dbids), so device, object and character-set lookups avoid walking the node
 * tree. The public static methods are synchronized on the class and call startCache first, which
 * builds the device maps and the mixed-equipment map when the non-discovered device map is empty.
 * Object maps for a device are filled lazily on its first object lookup. A database-close listener
 * clears everything, and the next lookup rebuilds it. Non-discovered and discovered devices are
 * kept in separate map pairs, each searched in a fixed order.
 */
package com.callazo.green.core.data;

import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.ConnectionUtility;
import com.callazo.green.core.field.CharacterSetsSupported;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceAndObjectCache {
    /**
     * Trace flags general, verbose and detail gate the logging calls throughout.
     */
    private static final CJTrace trace = new CJTrace(DeviceAndObjectCache.class);
    /**
     * Single shared instance; all static entry points read and replace its maps while holding the
     * class lock.
     */
    private static DeviceAndObjectCache theInstance = new DeviceAndObjectCache();

    /**
     * Device-ID string to device dbid (Long) for non-discovered devices. Each map starts as the
     * empty shared map until initializeCache replaces it with a ConcurrentHashMap.
     */
    private Map deviceCache = Collections.EMPTY_MAP;
    private Map discoveredDeviceCache = Collections.EMPTY_MAP;
    /**
     * Holds two kinds of entries: InstanceKey to object dbid, and a device-ID string mapped to
     * itself as a marker that the device's objects have already been loaded.
     */
    private Map instanceCache = Collections.EMPTY_MAP;
    private Map discoveredInstanceCache = Collections.EMPTY_MAP;
    /**
     * Device-ID string to the CharacterSetsSupported read from that device, filled on first
     * request.
     */
    private Map deviceEncodingCache = Collections.EMPTY_MAP;
    private Map mixedEquipCache = Collections.EMPTY_MAP;  //stripped down instanceCache -- has only mixed equipment objects

    static {
        // After the database closes, stopCache empties every map so that stale dbids are never
        // used; the next public lookup then rebuilds through startCache.
        CoreDatabaseServer.addListener(new CoreDatabaseListener() {
            @Override
            public void databaseClose() {
                stopCache();
            }
        });
    }

    /**
     * Composite map key for a device/object pair. Both strings must be non-null, since the
     * constructor hashes them and equals dereferences them.
     */
    private static class InstanceKey {
        private int hashCode;
        private String deviceID;
        private String objectID;

        public InstanceKey(String deviceID, String objectID) {
            this.deviceID = deviceID;
            this.objectID = objectID;
            // The hash is the sum of both string hashes, computed once because the fields are
            // never reassigned.
            hashCode = deviceID.hashCode() + objectID.hashCode();
        }

        public int hashCode() {
            return hashCode;
        }

        public boolean equals(Object that) {
            return (this == that) || ((that instanceof InstanceKey) && deviceID.equals(((InstanceKey) that).deviceID)
                    && objectID.equals(((InstanceKey) that).objectID));
        }
    }

    private DeviceAndObjectCache() {
    }

    /**
     * Clears old contents, then rebuilds both device maps and the mixed-equipment map from one
     * session. Object maps are only allocated here and filled later by doFindObject. A database
     * failure becomes a CJRuntimeException, and the session is closed either way.
     */
    private void initializeCache() {
        clearCache();
        CoreDataSession session = null;

        try {
            if (trace.general)
                trace.info("initializing device and object cache");

            session = CoreDataSession.open();
            List<CoreNode> devices = CoreHWDevice.getAllDevices(session);

            int size = devices.size();
            // Initial capacity is size/0.75 + 1, so all devices fit at load factor 0.75; for
            // example 300 devices give 401.
            deviceCache = new ConcurrentHashMap((int) (size / 0.75f) + 1, 0.75f);
            discoveredDeviceCache = new ConcurrentHashMap((int) (size / 0.75f) + 1, 0.75f);

            for (CoreNode device : devices) {
                // Devices in category 134217728 are left out of both device maps, so neither they
                // nor their objects can be found through this cache.
                if (device.isInCategory(134217728))
                    continue;

                if (device.isDiscovered())
                    insertDevice(device, discoveredDeviceCache, session, "discovered device");
                else
                    insertDevice(device, deviceCache, session, "non-discovered device");
            }
            // The object maps are only pre-sized here (5 and 10 slots per device); they stay empty
            // until lookups load each device's objects.
            instanceCache = new ConcurrentHashMap(size * 5);
            deviceEncodingCache = new ConcurrentHashMap((int) (size / 0.75f) + 1, 0.75f);
            discoveredInstanceCache = new ConcurrentHashMap(size * 10);
            buildMixedEquipCache(session);
        } catch (CoreDatabaseException ex) {
            throw new CJRuntimeException("Cannot get CoreDataSession: " + ex);
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Records devID to dbid in the given map. If the ID was already present, the later device wins
     * and an error naming both nodes is traced and logged to the session, so duplicates are
     * reported rather than silently hidden.
     */
    private void insertDevice(CoreNode device, Map aDeviceCache, CoreDataSession session, String deviceDescription) {
        String devID = ((CoreHWDevice) device).getDeviceId(false);
        Long devDbid = device.getDbidObject();
        if (trace.verbose)
            trace.info("added mapping: devId=" + devID + "  devDbid=" + devDbid);

        Long oldDevDbid = (Long) aDeviceCache.put(devID, devDbid);
        if (oldDevDbid != null) {
            if (trace.verbose)
                trace.info("remapped from: devId=" + devID + "  devDbid=" + oldDevDbid);
            CoreHWDevice oldDev = (CoreHWDevice) session.getExpectedNode(oldDevDbid.longValue());
            String msg = "More than one " + deviceDescription + " with the same ID.  ID " + devID +
                    ", devices " + oldDev + " and " + device;
            if (trace.general)
                trace.error(msg);

            session.logError(1002, msg);
        }
    }

    /**
     * Drops the device's ID entry and its loaded-objects marker from the matching map pair, plus
     * its cached encoding. With the marker gone, doFindObject checks the device map again, finds
     * nothing and returns null, so leftover InstanceKey entries for this device are not returned.
     */
    synchronized public static void removeDevice(CoreNode device) {
        String devId = ((CoreHWDevice) device).getDeviceId(false);

        if (device.isDiscovered()) {
            theInstance.discoveredDeviceCache.remove(devId);
            theInstance.discoveredInstanceCache.remove(devId);
        } else {
            theInstance.deviceCache.remove(devId);
            theInstance.instanceCache.remove(devId);
        }
        theInstance.deviceEncodingCache.remove(devId);
        if (trace.verbose)
            trace.info("removed mappings for devId=" + devId);
    }

    /**
     * Walks every object node under the device and stores InstanceKey(deviceID, raw object id) to
     * dbid in the given map. A missing device node is logged, not thrown, so the caller still
     * marks the device as loaded.
     */
    private void insertObjects(String deviceID, Long deviceDbid, final Map anInstanceCache) {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            final CoreHWDevice deviceNode = (CoreHWDevice) session.getNode(deviceDbid.longValue());
            deviceNode.processAllObjectNodes(new CoreNodeUtility.INodeTester() {
                @Override
                public boolean doneWalking() {
                    // Returning false means the walk visits every object node.
                    return false;
                }

                @Override
                public List processThisNode(CoreNode node) {
                    CoreObjectNode obj = (CoreObjectNode) node;
                    boolean isMpxOrGen5 = deviceNode.isAccessTypeMpx() || deviceNode.isAccessTypeGen5();
                    if (obj.isModeledObject()) { //don't add modeled objects unless a Mpx or Gen5 Driver object
                        // A modeled object is kept only when the device access type is Mpx or
                        // Gen5, its node type is 252 and its path contains "driver"; all
                        // non-modeled objects are kept.
                        if (!isMpxOrGen5 || obj.getNodeType() != 252)
                            return null;
                        if (!node.getPath().contains("driver"))
                            return null; //must be under the driver tree
                    }
                    String instanceID = obj.getRawObjectId();

                    if (trace.verbose)
                        trace.info("add cache: deviceID=" + deviceID + "  instanceID=" + instanceID + "  obj=" + obj);

                    anInstanceCache.put(new InstanceKey(deviceID, instanceID), obj.getDbidObject());
                    return null;
                }
            });
        } catch (CoreNotFoundException ex) {
            session.logError(1002, "Cannot find object nodes: " + ex);
        } catch (CoreDatabaseException ex) {
            throw new CJRuntimeException("Cannot get CoreDataSession: " + ex);
        } finally {
            if (session != null)
                session.close();
        }
    }

    private void close() {
        clearCache();
    }

    /**
     * Each map is cleared in place. startCache treats an empty deviceCache as the signal to
     * rebuild on the next lookup.
     */
    private void clearCache() {
        deviceCache.clear();
        discoveredDeviceCache.clear();
        instanceCache.clear();
        discoveredInstanceCache.clear();
        deviceEncodingCache.clear();
        mixedEquipCache.clear();
    }

    private Long doFindDevice(String deviceID, Map aDeviceCache) {
        Long dbid = (Long) aDeviceCache.get(deviceID);
        if (trace.detail)
            trace.info("doFindDevice: deviceID=" + deviceID + " dbid=" + dbid);

        return dbid;
    }

    private Long doFindNonDiscoveredDevice(String deviceID) {
        if (trace.detail)
            trace.info("doFindNonDiscoveredDevice: deviceID=" + deviceID);

        return doFindDevice(deviceID, deviceCache);
    }

    private Long doFindDiscoveredDevice(String deviceID) {
        if (trace.detail)
            trace.info("doFindDiscoveredDevice: deviceID=" + deviceID);

        return doFindDevice(deviceID, discoveredDeviceCache);
    }

    /**
     * On the first lookup for a device, loads all its objects and stores the marker; later lookups
     * for that device go straight to the map. Example: a lookup for ("5", "x") with no "5" marker
     * finds dbid 77 for device "5", loads its objects, marks "5", then returns the entry for ("5",
     * "x") or null.
     */
    private Long doFindObject(String deviceID, String objectID, Map anInstanceCache, Map aDeviceCache) {
        InstanceKey testKey = new InstanceKey(deviceID, objectID);

        if (!anInstanceCache.containsKey(deviceID)) {
            Long deviceDbid = doFindDevice(deviceID, aDeviceCache);
            if (deviceDbid == null) {
                if (trace.detail)
                    trace.info("doFindObject  deviceID=" + deviceID + "  is not valid");

                // An unknown device returns null before any load, so no marker is stored and each
                // later lookup checks the device map again.
                return null; //if deviceID not in the device cache, it can't be in the object cache.
            }
            insertObjects(deviceID, deviceDbid, anInstanceCache);
            anInstanceCache.put(deviceID, deviceID); //just a token object stored in instance cache to indicate
            // that instance cache has been populated for this device ID.
        }
        Long dbid = (Long) anInstanceCache.get(testKey);
        if (trace.detail)
            trace.info("doFindObject  deviceID=" + deviceID + "  objectID=" + objectID + "  dbid=" + dbid);

        return dbid;
    }

    private Long doFindNonDiscoveredObject(String deviceID, String objectID) {
        if (trace.detail)
            trace.info("doFindNonDiscoveredObject  deviceID=" + deviceID + "  objectID=" + objectID);

        return doFindObject(deviceID, objectID, instanceCache, deviceCache);
    }

    private Long doFindDiscoveredObject(String deviceID, String objectID) {
        if (trace.detail)
            trace.info("doFindDiscoveredObject  deviceID=" + deviceID + "  objectID=" + objectID);

        return doFindObject(deviceID, objectID, discoveredInstanceCache, discoveredDeviceCache);
    }

    /**
     * Eagerly indexes modeled objects in category 16384 under equipment that is mixed, attached to
     * a device and not phantom. This gives findObjectNode a second source for modeled objects that
     * insertObjects mostly skips.
     */
    private void buildMixedEquipCache(CoreDataSession session) {
        List equipmentList = CoreEquipmentNode.getAllEquipmentInstances(session);

        int size = equipmentList.size();
        mixedEquipCache = new ConcurrentHashMap((int) (size / 0.75f) + 1, 0.75f);

        for (int i = 0; i < equipmentList.size(); i++)  // get equip instances
        {
            CoreEquipmentNode equip1 = (CoreEquipmentNode) equipmentList.get(i);
            if (equip1.isMixedEquipment() && equip1.isAttachedToDevice() && !equip1.isPhantom()) {
                List objectNodes = equip1.getChildrenByCategory(16384);
                for (int j = 0; j < objectNodes.size(); j++) {
                    CoreObjectNode objNode = (CoreObjectNode) objectNodes.get(j);
                    if (objNode.isModeledObject()) {
                        String objectID = objNode.getRawObjectId();
                        String deviceID = "";
                        try {
                            // If the owning device cannot be found, the stack trace is printed and
                            // the entry is still stored under an empty device ID, so a lookup by a
                            // real ID will not match it.
                            deviceID = objNode.findMyDeviceId(false);
                        } catch (CoreNotFoundException e) {
                            e.printStackTrace();
                        }
                        mixedEquipCache.put(new InstanceKey(deviceID, objectID), objNode.getDbidObject());
                    }
                }
            }
        }
    }

    private Long doFindMixedEquipmentObject(String deviceID, String objectID) {
        InstanceKey testKey = new InstanceKey(deviceID, objectID);
        Long dbid = (Long) mixedEquipCache.get(testKey);
        if (trace.detail)
            trace.info("doFindMixedEquipObject  deviceID=" + deviceID + "  objectID=" + objectID + "  dbid=" + dbid);

        return dbid;
    }

    /**
     * Returns the cached entry or reads six boolean flags, cs00 through cs05, under
     * driver/device/character_sets_supported of the device node. The result is cached on success
     * and on failure alike, so a fallback value stays until the cache is cleared.
     */
    private CharacterSetsSupported doFindEncoding(String deviceID) {
        CharacterSetsSupported css = (CharacterSetsSupported) deviceEncodingCache.get(deviceID);
        // synchronized via findDeviceEncoding.  This sets the cached value
        if (css == null) {
            boolean ansi34 = false;
            boolean dbcs = false;
            boolean jisc = false;
            boolean ucs4 = false;
            boolean ucs2 = false;
            boolean iso8859 = false;

            CoreDataSession session = null;
            try {
                session = CoreDataSession.open();
                CoreNode cn, node;
                node = findDeviceNode(session, deviceID);
                cn = node.getChild("driver").getChild("device").getChild("character_sets_supported");
                ansi34 = cn.getChild("cs00").asBoolean().getValue();
                dbcs = cn.getChild("cs01").asBoolean().getValue();
                jisc = cn.getChild("cs02").asBoolean().getValue();
                ucs4 = cn.getChild("cs03").asBoolean().getValue();
                ucs2 = cn.getChild("cs04").asBoolean().getValue();
                iso8859 = cn.getChild("cs05").asBoolean().getValue();
                css = new CharacterSetsSupported(ansi34, dbcs, jisc, ucs4, ucs2, iso8859);
                deviceEncodingCache.put(deviceID, css);  // find after insert should succeed.
            } catch (CJException cje) {
                // fall back to ANSI X3.4 only when the supported character sets can't be read
                css = new CharacterSetsSupported(true, false, false, false, false, false);
                // Caching the fallback avoids a new session and node walk on every later request
                // for a device whose flags cannot be read.
                deviceEncodingCache.put(deviceID, css);
                if (trace.verbose)
                    trace.info("Character sets supported could not be determined for device " + deviceID +
                            ". Defaulting to UTF-8.", cje);
            } finally {
                if (session != null)
                    session.close();
            }
        }
        return css;
    }

    /**
     * The rebuild condition depends only on the non-discovered device map being empty.
     */
    synchronized public static void startCache() {
        if (theInstance.deviceCache.isEmpty())
            theInstance.initializeCache();
    }

    synchronized public static void stopCache() {
        theInstance.close();
    }

    /**
     * Only empties the maps; the next public lookup rebuilds them through startCache.
     */
    synchronized public static void resetCache() {
        if (trace.general)
            trace.error("NOTE: Resetting device and object cache. This may not be an error.");

        theInstance.clearCache();
    }

    /**
     * Throws CoreNotFoundException when the ID is in neither device map. The returned node comes
     * from the caller's session, which the caller must keep open.
     */
    synchronized public static CoreHWDevice findDeviceNode(CoreDataSession session, String deviceID) throws CoreNotFoundException {
        startCache();
        int devIdInt = ConnectionUtility.stringToInt(deviceID, -1);
        // The ID is parsed to an int (-1 when unparsable) and formatted back, so every textual
        // form of the same number looks up one key.
        String normalizedDevId = CommUtility.intToString(devIdInt);

        // Non-discovered devices take priority when the same ID is present in both maps.
        Long dbid = theInstance.doFindNonDiscoveredDevice(normalizedDevId);
        if (dbid == null)
            dbid = theInstance.doFindDiscoveredDevice(normalizedDevId);
        if (dbid == null)
            throw new CoreNotFoundException("Node not found for deviceID=" + deviceID);

        return (CoreHWDevice) session.getNode(dbid.longValue());
    }

    /**
     * Search order is non-discovered objects, then the mixed-equipment map, then discovered
     * objects, and the first hit wins. Unlike findDeviceNode, the device ID is used exactly as
     * passed.
     */
    synchronized public static CoreNode findObjectNode(CoreDataSession session, String deviceID, String objectID)
            throws CoreNotFoundException {
        startCache();
        Long dbid = theInstance.doFindNonDiscoveredObject(deviceID, objectID);
        if (dbid == null) {
            dbid = theInstance.doFindMixedEquipmentObject(deviceID, objectID);
        }
        if (dbid == null)
            dbid = theInstance.doFindDiscoveredObject(deviceID, objectID);

        if (dbid != null)
            return session.getNode(dbid.longValue());

        throw new CoreNotFoundException("Node not found for deviceID=" + deviceID + " and objectID=" + objectID);
    }

    synchronized public static CharacterSetsSupported findDeviceEncoding(String deviceID) {
        startCache();
        // Reached only while holding the class lock, which doFindEncoding relies on for its
        // read-then-insert of the cached value.
        CharacterSetsSupported css = theInstance.doFindEncoding(deviceID);
        return css;
    }

    /**
     * Opens and closes its own session just to read the device node's path; a database failure is
     * reported as CoreNotFoundException with the cause attached.
     */
    synchronized public static String findDevicePath(String deviceID) throws CoreNotFoundException {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            CoreNode device = findDeviceNode(session, deviceID);
            return device.getPath();
        } catch (CoreDatabaseException e) {
            throw new CoreNotFoundException("Node not found for deviceID=" + deviceID, e);
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Returns one header line per map followed by one line per entry, for the non-discovered maps
     * first, then the mixed-equipment map, then the discovered maps. Entry order within a map
     * follows map iteration.
     */
    synchronized static public List<String> displayCache() {
        List<String> mylist = new ArrayList<String>();

        addDeviceToDisplayList(mylist, "device cache:", theInstance.deviceCache);
        addInstanceKeyToDisplayList(mylist, "instance cache:", theInstance.instanceCache);
        addInstanceKeyToDisplayList(mylist, "mixed equipment cache:", theInstance.mixedEquipCache);

        addDeviceToDisplayList(mylist, "discovered device cache:", theInstance.discoveredDeviceCache);
        addInstanceKeyToDisplayList(mylist, "discovered instance cache:", theInstance.discoveredInstanceCache);

        return mylist;
    }

    private static void addDeviceToDisplayList(List<String> list, String name, Map map) {
        list.add(name);
        Iterator iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String deviceID = (String) iter.next();
            Long dbid = (Long) map.get(deviceID);
            list.add(deviceID + " -- " + dbid);
        }
    }

    private static void addInstanceKeyToDisplayList(List<String> list, String name, Map map) {
        list.add(name);
        Iterator iter = map.keySet().iterator();
        while (iter.hasNext()) {
            Object test = iter.next();
            // Loaded-objects markers are the non-InstanceKey keys, so they print as just the
            // device ID.
            if (test instanceof InstanceKey) {
                InstanceKey key = (InstanceKey) test;
                Long dbid = (Long) map.get(key);
                String tmp = key.deviceID + " -- " + key.objectID + " -- " + dbid;
                list.add(tmp);
            } else list.add(test.toString());
        }
    }

    /**
     * Only non-discovered devices are searched. The first device in map iteration order whose MAC
     * matches without regard to case and whose parent network number matches is returned, or null
     * if none match.
     */
    synchronized public static CoreHWDevice getDeviceByNetworkNumberAndMacAddress(CoreDataSession session, int networkNumberSought, String macSought) {
        //make sure the cache is started, since we need to iterate over it in this method
        startCache();

        //walk the list of existing device objects
        for (Object o : theInstance.deviceCache.keySet()) {
            String deviceID = (String) o;
            CoreHWDevice hwDevice;
            try {
                // Each candidate is resolved through the cache again, so a key whose node cannot
                // be loaded is logged and skipped instead of ending the search.
                hwDevice = findDeviceNode(session, deviceID);
            } catch (CoreNotFoundException e) {
                session.logError(1002, "Cannot find device node: " + e);
                continue;
            }

            //get the mac address and see if it matches
            String macFound = hwDevice.getAttribute(CoreNode.MAC_ADDRESS);
            if (!macFound.equalsIgnoreCase(macSought)) continue;

            //get the network number of the device and see if it matches the one we seek
            int networkNumberFound = ((CoreNetwork) hwDevice.getParent()).getNetworkNumber();
            if (networkNumberFound != networkNumberSought) continue;

            //we found it, so just return it
            return hwDevice;
        }

        //if we got here, we couldn't find it
        return null;
    }
}
