/*
 * Simulates BACnet device discovery on top of a MockBacnetDiscoveryDataAccessLayer, keeping one
 * MockDeviceData bean per DeviceAddress in beansByAddress. setDataAccessLayer must run first: it
 * seeds beans from the data tree and installs a listener that adds and removes beans as nodes
 * change. sendBroadcast invents five devices, while deepScan, upload and quickScan sleep, cycle
 * bean states and count progress steps. Every state change goes through fake_notifyObservers,
 * which writes the derived UI state into the data entries before telling registered observers.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AbstractChangeWatcherGlobal;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.discovery.bacnet.DeviceAddress;
import com.callazo.green.discovery.bacnet.DeviceData;
import com.callazo.green.discovery.bacnet.Discovery;
import com.callazo.green.discovery.bacnet.DiscoveryKey;
import com.callazo.green.discovery.bacnet.DiscoveryState;
import com.callazo.green.discovery.bacnet.InvalidDeviceAddressException;
import com.callazo.green.discovery.bacnet.progress.DiscoveryObserver;
import com.callazo.green.discovery.bacnet.progress.Phase;
import com.callazo.green.discovery.bacnet.progress.ProblemReporter;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.GenericDataEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MockUIDeviceFinder implements Discovery {
    /**
     * Sleep in milliseconds for each simulated scan; an upload waits ten times this, 5000 ms by
     * default. Being static, it applies to every instance.
     */
    public static int SCAN_DELAY = 500;
    public static int DISCOVER_DELAY = 300;
    /**
     * Progress counters for the running deepScan or upload, zeroed when the run ends.
     */
    int stepsCompleted;
    int stepsTotal;
    boolean canceled = false;
    /**
     * An entry with no address is stored under the null key, so a later address-less entry
     * replaces it.
     */
    Map<DeviceAddress, MockDeviceData> beansByAddress = new HashMap<DeviceAddress, MockDeviceData>();
    MockBacnetDiscoveryDataAccessLayer dataAccess;
    /**
     * Next instance number and dbid for generated devices; they only grow, across all broadcasts.
     */
    int deviceInstance = 1610200;
    int deviceDbid = 80000;
    DiscoveryKey netKey;
    public MockUIDeviceFinder(DiscoveryKey netKey)
    {
        this.netKey = netKey;
    }

    public void setDataAccessLayer(MockBacnetDiscoveryDataAccessLayer dataAccess) {
        this.dataAccess = dataAccess;


        // Null asks for the top-level entries; this walk ends before the listener is installed, so
        // pre-existing entries enter as EXISTING without notifying observers.
        List<DataEntry> children = dataAccess.getChildren(null);
        for (DataEntry child : children) {
            initializeData(child);
        }

        dataAccess.setListener(new MockListener());
    }

    /**
     * Depth-first: network and equipment entries get no bean of their own, but their children are
     * still visited.
     */
    private void initializeData(DataEntry entry)
    {
        if(entry.getAttribute(DiscoveryDataAttribute.IsNetwork.attr()) != Boolean.TRUE &&
           entry.getAttribute(DiscoveryDataAttribute.IsEquipment.attr()) != Boolean.TRUE)
        {
            addBean(entry, DiscoveryState.EXISTING, false);
        }

        List<DataEntry> children = dataAccess.getChildren(entry);
        for (DataEntry child : children) {
            initializeData(child);
        }
    }

    /**
     * Without a DeviceAddress attribute the net and instance stay 0. With notify set, the entry
     * and observers are updated only after the bean is stored.
     */
    public DeviceData addBean(DataEntry entry, DiscoveryState state, boolean notify) {

        DeviceAddress address = (DeviceAddress) entry.getAttribute(DiscoveryDataAttribute.DeviceAddress.attr());

        MockDeviceData bean = new MockDeviceData();

        bean.setDbid((Long) entry.getId());

        if(address != null)
        {
            bean.setNet(address.getNetwork());
            bean.setDevInstance(address.getInstance());
        }

        bean.setRouter(Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsRouter.attr())));
        bean.setMacAddress(new byte[0]);
        bean.setDeviceName((String) entry.getAttribute(DiscoveryDataAttribute.DeviceName.attr()));
        bean.setMediaType(null);
        bean.setCoreState(state);

        beansByAddress.put(address, bean);
        if (notify)
            fake_notifyObservers(bean);

        return bean;
    }

    private void removeBean(Long dbid)
    {
        // Linear search by dbid; returning right after the removal stops the loop from going on
        // over a key set it has just changed, which would throw ConcurrentModificationException.
        for (DeviceAddress address : beansByAddress.keySet()) {
            DeviceData bean = beansByAddress.get(address);
            if(bean.getDbid().equals(dbid))
            {
                beansByAddress.remove(address);
                return;
            }
        }
    }

    /**
     * Net comes from the parent when it is a BACnet network, otherwise 0, and the map key is
     * rebuilt from net and instance; the bean is also pushed into the data layer.
     */
    public DeviceData addRealDeviceAsMockObject(CoreBACnetHWDevice device, boolean notify)
    {
        MockDeviceData bean = new MockDeviceData();

        bean.setDbid(device.getDbidObject());

        CoreNode node = device.getParent();
        if(node instanceof CoreBACnetNetwork)
            bean.setNet(((CoreBACnetNetwork)node).getNetworkNumber());
        else
            bean.setNet(0);

        bean.setDevInstance(device.getDeviceNumber());
        bean.setRouter(false);
        bean.setMacAddress(new byte[0]);
        bean.setDeviceName(device.getDisplayName());
        bean.setMediaType(null);
        bean.setCoreState(DiscoveryState.EXISTING);

        DeviceAddress deviceAddress = new DeviceAddress(bean.getNet(), bean.getDevInstance());

        beansByAddress.put(deviceAddress, bean);
        dataAccess.addDevice(bean);
        if (notify)
            fake_notifyObservers(bean);
        return bean;
    }


        public void sendBroadcast() {
        canceled = false;
        try {
            // Net -1 creates routers on the root IP network; any other number creates devices on
            // the MSTP network.
            if (getNet() == -1) {
                GenericDataEntry rootIpNetwork = (GenericDataEntry)dataAccess.queryById(MockBacnetDiscoveryDataAccessLayer.ROOT_NETWORK_DBID);
                int network = (Integer) rootIpNetwork.getAttribute(DiscoveryDataAttribute.Network.attr());
                for (int i = 0; i < 5; i++) {
                    // Arguments evaluate left to right, so on a fresh finder the first router gets
                    // dbid 80000 but name router80001 and instance 1610200, and with the
                    // increments below both counters then stand at 80002 and 1610202.
                    DataEntry router = dataAccess.createDevice(new Long(deviceDbid++), "router" + deviceDbid, "Router "+ deviceDbid, network, deviceInstance++, rootIpNetwork);
                    addBean(router, DiscoveryState.NEW, true);
                    deviceDbid++;
                    deviceInstance++;
                }
            } else {
                GenericDataEntry mstpNetwork = (GenericDataEntry)dataAccess.queryById(MockBacnetDiscoveryDataAccessLayer.MSTP_NETWORK_DBID);
                int network = (Integer) mstpNetwork.getAttribute(DiscoveryDataAttribute.Network.attr());
                for (int i = 0; i < 5; i++) {
                    // Here the counters advance only below: on a fresh finder the first device
                    // gets dbid 80000, name device80000 and instance 1610200.
                    DataEntry device = dataAccess.createDevice(new Long(deviceDbid), "device" + deviceDbid, "Device "+deviceDbid, network, deviceInstance, mstpNetwork);
                    addBean(device, DiscoveryState.NEW, true);
                    deviceDbid++;
                    deviceInstance++;
                }
            }
        } catch (CJException e) {
        }
    }

    public void setReporter(ProblemReporter reporter)
    {

    }

    public int getCompletedSteps() {
        return stepsCompleted;
    }

    public double getFractionCompleted() {
        return 0;
    }

    public String getMessage() {
        return null;
    }

    public int getTotalSteps() {
        return stepsTotal;
    }

    public boolean hasCancelled() {
        return canceled;
    }

    public void operationHasBeenCanceled() {
        canceled = true;
    }

    public void deepScan(List addresses) throws InvalidDeviceAddressException {
        validateDeviceAddresses(addresses);

        canceled = false;
        setCurrentPhase(Phase.DEEP_SCAN);
        stepsTotal = addresses.size();
        stepsCompleted = 0;

        // The cancel flag is checked before each address, so a cancel takes effect between scans;
        // addresses with no bean are skipped without counting a step.
        for (Iterator iterator = addresses.iterator(); iterator.hasNext() && !canceled;) {
            DeviceAddress address = (DeviceAddress) iterator.next();
            fake_scan(address);
        }
        stepsCompleted = 0;
        stepsTotal = 0;
        setCurrentPhase(Phase.NORMAL);
    }

    public void upload(List addresses) throws InvalidDeviceAddressException {
        validateDeviceAddresses(addresses);
        setCurrentPhase(Phase.UPLOAD);
        canceled = false;
        // Two steps per address, one from fake_scan and one from fake_upload; three addresses give
        // six.
        stepsTotal = addresses.size() * 2;
        stepsCompleted = 0;

        for (Iterator iterator = addresses.iterator(); iterator.hasNext() && !canceled;) {
            DeviceAddress address = (DeviceAddress) iterator.next();
            fake_scan(address);
            // Unlike fake_scan, this uses the bean directly, so each address passed must already
            // have a bean.
            MockDeviceData bean = beansByAddress.get(address);
            // BUSY overwrites the state the scan just chose and is announced before the long
            // upload sleep.
            bean.setCoreState(DiscoveryState.BUSY);
            fake_notifyObservers(bean);
            fake_upload(address);
        }
        stepsCompleted= 0;
        stepsTotal = 0;
        setCurrentPhase(Phase.NORMAL);
    }

    /**
     * Moves one known bean to the next cycled state at once, with no sleep and no step count;
     * unknown addresses are ignored.
     */
    public void quickScan(DeviceAddress address, Long restrictToEquipment) throws InvalidDeviceAddressException
    {
        validateDeviceAddress(address);

        MockDeviceData bean = beansByAddress.get(address);
        if (bean != null) {
                bean.setCoreState(fake_getScannedState());
                fake_notifyObservers(bean);
            }
    }



    public void cancel() {
        canceled = true;
    }

    /**
     * Copies the UI state derived from the bean onto its entry and onto each virtual reference of
     * it; a CJException leaves the rest unwritten.
     */
    private void updateData(DeviceData bean) {

        try {
            DataEntry entry = dataAccess.queryById(bean.getDbid());

            entry.setAttribute(DiscoveryDataAttribute.State.attr(), UIState.getUIState(bean));

            List<DataEntry> equipmentChildren = dataAccess.getVirtualReferences(entry);
            for (DataEntry equipment : equipmentChildren) {
                equipment.setAttribute(DiscoveryDataAttribute.State.attr(), UIState.getUIState(bean));
            }

        } catch (CJException e) {
        }
    }

    private void fake_notifyObservers(DeviceData bean) {
        // The data layer is updated before observers run, so an observer reading the entry sees
        // the new state.
        updateData(bean);
        for (DiscoveryObserver obs : observers) {
            obs.changed(bean);
        }
    }

    int equipmentDbid = 3201;
    private void fake_upload(DeviceAddress address) {
        MockDeviceData bean = beansByAddress.get(address);
        if (bean != null) {
            try {
                Thread.sleep(SCAN_DELAY * 10);
            } catch (InterruptedException e) {
            }

            try
            {
                DataEntry deviceEntry = dataAccess.queryById(bean.getDbid());
                // Also advances the device dbid counter, so each upload shifts later broadcast
                // dbids up by one.
                deviceDbid++;
                dataAccess.addEquipment(deviceEntry, equipmentDbid++, "Test Equipment ");
                // CONFIRMED and the step count are reached only when both data-layer calls
                // succeed; on a CJException the bean stays BUSY.
                bean.setCoreState(DiscoveryState.CONFIRMED);
                stepsCompleted++;
                fake_notifyObservers(bean);
            }
            catch(CJException e)
            {
            }

        }
    }


    private void fake_scan(DeviceAddress address) {
        MockDeviceData bean = beansByAddress.get(address);
        if (bean != null) {
            try {
                Thread.sleep(SCAN_DELAY);
            } catch (InterruptedException e) {
            }
            bean.setCoreState(fake_getScannedState());
            stepsCompleted++;
            fake_notifyObservers(bean);
        }
    }

    /**
     * Incremented before use, so the first call returns index 2; at the end it wraps to 2, so
     * indexes 0 and 1 never come back. With five constants the sequence is 2, 3, 4, 2, 3 and so
     * on; the enum needs at least three.
     */
    int stateIndex = 1;
    private DiscoveryState fake_getScannedState() {
        stateIndex++;
        if (stateIndex >= DiscoveryState.values().length) {
            stateIndex = 2;
        }
        return DiscoveryState.values()[stateIndex];
    }

    /**
     * Claims every change; added nodes become NEW beans with notification, and deleted nodes drop
     * their bean by dbid.
     */
    private class MockListener extends AbstractChangeWatcherGlobal {

        public boolean isChangeMine(Long dbid, CoreNode node, List<NodeAttribute> changed) {
            return true;
        }

        public void nodeAdd(Long dbid) {
            try {
                DataEntry entry = dataAccess.queryById(dbid);
                addBean(entry, DiscoveryState.NEW, true);

            } catch (CJException e) {
            }
        }

        public void nodeDelete(Object nodeKey, Long dbid) {
            removeBean(dbid);
        }
    }

    public Long getCurrentDeviceDbid() {
        return null;  
    }

    public boolean isBusy() {
        return false;  
    }

    public Phase getCurrentPhase() {
        return null;  
    }

    /**
     * A list, so an observer registered twice is notified twice and unregister removes one
     * occurrence.
     */
    List<DiscoveryObserver> observers = new ArrayList<DiscoveryObserver>();
    public void registerObserver(DiscoveryObserver obs) {
        observers.add(obs);
    }

    public void unregisterObserver(DiscoveryObserver obs) {
        observers.remove(obs);
    }

        /**
         * The value -1 switches sendBroadcast to router creation.
         */
        public int getNet() {
        return netKey.getNetworkNumber();
    }

    @Override
    public boolean isOnSameNetwork(Discovery discovery) {
        
        return false;
    }

    public void registerIPAddress(String address) {
    }

    public void unregisterIPAddress() {
    }
    
    @Override
    public Set<String> getPendingTasks() {
        return new HashSet<String>();
    }

    private void setCurrentPhase(Phase normal) 
    {

    }

    private void validateDeviceAddresses(List addresses) 
    {
        
    }

    private void validateDeviceAddress(DeviceAddress address) 
    {

    }
}
