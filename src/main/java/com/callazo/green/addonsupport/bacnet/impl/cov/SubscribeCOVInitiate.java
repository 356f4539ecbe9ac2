/*
 * Builds the BACnet confirmed SubscribeCOV request, service choice 5, for one object. Callers
 * chain the setters, and invoke then writes the context-tagged parameters. The service returns no
 * data, so parseResponse returns null.
 */
package com.callazo.green.addonsupport.bacnet.impl.cov;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetConfirmedServiceInitiator;

public class SubscribeCOVInitiate implements BACnetConfirmedServiceInitiator<Void> {
    @Override
    public Void parseResponse(ServiceDecoder response) throws EncodeDecodeException {
        return null;
    }

    public static final int CONFIRMED_SUBSCRIBE_COV_SERVICE_NUMBER = 5;

    /**
     * These defaults apply when a setter is not called: process 1, analog-value instance 1,
     * confirmed notifications and a 30-second lifetime.
     */
    private BACnetUnsigned processId = new BACnetUnsigned(1);
    private BACnetObjectIdentifier objectIdentifier = new BACnetObjectIdentifier(BACnetObjectTypes.analogValue,1);
    private BACnetBoolean issueConfirmed = new BACnetBoolean(true);
    private BACnetUnsigned lifetime = new BACnetUnsigned(30);
    private boolean unsubscribe = false;

    public SubscribeCOVInitiate setProcessId(BACnetUnsigned value) {
        processId = value;
        return this;
    }

    public SubscribeCOVInitiate setMonitoredObject(BACnetObjectIdentifier value) {
        objectIdentifier = value;
        return this;
    }

    public SubscribeCOVInitiate setIssueConfirmed(BACnetBoolean value) {
        issueConfirmed = value;
        return this;
    }

    public SubscribeCOVInitiate setLifetime(BACnetUnsigned value) {
        lifetime = value;
        return this;
    }

    /**
     * Only the boolean is kept. Passing TRUE switches invoke to the cancellation form.
     */
    public SubscribeCOVInitiate setUnsubscribe(BACnetBoolean value) {
        unsubscribe = value.getValue();
        return this;
    }
    @Override
    public int getServiceNumber() {
        return CONFIRMED_SUBSCRIBE_COV_SERVICE_NUMBER;
    }

    @Override
    public void invoke(ServiceEncoder request) throws BACnetException {
        request.forContext(0).unsigned(processId);
        request.forContext(1).objectId(objectIdentifier);
        // A cancellation carries only tags 0 and 1. Tags 2 and 3 are what mark a subscription, so
        // they are written together or not at all.
        if (!unsubscribe) {
            request.forContext(2).bool(issueConfirmed);
            request.forContext(3).unsigned(lifetime);
        }
    }
}
