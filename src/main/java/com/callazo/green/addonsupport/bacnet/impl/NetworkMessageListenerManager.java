/*
 * Fans out stack events to registered listeners. stackEvent picks a handler by the integer message
 * type and casts the payload to the type that handler expects. Each handler converts
 * protocol-layer objects into the addon data types and then calls the matching listener method on
 * every registered listener. The listener list is the only shared state, and events whose type
 * matches no case are ignored.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.api.NetworkMessageListener;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetRouterEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkManager;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectMessage;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddressBinding;
import com.callazo.green.comm.bacnet.protocol.DataLinkError;
import com.callazo.green.commbase.StackListener;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMessageListenerManager implements StackListener {

    /**
     * A copy-on-write list lets listeners be added or removed from other threads, or from inside a
     * callback, while a dispatch is running; that dispatch carries on over the list as it was when
     * it began. Adding the same listener twice makes it receive each event twice, and remove takes
     * away one occurrence.
     */
    private Collection<NetworkMessageListener> notifiers = new CopyOnWriteArrayList<>();

    public final void registerListener(NetworkMessageListener nml) {
        notifiers.add(nml);
    }

    public final void unregisterListener(NetworkMessageListener nml) {
        notifiers.remove(nml);
    }

    @Override
    public void stackEvent(int msgType, Object payload) {
        // Each case assumes the payload has the class it is cast to; a payload of another class
        // throws ClassCastException out of stackEvent, and no listener is called.
        switch (msgType) {
            case 7:
                BACnetAddressBinding binding = (BACnetAddressBinding) payload;
                onIAm(binding);
                break;
            case 9:
                BACnetObjectBinding objectBinding = (BACnetObjectBinding) payload;
                onIHave(objectBinding);
                break;
            case 2:
                BACnetRouterAddress address = (BACnetRouterAddress) payload;
                onIAmRouterToNetwork(address);
                break;
            case 13:
                DataLinkError dlError = (DataLinkError) payload;
                onDLError(dlError);
                break;
            case 14:
                // Unboxing needs a non-null Integer payload; a null here throws
                // NullPointerException.
                int networkNumber = (Integer)payload;
                onFDTChange(networkNumber);
                break;
            case 15:
                BACnetDataLinkManager.DataLinkInfo dataLinkInfo = (BACnetDataLinkManager.DataLinkInfo) payload;
                // Only the two network numbers are passed on, not the DataLinkInfo itself.
                onNetworkNumberIsConflict(dataLinkInfo.getNetworkNumber(),
                                          dataLinkInfo.getLastNNIConflictNetworkNumber());
                break;
            case 3:
                BACnetRejectMessage rejectMessage = (BACnetRejectMessage) payload;
                onRejectMessage(rejectMessage);
                break;
            case 12:
                BACnetAddress sourceAddress = (BACnetAddress) payload;
                onNetworkNumberIs(sourceAddress);
                break;
        }
    }

    /*
     *  Converts the BACnetAddressBinding fields into an object identifier, BACnetUnsigned values
     *  and a BACnetEnumerated for segmentation support, then reports them to the listeners.
     */
    private void onIAm(BACnetAddressBinding binding) {
        // Returning early skips building wrapper objects that nobody would receive.
        if (notifiers.isEmpty()) return;
        final BACnetObjectIdentifier id = new BACnetObjectIdentifier(binding.getDevid());
        final BACnetUnsigned max_apduAccepted = new BACnetUnsigned(binding.getMaxApdu());
        final BACnetEnumerated segSupported = new BACnetEnumerated(binding.getSegSupport());
        final BACnetUnsigned vendor = new BACnetUnsigned(binding.getVendorId());
        // The same wrapper instances are passed to every listener rather than built once per
        // listener.
        notifiers.forEach(listener -> listener.onIAm(id, max_apduAccepted, segSupported, vendor));
    }

    private void onIHave(BACnetObjectBinding objectBinding) {
        if (notifiers.isEmpty()) return;

        final BACnetObjectIdentifier deviceId = new BACnetObjectIdentifier(objectBinding.getDevID());
        final BACnetObjectIdentifier objectId = new BACnetObjectIdentifier(objectBinding.getObjID());
        final BACnetString objectName = new BACnetString(objectBinding.getName());
        notifiers.forEach(listener -> listener.onIHave(deviceId, objectId, objectName));
    }

    /**
     * Wraps the address in a BACnetRouterEntry with BACnetUnsigned for the network and performance,
     * and a BACnetEnumerated for the status attributes, then passes the routerEntry to notifiers.
     *
     * @param address the BACnetRouterAddress that will be transformed then reported.
     */
    private void onIAmRouterToNetwork(BACnetRouterAddress address) {
        if (notifiers.isEmpty()) return;

        BACnetRouterEntry routerEntry = new BACnetRouterEntry(
                new BACnetUnsigned(address.getNetwork()),
                new BACnetOctetString(address.getMacAddress()),
                new BACnetEnumerated(address.getStatus().getValue()),
                new BACnetUnsigned(address.getPerformance())
                );

        notifiers.forEach(listener -> listener.onIAmRouterToNetwork(routerEntry));

    }

    /*
        extracts the errorMessage, network, and exception out of the payload to allow for creation and reporting
        of available information regarding the DLError that occurred.
     */
    private void onDLError(DataLinkError dlError) {
        if (notifiers.isEmpty()) return;

        // The fields are read once before dispatch, so every listener sees the same network,
        // message and Optional exception.
        final int network = dlError.getNetwork();
        final String msg = dlError.getErrorMessage();
        final Optional<Exception> optException = dlError.getException();
        notifiers.forEach (listener -> listener.onDLError(network ,msg, optException));
    }

    private void onFDTChange(int networkNumber) {
        // No empty check is needed here: there is nothing to build first, and forEach on an empty
        // list calls nothing.
        notifiers.forEach (listener -> listener.onFDTChange(networkNumber));
    }

    private void onNetworkNumberIsConflict(int sourceNetworkNumber, int conflictNetworkNumber) {
        notifiers.forEach (listener -> listener.onNetworkNumberIsConflict(sourceNetworkNumber, conflictNetworkNumber));
    }
    private void onRejectMessage(BACnetRejectMessage rejectMessage) {
        if (notifiers.isEmpty()) return;

        final BACnetRouterAddressBinding binding = rejectMessage.getBinding();
        // routerAddress is null exactly when binding is null, and it is dereferenced only in the
        // branch where binding is non-null.
        final BACnetRouterAddress routerAddress = binding == null ? null : binding.getAddress();

        Optional<BACnetRouterEntry> optionalEntry;
        if (binding == null) {
            optionalEntry = Optional.empty();
        } else {
            // This is built like the entry in onIAmRouterToNetwork, except that the network number
            // comes from the binding rather than from the router address.
            BACnetRouterEntry routerEntry = new BACnetRouterEntry(
                    new BACnetUnsigned(binding.getNetwork()),
                    new BACnetOctetString(routerAddress.getMacAddress()),
                    new BACnetEnumerated(routerAddress.getStatus().getValue()),
                    new BACnetUnsigned(routerAddress.getPerformance())
                    );
            optionalEntry = Optional.of(routerEntry);
        }

        // Listeners get an empty Optional when the reject carried no router binding.
        notifiers.forEach (listener -> listener.onRejectMessage(rejectMessage.getReason(), optionalEntry));
    }

    private void onNetworkNumberIs(BACnetAddress sourceAddress) {
        if (notifiers.isEmpty()) return;

        // The fully qualified name separates the addon data BACnetAddress built here from the
        // protocol BACnetAddress taken as the parameter; only the network number and MAC address
        // are carried over.
        final com.callazo.green.addonsupport.bacnet.data.BACnetAddress bsourceAddress =
                new com.callazo.green.addonsupport.bacnet.data.BACnetAddress(
                        new BACnetUnsigned(sourceAddress.getNetwork()),
                        new BACnetOctetString(sourceAddress.getMacAddress()));
        notifiers.forEach (listener -> listener.onNetworkNumberIs(bsourceAddress));
    }
}
