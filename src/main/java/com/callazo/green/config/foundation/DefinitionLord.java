/*
 * Loads device definitions for each enabled protocol from the database session into seven static
 * lists shared by every instance, and reports progress to observers. loadDefinitions clears all
 * lists, walks the vendor nodes of each protocol and appends each vendor's module, router and
 * half-router definitions, firing devicesLoaded after each list grows and allDevicesLoaded at the
 * end. It runs either on the calling thread or on a background thread started by runAsync and
 * later joined with waitForAsync. A volatile stop flag lets another thread cut the load short
 * between vendors and protocols.
 */
package com.callazo.green.config.foundation;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DefinitionLord {
    private DatabaseLord databaseLord;


    public interface DefinitionLoaderObserver {
        void allDevicesLoaded(DefinitionLord definitionLord);
        void devicesLoaded(LoadedItem loadedItem);
    }

    /**
     * One value per list; devicesLoaded carries the value whose list just grew, fired once per
     * vendor rather than once per protocol.
     */
    public enum LoadedItem {BACnetDevices, BACnetDeviceRouters, BACnetDeviceHalfRouters, CMnetDevices, CMnetDeviceRouters, CCNDevices, CCNDeviceRouters}


    /**
     * Static, so every DefinitionLord fills and clears the same lists; the getters below hand out
     * these live lists, whose contents change while a load runs.
     */
    private static List<DeviceDefinitionChoice> BACnetDevices = new ArrayList<DeviceDefinitionChoice>();
    private static List<DeviceDefinitionChoice> BACnetDeviceRouters = new ArrayList<DeviceDefinitionChoice>();
    private static List<DeviceDefinitionChoice> BACnetDeviceHalfRouters = new ArrayList<DeviceDefinitionChoice>();
    private static List<DeviceDefinitionChoice> CMnetDevices = new ArrayList<DeviceDefinitionChoice>();
    private static List<DeviceDefinitionChoice> CMnetDeviceRouters = new ArrayList<DeviceDefinitionChoice>();
    private static List<DeviceDefinitionChoice> CcnDevices = new ArrayList<DeviceDefinitionChoice>();
    private static List<DeviceDefinitionChoice> CcnDeviceRouters = new ArrayList<DeviceDefinitionChoice>();

    public static List<DeviceDefinitionChoice> getBacnetDevices() {
        return BACnetDevices;
    }

    public static List<DeviceDefinitionChoice> getBacnetDeviceRouters() {
        return BACnetDeviceRouters;
    }

    public static List<DeviceDefinitionChoice> getBacnetDeviceHalfRouters() {
        return BACnetDeviceHalfRouters;
    }

    public static List<DeviceDefinitionChoice> getCMnetDevices() {
        return CMnetDevices;
    }

    public static List<DeviceDefinitionChoice> getCMnetDeviceRouters() {
        return CMnetDeviceRouters;
    }

    public static List<DeviceDefinitionChoice> getCcnDevices() {
        return CcnDevices;
    }

    public static List<DeviceDefinitionChoice> getCcnDeviceRouters() {
        return CcnDeviceRouters;
    }

    /**
     * Each has* method reports whether its list is currently non-empty, which is false before any
     * load and after unload or a fresh clear.
     */
    public static boolean hasBacnetDevices() {
        return BACnetDevices.size() > 0;
    }

    public static boolean hasBacnetDeviceRouters() {
        return BACnetDeviceRouters.size() > 0;
    }

    public static boolean hasBacnetDeviceHalfRouters() {
        return BACnetDeviceHalfRouters.size() > 0;
    }

    public static boolean hasCMnetDevices() {
        return CMnetDevices.size() > 0;
    }

    public static boolean hasCMnetDeviceRouters() {
        return CMnetDeviceRouters.size() > 0;
    }

    public static boolean hasCcnDevices() {
        return CcnDevices.size() > 0;
    }

    public static boolean hasCcnDeviceRouters() {
        return CcnDeviceRouters.size() > 0;
    }

    /**
     * Starts true, so a lord that never loaded reports finished; it is false only while
     * loadDefinitions is past the database check.
     */
    public boolean isFinished() {
        return isFinished;
    }

    /**
     * Only raises the flag; loadDefinitions resets it at its start, so a request made before a
     * load begins is dropped.
     */
    public void setStopIsRequested() {
        this.stopIsRequested = true;
    }

    /**
     * Volatile so that a write from another thread is seen by the loader thread on its next check.
     */
    private volatile boolean stopIsRequested = false;
    private boolean isFinished = true;
    private ObservableOverlord observableOverlord = new ObservableOverlord();
    private static final CJTrace trace = new CJTrace(DefinitionLord.class);


    public DefinitionLord(DatabaseLord databaseLord) {
        this.databaseLord = databaseLord;
    }

    private LoaderThread asyncThread;

    /**
     * Keeps any exception thrown by loadDefinitions in ex instead of letting it escape run, so
     * waitForAsync can rethrow it on the waiting thread.
     */
    private class LoaderThread extends Thread {
        public Exception ex;

        public LoaderThread() {
            super("Device Loader Thread");
        }

        public void run() {
            try {
                loadDefinitions();
            }
            catch (Exception ex) {
                this.ex = ex;
            }
        }
    }

    public void runAsync() {
        asyncThread = new LoaderThread();
        // MIN_PRIORITY + 3 is 1 + 3 = 4, just below NORM_PRIORITY of 5, ranking the load below
        // threads at normal priority.
        asyncThread.setPriority(Thread.MIN_PRIORITY + 3);
        asyncThread.start();
    }

    /**
     * Returns at once when no loader thread was started.
     */
    public void waitForAsync() throws Exception {
        if (asyncThread != null) {
            try {
                // Raises the loader to NORM_PRIORITY + 1 = 6 since the caller now blocks on it;
                // any exception from this call is ignored so the join still happens.
                asyncThread.setPriority(Thread.NORM_PRIORITY + 1);
            }
            catch (Exception ignore) {
            }
            asyncThread.join();
            // Rethrows the stored exception on the caller's thread; asyncThread is cleared only
            // when the load ended without one.
            if(asyncThread.ex != null)
            	throw asyncThread.ex;
            asyncThread = null;
        }
    }


    public void loadDefinitions() {
        // Without a loaded database nothing is cleared or notified; the lord is marked finished
        // and any pending stop request is dropped.
        if (!databaseLord.isDatabaseLoaded()) {
            if (trace.general)
                trace.info("Deferring loading defintions");
            isFinished = true;
            stopIsRequested = false;
            return;
        }
        if (trace.general)
            trace.info("Loading defintions");
        isFinished = false;
        // Clearing the flag here means only stops requested during this load take effect.
        stopIsRequested = false;

        clearAllVectors();
        CoreDataSession session = databaseLord.getSession();

        // Get the devices from the Definitions database lord and cache them
        if (!stopIsRequested && CJProduct.doesBACnetProtocol())
            loadBACnetDevices(session);

        // Each protocol runs only if the product supports it and no stop was requested; a stop
        // skips the remaining protocols, but allDevicesLoaded still fires below.
        if (!stopIsRequested && CJProduct.doesCMnetProtocol())
            loadCMnetDevices(session);

        if (!stopIsRequested && CJProduct.doesCcnProtocol())
            loadCcnDevices(session);

        // Set before notifying so observers calling isFinished from the callback see true.
        isFinished = true;

        // Make a notification that all devices are loaded.
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((DefinitionLoaderObserver) observer).allDevicesLoaded(DefinitionLord.this);
            }
        });

    }


    private void clearAllVectors() {
        BACnetDevices.clear();
        BACnetDeviceRouters.clear();
        BACnetDeviceHalfRouters.clear();
        CMnetDevices.clear();
        CMnetDeviceRouters.clear();
        CcnDevices.clear();
        CcnDeviceRouters.clear();
    }

    private void loadBACnetDevices(CoreDataSession session) {
        // An empty vendor list, from a lookup error or no matching vendors, leaves all three
        // BACnet lists empty.
        final List<VendorDefinition> BACnetVendors = getVendorsWithDevices(session, "bacnet");
        for (VendorDefinition vendor : BACnetVendors) {
            // Stopping returns before the sort and the third-party move, leaving the partial lists
            // in load order.
            if (stopIsRequested)
                return;
            if (trace.general)
                trace.info("Getting devices for vendor "+vendor);
            BACnetDevices.addAll(vendor.getDevices("device-module"));
            notifyItemLoaded(LoadedItem.BACnetDevices);
            if (trace.general)
                trace.info("Getting device routers for vendor "+vendor);
            BACnetDeviceRouters.addAll(vendor.getDevices("device-router"));
            notifyItemLoaded(LoadedItem.BACnetDeviceRouters);
            if (trace.general)
                trace.info("Getting device half routers for vendor "+vendor);
            BACnetDeviceHalfRouters.addAll(vendor.getDevices("device-half-router"));
            notifyItemLoaded(LoadedItem.BACnetDeviceHalfRouters);
        }
        // Sorted with DeviceDefinitionChoice.compareTo, so ascending by display name, or reference
        // name if that is empty, ignoring case.
        Collections.sort(BACnetDevices);
        Collections.sort(BACnetDeviceRouters);
        Collections.sort(BACnetDeviceHalfRouters);

        makeThirdPartyFirstDevice();
    }

    /**
     * Moves a router whose reference name contains "third-party" to index 0, keeping the rest in
     * sorted order; if several match, the last one in sorted order is moved, and with none the
     * list is unchanged.
     */
    private void makeThirdPartyFirstDevice() {
        DeviceDefinitionChoice thirdParty = null;
        for(DeviceDefinitionChoice definition : BACnetDeviceRouters)
            if(definition.getReferenceName().contains("third-party"))
                thirdParty = definition;
        
        if(thirdParty != null) {
            BACnetDeviceRouters.remove(thirdParty);
            BACnetDeviceRouters.add(0, thirdParty);
        }
    }

    private void loadCMnetDevices(CoreDataSession session) {
        final List<VendorDefinition> CMnetVendors = getVendorsWithDevices(session, "cmnet");
        for (VendorDefinition vendor : CMnetVendors) {
            if (stopIsRequested)
                return;
            if (trace.general)
                trace.info("Getting devices for vendor "+vendor);
            CMnetDevices.addAll(vendor.getDevices("device-module"));
            // Re-sorted after each vendor so the list is ordered at every devicesLoaded
            // notification; the order is descending ignoring case, so "Zone" comes before "alpha".
            reverseSortByDefinitionName(CMnetDevices);
            notifyItemLoaded(LoadedItem.CMnetDevices);
            if (trace.general)
                trace.info("Getting device routers for vendor "+vendor);
            CMnetDeviceRouters.addAll(vendor.getDevices("device-router"));
            reverseSortByDefinitionName(CMnetDeviceRouters);
            notifyItemLoaded(LoadedItem.CMnetDeviceRouters);
        }
    }

    /**
     * Compares o2 to o1, which reverses the order, and reads getDisplayName directly, without the
     * reference-name fallback of toString.
     */
    private void reverseSortByDefinitionName(List<DeviceDefinitionChoice> devices) {
        Collections.sort(devices, new Comparator<DeviceDefinitionChoice>(){
                    public int compare(DeviceDefinitionChoice o1, DeviceDefinitionChoice o2) {
                        return o2.getDisplayName().compareToIgnoreCase(o1.getDisplayName());
                    }
                });

    }

    /**
     * CCN routers load before modules and neither list is sorted, so both keep the order in which
     * vendors and getDevices return them.
     */
    private void loadCcnDevices(CoreDataSession session) {
        final List<VendorDefinition> CcnVendors = getVendorsWithDevices(session, "ccn");
        for (VendorDefinition vendor : CcnVendors) {
            if (stopIsRequested)
                return;
            if (trace.general)
                trace.info("Getting device routers for vendor "+vendor);
            CcnDeviceRouters.addAll(vendor.getDevices("device-router"));
            notifyItemLoaded(LoadedItem.CCNDeviceRouters);
            if (trace.general)
                trace.info("Getting devices for vendor "+vendor);
            CcnDevices.addAll(vendor.getDevices("device-module"));
            notifyItemLoaded(LoadedItem.CCNDevices);
        }
    }


    /**
     * Resolves defs/<protocol> under the session root, e.g. defs/bacnet, and keeps each
     * vendor-typed child that has a devicetypes child.
     */
    private List<VendorDefinition> getVendorsWithDevices(CoreDataSession session, String protocol) {
        try {
            List<VendorDefinition> results = new ArrayList<VendorDefinition>();
            CoreNode vendorRoot = session.getRoot().evalToNode("defs/" + protocol);
            // node type 8 is a vendor node
            List vendors =  vendorRoot.getChildrenByType((short) 8);
            Iterator i = vendors.iterator();
            while(i.hasNext()) {
                CoreNode vendorNode = (CoreNode)i.next();
                if(vendorNode.hasChild("devicetypes"))
                    results.add(new VendorDefinition(vendorNode));
            }
            return results;
        }
        catch (Exception e) {
            if (trace.on)
                trace.error("Error: ", e);
        }
        return Collections.emptyList();
    }


    /**
     * Static, so it clears the shared lists for every instance; it neither touches isFinished nor
     * notifies observers.
     */
    public static void unload() {
        BACnetDevices.clear();
        BACnetDeviceRouters.clear();
        BACnetDeviceHalfRouters.clear();
        CMnetDevices.clear();
        CMnetDeviceRouters.clear();
        CcnDevices.clear();
        CcnDeviceRouters.clear();
    }

    public void addDefinitionLoaderObserver(DefinitionLoaderObserver observer, boolean inEventQueue) {
        observableOverlord.addObserver(observer, false);
    }

    public void removeDefinitionLoaderObserver(DefinitionLoaderObserver observer) {
        observableOverlord.removeObserver(observer);
    }

    /**
     * The final parameter lets the anonymous notification read loadedItem.
     */
    private void notifyItemLoaded(final LoadedItem loadedItem) {
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((DefinitionLoaderObserver) observer).devicesLoaded(loadedItem);
            }
        });
    }


}
