package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.addonsupport.bacnet.data.BACnetAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetRouterEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;

import java.util.Optional;

/**
 * Every callback has an empty default, so implementors override only the network messages they
 * care about.
 */
public interface NetworkMessageListener {

    default void onIAmRouterToNetwork(BACnetRouterEntry routerEntry) {
    }

    default void onNetworkNumberIs(BACnetAddress sourceAddress) {
    }

    /**
     * The router entry is absent when the reject message cannot be tied to a known router.
     */
    default void onRejectMessage(int reason, Optional<BACnetRouterEntry> optRouterEntry) {
    }

    default void onIAm(BACnetObjectIdentifier deviceObjectIdentifier, BACnetUnsigned maxLength, BACnetEnumerated segmentation, BACnetUnsigned vendorID){
    }

    default void onIHave(BACnetObjectIdentifier device, BACnetObjectIdentifier objectIdentifier, BACnetString objectName) {
    }

    /**
     * Called when there is an error on a datalink.
     * @param networkNumber The network number of the datalink experiencing the error.
     * @param errorMessage  A string describing the error.
     */
    default void onDLError(int networkNumber, String errorMessage, Optional<Exception> optException) {
    }

    /**
     * Called when the foreign device table of a datalink changes.
     * @param networkNumber The network number of the datalink.
     */
    default void onFDTChange(int networkNumber) {
    }

    /**
     * Called when the network address specified in the packet conflicts with the router table entry
     * @param souceNetworkNumber is one of the known networks
     * @param conflictNetworkNumber is the network number in the incoming packet
     */
    default void onNetworkNumberIsConflict(int souceNetworkNumber, int conflictNetworkNumber) {
    }
}
