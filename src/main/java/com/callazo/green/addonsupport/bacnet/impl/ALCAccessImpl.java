/*
 * Extends the base access with device creation and lookup through address bindings kept in the
 * Context, plus priority elevation, private transfer and per-network views. Each lookup asks the
 * context for a binding and, when found, wraps its device id, network and MAC in a new
 * BACnetDeviceImpl; createDevice instead adds a binding first.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.BACnetNetwork;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.api.ALCAccess;
import com.callazo.green.addonsupport.bacnet.api.ServiceFrameworkPriority;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.PrivateTransferHandler;
import com.callazo.green.addonsupport.bacnet.impl.hosted.HostContext;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressImpl;
import com.callazo.green.addonsupport.bacnet.impl.privatetransfer.PrivateTransferHandlerImpl;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ALCAccessImpl extends BACnetAccessImpl implements ALCAccess {

    public ALCAccessImpl(Context context) {
        super(context);
    }

    public ALCAccessImpl(Context context, HostContext hostContext) {
        super(context, hostContext);
    }

    public int getDeviceInstance() {
        // Follows the context's client processor to its protocol's device and returns that
        // device's instance number.
        return context.getClientProcessor().getProtocol().getDevice().getInstance();
    }

    @Override
    @NotNull
    public BACnetDevice createDevice(int deviceId, int net, MACAddress mac) {
        // Records the device-to-address binding in the same context that findKnownDevice queries,
        // before the device object is built.
        context.addAddressBinding(new BACnetAddressBinding(deviceId, new BACnetAddress(net, mac.getBytes())));
        return new BACnetDeviceImpl(context, deviceId, net, mac);
    }

    @Override
    @Nullable
    public BACnetDevice findKnownDevice(int net, MACAddress mac) {
        BACnetAddressBinding binding = context.getAddressBinding(net, mac);
        if (binding != null) {
            // Checked only when assertions are enabled with -ea.
            assert net == binding.getAddress().getNetwork();
            BACnetAddress addr = binding.getAddress();
            // The device is built from the binding's stored address bytes and network, not from
            // the caller's MAC object.
            MACAddressImpl macinternal = MACAddressImpl.create(addr.getMacAddress());
            return new BACnetDeviceImpl(context, binding.getDevid(), addr.getNetwork(), macinternal);
        }
        return null;
    }

    @Override
    @Nullable
    public BACnetDevice findKnownDevice(int devId) {
        // Only the device instance is looked up here; network 0 is passed as "don't care".
        BACnetAddressBinding binding = context.getAddressBinding(devId, 0);
        // An unknown instance yields null; no network lookup is started here.
        if (binding != null) {
            assert devId == binding.getDevid();
            BACnetAddress addr = binding.getAddress();
            MACAddressImpl mac = MACAddressImpl.create(addr.getMacAddress());
            return new BACnetDeviceImpl(context, devId, addr.getNetwork(), mac);
        }
        return null;
    }

    @Override
    @NotNull
    public BACnetDevice createPriorityDevice(ServiceFrameworkPriority priority, BACnetDevice device){
        // The cast throws ClassCastException for any device not created as BACnetDeviceImpl, and
        // the priority is set on the passed object itself, so the same instance comes back already
        // elevated.
        BACnetDeviceImpl elevatedDevice = (BACnetDeviceImpl) device;
        elevatedDevice.setServicePriority(priority);
        return elevatedDevice;
    }

    @NotNull
    @Override
    public PrivateTransferHandler getPrivateTransferHandler() {
        // Each call returns a new handler bound to this context.
        return new PrivateTransferHandlerImpl(context);
    }

    @NotNull
    @Override
    public BACnetNetwork getNetwork(int networkNumber) {
        return new BACnetNetworkImpl(context, networkNumber);
    }

}
