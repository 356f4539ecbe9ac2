/*
 * Models a BACnet notification forwarder object on the same pattern as the network port. The
 * constructor hands the instance and type to AbstractObject, names the object and registers its
 * properties. Each getter then looks a property up by identifier and casts it to the type
 * registered for it.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetBoolSet;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetList;
import com.callazo.green.comm.objects.primitives.BACnetNull;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetOctStr;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTime;

public class NotificationForwarderObject extends AbstractObject {
    public NotificationForwarderObject(int inst) {
        super(inst, BACnetObjectsSupported.NOTIFICATION_FORWARDER);
        // The concatenation adds no separator, so instance 2 becomes "Notification Forwarder2".
        objectName.setValue("Notification Forwarder" + inst);
        description.setValue("Notification Forwarder Object");
        addAllProperties();
    }

    /*
    *   Registers the object's properties, keyed by BACnet property identifier,
    *   together with the encodable used for each value
    */
    public void addAllProperties() {
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addRequiredProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        // Each recipient entry is a seven-member sequence: a boolean set built with 7, two times,
        // a choice, an unsigned, a boolean and a boolean set built with 3. The choice is between
        // an object identifier on tag 0 and a nested unsigned and octet-string sequence on tag 1.
        // In the standard these members are valid days, from time, to time, the recipient as a
        // device or an address, process identifier, confirmed-notification flag and transitions.
        addRequiredProperty(102, new BACnetList<>(() ->
                new BACnetSequence(new Encodable[]{new BACnetBoolSet(7), new BACnetTime(), new BACnetTime(),
                        new BACnetChoice(new Encodable[]{new BACnetObjId(0,true),
                                new BACnetSequence(1,true, new Encodable[]{new BACnetUnsigned(), new BACnetOctStr()})}),
                        new BACnetUnsigned(), new BACnetBoolean(), new BACnetBoolSet(3)})));
        // In the standard, an unsigned on tag 0 selects one process identifier and a null on tag 1
        // selects any process.
        addRequiredProperty(361, new BACnetChoice(
                new Encodable[]{new BACnetUnsigned(0, false), new BACnetNull(1, false)}));
        // The port filter is registered as one sequence of an unsigned followed by a boolean, both
        // given the -1, false pair also used for the status flags.
        addOptionalProperty(363, new BACnetSequence(
                new Encodable[]{new BACnetUnsigned(-1, false), new BACnetBoolean(-1, false)}));
        addRequiredProperty(360, new BACnetBoolean());
        // 357 is optional here, whereas the network port registers it as required.
        addOptionalProperty(357, new BACnetBoolean());
    }

    /**
     * As in the network port, the identifiers read by the first seven getters are not registered
     * by addAllProperties, so they depend on AbstractObject.
     */
    public BACnetObjId getObjectIdentifier() {
        return (BACnetObjId) getEncodableProperty(75);
    }
    public BACnetCharStr getObjectName() {
        return (BACnetCharStr) getEncodableProperty(77);
    }
    public BACnetCharStr getDescription() {
        return (BACnetCharStr) getEncodableProperty(28);
    }
    public BACnetCharStr getProfileName() {
        return (BACnetCharStr) getEncodableProperty(168);
    }
    public BACnetCharStr getProfileLocation() {
        return (BACnetCharStr) getEncodableProperty(485);
    }
    public BACnetArray getPropertyList() {
        return (BACnetArray) getEncodableProperty(371);
    }
    public BACnetArray getTags() {
        return (BACnetArray) getEncodableProperty(486);
    }
    public BACnetStatusFlags getStatusFlags() {
        return (BACnetStatusFlags) getEncodableProperty(111);
    }
    public BACnetEnum getReliability() {
        return (BACnetEnum) getEncodableProperty(103);
    }
    public BACnetBoolean getOutOfService() {
        return (BACnetBoolean) getEncodableProperty(81);
    }
    public BACnetList getRecipientList() {
        return (BACnetList) getEncodableProperty(102);
    }
    public BACnetChoice getProcessIdentifierFilter() {
        return (BACnetChoice) getEncodableProperty(361);
    }
    public BACnetSequence getPortFilter() {
        return (BACnetSequence) getEncodableProperty(363);
    }
    public BACnetBoolean getLocalForwardingOnly() {
        return (BACnetBoolean) getEncodableProperty(360);
    }
    public BACnetBoolean getReliabilityEvaluationInhibit() {
        return (BACnetBoolean) getEncodableProperty(357);
    }
}
