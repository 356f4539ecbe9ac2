/*
 * Sends one subscribe or unsubscribe request for each object/property pair in a PropertiesSpec to
 * a target device, and collects the results in the order the pairs are visited. The constructor
 * that is used sets the mode. The six-argument one subscribes with the given confirmation flag and
 * lifetime, and the four-argument one unsubscribes. start() sends present-value to the object-wide
 * SubscribeCOV service and every other property to SubscribeCOVProperty. Each request is built
 * through the chained setters of SubscribeCOVInitiate or SubscribeCOVPropertyInitiate.
 */
package com.callazo.green.addonsupport.bacnet.impl.cov;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SubscribeCOVContext {
    private final Context context;
    private final PropertiesSpec spec;
    private final BACnetDevice targetDevice;
    /**
     * Copied into every request, so that a subscription and its later cancellation carry the same
     * process identifier.
     */
    private final int processIdentifier;
    private final long lifeTime;
    private final boolean confirmed;
    private final boolean unsubscribe;

    public SubscribeCOVContext(Context context, BACnetDevice device, boolean confirmed, int processIdentifier, long lifeTime, PropertiesSpec spec) {
        this.context = context;
        this.targetDevice = device;
        this.confirmed = confirmed;
        this.processIdentifier = processIdentifier;
        this.lifeTime = lifeTime;
        this.spec = spec;
        this.unsubscribe = false;
    }

    /**
     * Unsubscribe mode: start() cancels each subscription named in spec instead of creating it.
     */
    public SubscribeCOVContext(Context context, BACnetDevice device, int processIdentifier, PropertiesSpec spec) {
        this.context = context;
        targetDevice = device;
        this.processIdentifier = processIdentifier;
        this.spec = spec;
        unsubscribe = true;
        confirmed = true;
        lifeTime = 1;
    }

    /**
     * Returns one result per object/property pair, in the iteration order of spec. For example, an
     * object listed with present-value and one other property yields one SubscribeCOV result
     * followed by one SubscribeCOVProperty result. An empty spec sends nothing and returns an
     * empty list.
     */
    public List<ReadResult<Void>> start() {
        List<ReadResult<Void>> listOfResults = new ArrayList<>();
        for (BACnetObjectIdentifier monitoredObject: spec.getObjects()) {
            Set<PropertyDefinition<? extends BACnetAny>> definitions = spec.getProperties(monitoredObject);
            for (PropertyDefinition<? extends BACnetAny> propertyDef: definitions) {
                // Present-value is matched by numeric id, not by object identity, so any
                // identifier instance with that id takes the object-level service.
                if (propertyDef.getIdentifier().getId() == BACnetPropertyIdentifiers.presentValue.getId()) {
                    listOfResults.add(unsubscribe   ? unregisterCOV(monitoredObject)
                                                    : registerCOV(monitoredObject));
                } else {
                    listOfResults.add(unsubscribe   ? unregisterCOVProperty(monitoredObject,propertyDef.getIdentifier())
                                                    : registerCOVProperty(monitoredObject,propertyDef.getIdentifier()));
                }
            }
        }
        return listOfResults;
    }

    /**
     * Subscribes to the whole object with this context's confirmation flag and lifetime.
     */
    private ReadResult<Void> registerCOV(BACnetObjectIdentifier monitoredObject) {
        SubscribeCOVInitiate subscribeCOV = new SubscribeCOVInitiate();
        subscribeCOV = subscribeCOV.setProcessId(new BACnetUnsigned(processIdentifier))
                .setIssueConfirmed(new BACnetBoolean(confirmed))
                .setMonitoredObject(monitoredObject)
                .setLifetime(new BACnetUnsigned(lifeTime));
        ReadResult<Void> subscribeCOVReadResult = targetDevice.invoke(subscribeCOV);
        return subscribeCOVReadResult;
    }

    private ReadResult<Void> registerCOVProperty(BACnetObjectIdentifier monitoredObject, PropertyIdentifier propertyId) {
        SubscribeCOVPropertyInitiate subscribeCOVProperty = new SubscribeCOVPropertyInitiate();
        subscribeCOVProperty = subscribeCOVProperty.setProcessId(new BACnetUnsigned(processIdentifier))
                .setIssueConfirmed(new BACnetBoolean(confirmed))
                .setMonitoredObject(monitoredObject)
                .setLifetime(new BACnetUnsigned(lifeTime))
                .setPropertyId(new BACnetPropertyIdentifier(propertyId));
        ReadResult<Void> result = targetDevice.invoke(subscribeCOVProperty);
        return result;
    }

    /**
     * Cancels a property subscription. Setting unsubscribe makes the request leave out the
     * confirmation flag and lifetime, and in BACnet that absence marks a cancellation.
     */
    private ReadResult<Void> unregisterCOVProperty(BACnetObjectIdentifier monitoredObject, PropertyIdentifier propertyId) {
        SubscribeCOVPropertyInitiate subscribeCOVProperty = new SubscribeCOVPropertyInitiate();
        subscribeCOVProperty = subscribeCOVProperty.setProcessId(new BACnetUnsigned(processIdentifier))
                .setUnsubscribe(BACnetBoolean.TRUE)
                .setMonitoredObject(monitoredObject)
                .setPropertyId(new BACnetPropertyIdentifier(propertyId));
        ReadResult<Void> result = targetDevice.invoke(subscribeCOVProperty);
        return result;
    }

    /**
     * Cancels the object-wide subscription that registerCOV creates, using the same process
     * identifier and object.
     */
    private ReadResult<Void> unregisterCOV(BACnetObjectIdentifier monitoredObject) {
        SubscribeCOVInitiate subscribeCOV = new SubscribeCOVInitiate();
        subscribeCOV = subscribeCOV.setProcessId(new BACnetUnsigned(processIdentifier))
                .setMonitoredObject(monitoredObject)
                .setUnsubscribe(BACnetBoolean.TRUE);
        ReadResult<Void> subscribeCOVReadResult = targetDevice.invoke(subscribeCOV);
        return subscribeCOVReadResult;
    }
}
