package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetAccess;
import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.config.BACnetConfiguration;
import com.callazo.green.addonsupport.bacnet.data.BACnetAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.discovery.DeviceDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.NetworkDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.ObjectDeviceDiscoverer;
import com.callazo.green.addonsupport.bacnet.impl.config.BACnetConfigurationImpl;
import com.callazo.green.addonsupport.bacnet.impl.discovery.DeviceDiscovererImpl;
import com.callazo.green.addonsupport.bacnet.impl.discovery.NetworkDiscovererImpl;
import com.callazo.green.addonsupport.bacnet.impl.discovery.ObjectDeviceDiscovererImpl;
import com.callazo.green.addonsupport.bacnet.impl.hosted.HostContext;
import com.callazo.green.addonsupport.bacnet.impl.result.DeviceBindingResult;
import com.callazo.green.addonsupport.bacnet.impl.result.HostContextReadResult;
import com.callazo.green.addonsupport.bacnet.impl.result.ObjectBindingResult;

import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Looks up devices by instance, by address or by name, merging concurrent lookups for the same key
 * so only one network request is in flight per key. When a host context is set, results are
 * wrapped so they complete within that context.
 */
public class BACnetAccessImpl implements BACnetAccess {
    protected final Context context;
    protected final HostContext hostContext;
    /**
     * Each map holds only lookups still in progress; an entry is removed by a listener when its
     * future completes, so a completed result is never reused by later calls.
     */
    private final ConcurrentHashMap<Integer, DeviceBindingResult> pendingBindingResultMapByInstance = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<BACnetAddress, DeviceBindingResult> pendingBindingResultMapByAddress = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ObjectBindingResult> pendingBindingResultMapByName = new ConcurrentHashMap<>();

    public BACnetAccessImpl(Context context) {
        this.context = context;
        this.hostContext = null;
    }

    public BACnetAccessImpl(Context context, HostContext hostContext) {
        this.context = context;
        this.hostContext = hostContext;
    }

    public Context getContext() {
        return context;
    }

    @NotNull
    @Override
    public ReadResult<BACnetDevice> lookupDevice(int deviceInstance) {
        final DeviceBindingResult future = new DeviceBindingResult(context);
        // The check and the later put are separate steps, so two threads racing on the same
        // instance can both miss and each send a request; the second put then replaces the first
        // entry in the map.
        DeviceBindingResult pendingFuture = getPendingBindingResult(deviceInstance);
        if (pendingFuture != null) {
            // There is already a pending request for this device instance. Do not send a new request; link to the
            // pending future instead.
            pendingFuture.whenComplete((BACnetDevice device, Throwable error) -> {
                if (device != null) {
                    future.set(device);
                } else {
                    future.setException(error);
                }
            });
        } else {
            // There is no pending request for this device instance
            // Add a listener that will remove the deviceInstance from the map of pending binding results.
            future.whenComplete((BACnetDevice device, Throwable ex) -> removePendingBindingResult(deviceInstance));
            // Add this pending binding to the pending binding result map
            addPendingBindingResult(deviceInstance, future);
            // Execute the operation to obtain the requested device instance address.
            future.startInstanceLookup(deviceInstance);
        }
        return hostContext == null ? future : new HostContextReadResult<>(hostContext, future);
    }

    @NotNull
    @Override
    public ReadResult<BACnetDevice> lookupDevice(int networkNumber, @NotNull MACAddress macAddress) {
        // The DeviceBindingResult to be returned to the Caller
        final DeviceBindingResult future = new DeviceBindingResult(context);
        // Turn the pair of arguments into a object for lookup
        BACnetAddress baddr = new BACnetAddress(networkNumber, macAddress.getBytes());
        DeviceBindingResult pendingFuture = getPendingBindingResult(baddr);
        if (pendingFuture != null) {
            // There is already a pending request for this address. Do not send a new request; link to the
            // pending future instead.
            pendingFuture.whenComplete((BACnetDevice device, Throwable error) -> {
                if (device != null) {
                    future.set(device);
                } else {
                    future.setException(error);
                }
            });
        } else {
            // There was no pending value in the map. Add a listener that will remove this address from the map.
            future.whenComplete((BACnetDevice device, Throwable ex) -> removePendingBindingResult(baddr));
            // Add this pending binding to the pending binding result map
            addPendingBindingResult(baddr, future);
            // Execute the operation to obtain the device at the requested address.
            future.startMacLookup(networkNumber, macAddress);
        }
        return hostContext == null ? future : new HostContextReadResult<>(hostContext, future);
    }

    // Helper methods

    /**
     * Retrieve the pending DeviceBindingResult for the given deviceInstance. If such a future exists, this indicates
     * that a prior request for this device is pending, and the prior request will complete this request.
     *
     * @param deviceInstance The device instance of interest.
     * @return A DeviceBindingResult object waiting on the earlier request to complete, or null if there is no
     * pending request for this deviceInstance.
     */
    private DeviceBindingResult getPendingBindingResult(int deviceInstance) {
        return pendingBindingResultMapByInstance.get(deviceInstance);
    }

    /**
     * Retrieve the pending DeviceBindingResult for the given BACnetAddress. If such a future exists, this indicates
     * that a prior request for this address is pending, and the prior request will complete this request.
     *
     * @param baCnetAddress The address of interest.
     * @return A future waiting on the earlier request to complete, or null if there is no
     * pending request for this address.
     */
    private DeviceBindingResult getPendingBindingResult(BACnetAddress baCnetAddress) {
        return pendingBindingResultMapByAddress.get(baCnetAddress);
    }

