/*
 * Watches the driver definitions under the root data session's GCP definition base, and tells
 * registered listeners when a driver that supports an internal web app appears or disappears. When
 * the singleton is created, its inner session listener takes a snapshot of the current drivers and
 * is then registered with the root session. On each change notification, that listener compares
 * its snapshot with the current children and calls load or unload with the driver's file under the
 * system directory. Listeners registered later can call notifyOfExistingDrivers to receive load
 * calls for app drivers that are already present.
 */
package com.callazo.green.core.ui.driver;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DirtyData;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.SessionChangeListener;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Responsible for managing the life-cycle of drivers that support internal
 * web applications. Most web application's life cycle corresponds to the
 * life cycle of the driver. Presently, life cycle events are LOAD and UNLOAD.
 *  
 */
public class DriverLifecycle {

    private static final CJTrace trace = new CJTrace(DriverLifecycle.class);
    
    public static final DriverLifecycle singleton = new DriverLifecycle();

    /**
     * The linked set notifies listeners in registration order and ignores a second registration of
     * the same listener.
     */
    private Set<DriverLifecycleListener> listeners = new LinkedHashSet<DriverLifecycleListener>();
    /**
     * Field initializers run before the constructor body, so the snapshot of existing drivers is
     * taken before this listener is registered with the root session.
     */
    DriverSessionChangeListener sessionListener = new DriverSessionChangeListener();
    
    private DriverLifecycle() {
        CoreDataSession.getRootSession().registerListener(sessionListener);
    }

    public void registerLifecycleListener(DriverLifecycleListener listener){
        listeners.add(listener);
    }

    public void unregisterListener(DriverLifecycleListener listener){
        listeners.remove(listener);
    }

    public void notifyOfExistingDrivers(DriverLifecycleListener listener) {
        sessionListener.notifyListenerOfExisting(listener);
    }

    private void notifyLoaded(String gcpName) {
        final File gcpFile = getFileForGcp(gcpName);
        // load is sent only when the driver file exists on disk, whereas notifyUnloaded sends
        // unload whether or not the file exists.
        if (gcpFile.exists()) {
            listeners.forEach(l -> l.load(gcpFile));
        }
    }


    private void notifyUnloaded(String gcpName) {
        final File gcpFile = getFileForGcp(gcpName);
        listeners.forEach(l -> l.unload(gcpFile));
    }

    @NotNull
    private File getFileForGcp(String gcpName) {
        String driverFilePath = EquipmentDefinitionBuilder.getDriverFilePath(gcpName);
        return new File(Core.getSystemDirectory(), driverFilePath);
    }

    public boolean isDriverWithWebapp(CoreNode gcpEntry){
        try {
            CoreNode driverInfo = gcpEntry.getChild(RefName.DRIVER_INFO);
            // A driver counts as web-app capable only when its driver-info child has a
            // supports_internal_webapp child whose value is true. A missing child at either level
            // is caught and reads as false.
            return driverInfo.getChild("supports_internal_webapp").getBooleanAttribute(CoreNode.VALUE);
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    public boolean isDriverWithWebapp(CoreEquipmentNode equipmentNode){
        try {
            // Equipment whose GCP definition cannot be found also reads as false.
            return isDriverWithWebapp(equipmentNode.getGCPDefinition());
        } catch (CoreNotFoundException e) {
            return false;
        }

    }

    private class DriverSessionChangeListener implements  SessionChangeListener{
        /**
         * existingDrivers holds every known reference name and also serves as the lock.
         * existingAppDrivers is the subset whose definition supported a web app when the name was
         * first seen.
         */
        private Set<String> existingDrivers = new LinkedHashSet<String>();
        private Set<String> existingAppDrivers = new LinkedHashSet<String>();

        public DriverSessionChangeListener(){
            CoreNode gcpBase = EquipmentDefinitionBuilder.getGcpDefinitionBase(CoreDataSession.getRootSession());
            for (CoreNode gcp : gcpBase.getChildren()) {
                existingDrivers.add(gcp.getReferenceName());
                if (isDriverWithWebapp(gcp)){
                    existingAppDrivers.add(gcp.getReferenceName());
                }
            }
        }

        public void changedDbids(List<DirtyData> dbids){
            synchronized (existingDrivers){
                CoreNode gcpBase = EquipmentDefinitionBuilder.getGcpDefinitionBase(CoreDataSession.getRootSession());
                // This starts as a copy of all known names. Each name still present is removed in
                // the loop, so afterwards it holds only the names that have vanished from the
                // base.
                Set<String> deletedDrivers = new LinkedHashSet<String>(existingDrivers);
                for (CoreNode gcp : gcpBase.getChildren()) {
                    final String name = gcp.getReferenceName();
                    // Only names not seen before are tested for web-app support, so a driver that
                    // is already known is never loaded again. For example, with known {a, b} and
                    // current children {b, c}, where c has a web app, c is loaded and a is left as
                    // deleted.
                    if (!existingDrivers.contains(name)){
                        existingDrivers.add(name);
                        if (isDriverWithWebapp(gcp)){
                            if (trace.detail) {
                                trace.info("GCPs changed to add " + name);
                            }
                            notifyLoaded(name);
                            existingAppDrivers.add(name);
                        }
                    }
                    deletedDrivers.remove(name);
                }
                for (String name : deletedDrivers) {
                    // unload goes out only for names recorded as app drivers. Both sets then drop
                    // the name, so if it comes back it is treated as new.
                    if (existingAppDrivers.contains(name)){
                        if (trace.detail) {
                            trace.info("GCPs changed to remove " + name);
                        }
                        notifyUnloaded(name);                        
                    }
                    existingDrivers.remove(name);
                    existingAppDrivers.remove(name);
                }
            }

        }

        public void notifyListenerOfExisting(DriverLifecycleListener listener) {
            // Takes the same lock as changedDbids, so the app-driver set is not changed while it
            // is being iterated here.
            synchronized (existingDrivers) {
                for (String driverName : existingAppDrivers) {
                    final File fileForGcp = getFileForGcp(driverName);
                    if (fileForGcp.exists()) {
                        listener.load(fileForGcp);
                    }
                }
            }
        }
    }
}
