/*
 * Builds the BACnet confirmed SubscribeCOVProperty request, service choice 28, which subscribes to
 * or cancels notifications for a single property of one object. Tags 0 to 3 match
 * SubscribeCOVInitiate. It adds the monitored property reference in tag 4 and an optional COV
 * increment in tag 5. The service returns no data, so parseResponse returns null.
 */
package com.callazo.green.addonsupport.bacnet.impl.cov;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.impl.property.PropertyIdentifierPropertyType;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetConfirmedServiceInitiator;

public class SubscribeCOVPropertyInitiate implements BACnetConfirmedServiceInitiator<Void> {
    @Override
    public Void parseResponse(ServiceDecoder response) throws EncodeDecodeException {
        return null;
    }

    public static final int CONFIRMED_SUBSCRIBE_COV_PROPERTY_SERVICE_NUMBER = 28;

    private BACnetUnsigned processId = new BACnetUnsigned(1);
    private BACnetObjectIdentifier objectIdentifier = new BACnetObjectIdentifier(BACnetObjectTypes.analogValue,1);
    private BACnetBoolean issueConfirmed = new BACnetBoolean(true);
    private BACnetUnsigned lifetime = new BACnetUnsigned(30);
    private boolean unsubscribe = false;
    private BACnetPropertyIdentifier propertyId = new BACnetPropertyIdentifier(BACnetPropertyIdentifiers.presentValue);
    /**
     * -1 means no increment. Any value of zero or below keeps tag 5 out of the request.
     */
    private float cov_increment = -1.0f;

    public SubscribeCOVPropertyInitiate setProcessId(BACnetUnsigned value) {
        processId = value;
        return this;
    }

    public SubscribeCOVPropertyInitiate setMonitoredObject(BACnetObjectIdentifier value) {
        objectIdentifier = value;
        return this;
    }

    public SubscribeCOVPropertyInitiate setIssueConfirmed(BACnetBoolean value) {
        issueConfirmed = value;
        return this;
    }

    public SubscribeCOVPropertyInitiate setLifetime(BACnetUnsigned value) {
        lifetime = value;
        return this;
    }

    public SubscribeCOVPropertyInitiate setUnsubscribe(BACnetBoolean value) {
        unsubscribe = value.getValue();
        return this;
    }

    public SubscribeCOVPropertyInitiate setPropertyId(BACnetPropertyIdentifier value) {
        propertyId = value;
        return this;
    }

    /**
     * Sets the change threshold for notifications about the monitored property. invoke decides
     * whether the threshold is sent.
     */
    public SubscribeCOVPropertyInitiate setCOVIncrement(float increment) {
        cov_increment = increment;
        return this;
    }
    @Override
    public int getServiceNumber() {
        return CONFIRMED_SUBSCRIBE_COV_PROPERTY_SERVICE_NUMBER;
    }

    @Override
    public void invoke(ServiceEncoder request) throws BACnetException {
        request.forContext(0).unsigned(processId);
        request.forContext(1).objectId(objectIdentifier);
        if (!unsubscribe) {
            request.forContext(2).bool(issueConfirmed);
            request.forContext(3).unsigned(lifetime);
        }
        // Tag 4 is a constructed reference, with the property identifier in inner tag 0 between
        // the opening and closing tag 4. It is written in both modes, so a cancellation also names
        // the property.
        request.forContext(4).open()
                .forContext(0).encode(PropertyIdentifierPropertyType.instance,propertyId);
        request.close();
        // Only strictly positive increments are sent. For example, 0.5 is encoded as a REAL under
        // tag 5, while 0.0 or the default -1.0 writes nothing.
        if (cov_increment > 0.0f) {
            request.forContext(5).realAsFloat(cov_increment);
        }
    }
}