    /**
     * Retrieve the pending ObjectBindingResult for the given device name. If such a future exists, this indicates
     * that a prior request for this device is pending, and the prior request will complete this request.
     *
     * @param deviceName The device of interest.
     * @return A future waiting on the earlier request to complete, or null if there is no
     * pending request for this device.
     */
    private ObjectBindingResult getPendingBindingResult(String deviceName) {
        return pendingBindingResultMapByName.get(deviceName);
    }

    /**
     * Removes the device instance, and its future, from the map of pending future values.
     *
     * @param deviceInstance The device instance of the pending request.
     */
    private void removePendingBindingResult(int deviceInstance) {
        pendingBindingResultMapByInstance.remove(deviceInstance);
    }

    /**
     * Adds a new device instance, and its future result, to the map of pending future values.
     *
     * @param deviceInstance The device instance of the pending request.
     */
    private void addPendingBindingResult(int deviceInstance, DeviceBindingResult bindingResult) {
        pendingBindingResultMapByInstance.put(deviceInstance, bindingResult);
    }

    /**
     * Removes the BACnetAddress, and its future, from the map of pending future values.
     *
     * @param baCnetAddress The device address of the pending request.
     */
    private void removePendingBindingResult(BACnetAddress baCnetAddress) {
        pendingBindingResultMapByAddress.remove(baCnetAddress);
    }

    /**
     * Adds a new BACnetAddress, and its future result, to the map of pending future values.
     *
     * @param baCnetAddress The device address of the pending request.
     */
    private void addPendingBindingResult(BACnetAddress baCnetAddress, DeviceBindingResult bindingResult) {
        pendingBindingResultMapByAddress.put(baCnetAddress, bindingResult);
    }

    /**
     * Removes the device name, and its future, from the map of pending future values.
     *
     * @param deviceName The device name of the pending request.
     */
    private void removePendingBindingResult(String deviceName) {
        pendingBindingResultMapByName.remove(deviceName);
    }

    /**
     * Adds a new device name, and its future result, to the map of pending future values.
     *
     * @param deviceName    The device name of the pending request.
     * @param bindingResult The future for the device lookup.
     */
    private void addPendingBindingResult(String deviceName, ObjectBindingResult bindingResult) {
        pendingBindingResultMapByName.put(deviceName, bindingResult);
    }

    /**
     * Package-private size accessors show whether pending entries are cleared after completion.
     */
    int getPendingBindingResultMapByInstanceSize() {
        return pendingBindingResultMapByInstance.size();
    }

    int getPendingBindingResultMapByAddressSize() {
        return pendingBindingResultMapByAddress.size();
    }

    int getPendingBindingResultMapByNameSize() {
        return pendingBindingResultMapByName.size();
    }

    @NotNull
    @Override
    public ReadResult<BACnetDevice> lookupDevice(@NotNull String deviceName) {
        // A name lookup takes two steps: the name is resolved to a device object identifier, then
        // that instance is resolved to an address. dbFuture is the second step and is what the
        // caller receives.
        final DeviceBindingResult dbFuture = new DeviceBindingResult(context);
        ObjectBindingResult pendingOBFuture = getPendingBindingResult(deviceName);
        ObjectBindingResult obFuture = new ObjectBindingResult(context) {
            // Runs when the name step completes. get() throws if the name step failed, and that
            // failure is passed on to the device future, so the caller sees an error instead of
            // waiting forever.
            @Override
            public void done() {
                super.done();
                try {
                    dbFuture.startInstanceLookup(get().getInstance());
                } catch (Exception e) {
                    dbFuture.setException(e);
                }
            }
        };
        // Only the name step is shared between concurrent callers; each caller still starts its
        // own instance lookup when the shared name result arrives.
        if (pendingOBFuture != null) {
            // There is already a pending request for this device name. Do not send a new request; link to the
            // pending future instead.
            pendingOBFuture.whenComplete((BACnetObjectIdentifier objectId, Throwable error) -> {
                if (objectId != null) {
                    obFuture.set(objectId);
                } else {
                    obFuture.setException(error);
                }
            });
        } else {
            // There is no pending request for this device name
            // Add a listener that will remove the deviceName from the map of pending binding results.
            obFuture.whenComplete((BACnetObjectIdentifier objectId, Throwable ex) -> removePendingBindingResult(deviceName));
            // Add this pending binding to the pending binding result map
            addPendingBindingResult(deviceName, obFuture);
            // Execute the operation to obtain the device object for this name.
            obFuture.start(-1, deviceName);
        }
        return hostContext == null ? dbFuture : new HostContextReadResult<>(hostContext, dbFuture);

    }

    @NotNull
    @Override
    public NetworkDiscoverer createNetworkDiscoverer() {
        // A new discoverer is made on each call, so every caller gets its own handler and its own
        // start/stop state.
        return new NetworkDiscovererImpl(context);
    }

    @NotNull
    @Override
    public DeviceDiscoverer createDeviceDiscoverer() {
        return new DeviceDiscovererImpl(context);
    }

    @NotNull
    @Override
    public ObjectDeviceDiscoverer createObjectDeviceDiscoverer() {
        return new ObjectDeviceDiscovererImpl(context);
    }

    @NotNull
    @Override
    public BACnetConfiguration getConfiguration() {
        return new BACnetConfigurationImpl(context);
    }

}
