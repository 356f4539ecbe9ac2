/*
 * Static factories that hide the implementation classes behind the initiator interfaces, so
 * callers get a ready request object from a few arguments. Confirmed services return a
 * BACnetConfirmedServiceInitiator typed by their reply, unconfirmed ones return the plain
 * interface, and the router query returns an NpduServiceInitiator instead.
 */
package com.callazo.green.addonsupport.bacnet.service.initiate;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.service.execute.npdu.WhoIsRouterNpduInitiator;
import com.callazo.green.addonsupport.bacnet.impl.service.initiate.ConfirmedPrivateTransferServiceInitiatorImpl;
import com.callazo.green.addonsupport.bacnet.impl.service.initiate.IAmInitiator;
import com.callazo.green.addonsupport.bacnet.impl.service.initiate.ReadPropertyInitiator;
import com.callazo.green.addonsupport.bacnet.impl.service.initiate.UnconfirmedPrivateTransferServiceInitiatorImpl;
import com.callazo.green.addonsupport.bacnet.impl.service.initiate.WhoIsInitiator;
import com.callazo.green.addonsupport.bacnet.privatetransfer.initiate.ConfirmedPrivateTransferInitiator;
import com.callazo.green.addonsupport.bacnet.privatetransfer.initiate.UnconfirmedPrivateTransferInitiator;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.service.initiate.npdu.NpduServiceInitiator;

import org.jetbrains.annotations.NotNull;

public class StandardBACnetServiceInitiators {
    /**
     * The reply type P follows from the property definition, so parseResponse yields the same
     * BACnetAny subtype that propDef names.
     */
    @NotNull
    public static <P extends BACnetAny> BACnetConfirmedServiceInitiator<P> readProperty(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef){
        return new ReadPropertyInitiator<>(object, propDef);
    }

    /**
     * Overload resolution on the argument type picks this confirmed form or the unconfirmed one
     * below; only this one carries a reply type T.
     */
    @NotNull
    public static <T> BACnetConfirmedServiceInitiator<T> privateTransfer(@NotNull ConfirmedPrivateTransferInitiator<T> pt){
        return new ConfirmedPrivateTransferServiceInitiatorImpl<>(pt);
    }

    @NotNull
    public static BACnetUnconfirmedServiceInitiator privateTransfer(@NotNull UnconfirmedPrivateTransferInitiator pt){
        return new UnconfirmedPrivateTransferServiceInitiatorImpl<>(pt);
    }

    /**
     * low and high are passed on unchecked and in this order.
     */
    @NotNull
    public static BACnetUnconfirmedServiceInitiator whoIs(@NotNull int low, @NotNull int high){
        return new WhoIsInitiator(low,high);
    }

    @NotNull
    public static BACnetUnconfirmedServiceInitiator iAm(int deviceInstance, int maxApduAccepted, int segmentationSupportedEnum, int publicVendorId){
        return new IAmInitiator(deviceInstance,maxApduAccepted,segmentationSupportedEnum,publicVendorId);
    }

    @NotNull
    public static NpduServiceInitiator whoIsRouter(int searchForNetwork){
        // The cast keeps only the low 16 bits, so 65535 becomes -1 and 65536 becomes 0.
        return new WhoIsRouterNpduInitiator((short)searchForNetwork);
    }
}
