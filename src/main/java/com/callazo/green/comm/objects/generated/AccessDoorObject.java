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
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetOptionalUnsigned;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTime;

public class AccessDoorObject extends AbstractObject {

    /**
     * Instance 3 gives the name "Access Door3", since no separator is inserted. The inherited name
     * and description must exist once super returns, because setValue is called on them here.
     */
    public AccessDoorObject(int instance) {
        super(instance, BACnetObjectsSupported.ACCESS_DOOR);

        // Create default values
        this.objectName.setValue("Access Door" + instance);
        this.description.setValue("Access Door Object");

        // Add all specified properties
        addAllProperties();
    }

    /**
     * The only difference between properties in this method is whether they go through
     * addRequiredProperty or addOptionalProperty. For example, reliability at 103 is optional
     * here, while AccessCredentialObject registers it as required. Moving a property between the
     * two calls changes that classification without changing its holder.
     */
    public void addAllProperties() {
        // The array has sixteen slots, one per BACnet command priority. value-source-array at 434
        // and command-time-array at 430 use the same count of 16, so an entry in each lines up
        // with the same priority level.
        addRequiredProperty(87, new BACnetArray<>(16, () -> new BACnetEnum(-1, false)));       // priority-array
        addRequiredProperty(104, new BACnetEnum());               // relinquish-default
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));           // status-flags
        addOptionalProperty(103, new BACnetEnum());                // reliability as NOT required
        addRequiredProperty(81, new BACnetBoolean());                 // out-of-service
        addRequiredProperty(36, new BACnetEnum());               // event-state
        addOptionalProperty(17, new BACnetUnsigned());            // notification-class
        // The three bits match the three entries of event-time-stamps, event-message-texts and its
        // config. The acked-transitions set at 256 is sized the same way.
        addOptionalProperty(35, new BACnetBoolSet(3));               // event-enable
        addOptionalProperty(0, new BACnetBoolSet(-1, false, 3));               // acked-transitions
        addOptionalProperty(72, new BACnetEnum());              // notify-type
        // Each of the three time stamps is a choice between a time (0), a sequence number (1) and
        // a date-time (2). last-command-time at 432 and each entry of command-time-array at 430
        // build the same three alternatives.
        addRequiredProperty(130, new BACnetArray<>(-1, false, 3, () -> new BACnetChoice(new Encodable[]{  // event-time-stamps
                new BACnetTime(0, false),
                new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false)})));         // datetime
        // The text arrays are sized to three, the same as event-time-stamps, and each entry comes
        // from a fresh BACnetCharStr.
        addRequiredProperty(351, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));  // event-message-texts
        addRequiredProperty(352, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));  // event-message-texts-config
        // The members are numbered 0, 1, 2 in order: object reference, property enumeration and
        // array index.
        addOptionalProperty(355, new BACnetSequence(                              // event-algorithm-inhibit-ref
                new BACnetObjId(0, false),                               // object reference
                new BACnetEnum(1, false),                                // enum property type,
                new BACnetUnsigned(2, false)));                          // optional array index
        addOptionalProperty(354, new BACnetBoolean());                // event-algorithm-inhibit
        addOptionalProperty(353, new BACnetBoolean());                // event-detection-enable
        // The alternatives are numbered 0 to 2: null, an object-reference sequence of two
        // identifiers, and a sequence of an unsigned and an octet string. value-source-array at
        // 434 builds the same three alternatives for each of its 16 entries through the
        // constructor that takes -1 and false first.
        addOptionalProperty(433, new BACnetChoice(new Encodable[]{      // value-source
                new BACnetNull(0, false),
                new BACnetSequence(1, false,  // object reference
                        new BACnetObjId(),
                        new BACnetObjId()),
                new BACnetSequence(2, false,
                        new BACnetUnsigned(),
                        new BACnetOctStr())}));
        addOptionalProperty(434, new BACnetArray<>(-1, false, 16, () -> new BACnetChoice(-1, false, new Encodable[]{      // value-source-array
                new BACnetNull(0, false),
                new BACnetSequence(1, false,  // object reference
                        new BACnetObjId(),
                        new BACnetObjId()),
                new BACnetSequence(2, false,
                        new BACnetUnsigned(),
                        new BACnetOctStr())})));
        addOptionalProperty(432, new BACnetChoice(-1, false, new Encodable[]{      // last-command-time
                new BACnetTime(0, false),
                new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false)}));
        addOptionalProperty(430, new BACnetArray<>(-1, false, 16, () -> new BACnetChoice(-1, false, new Encodable[]{      // command-time-array
                new BACnetTime(0, false),
                new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false)})));
        addOptionalProperty(231, new BACnetEnum());              // door-status
        addOptionalProperty(233, new BACnetEnum());              // lock-status
        addOptionalProperty(235, new BACnetEnum());              // secured-status
        addRequiredProperty(230, new BACnetUnsigned());           // door-pulse-time
        addRequiredProperty(227, new BACnetUnsigned());           // door-extended-pulse-time
        addOptionalProperty(232, new BACnetUnsigned());           // door-unlock-delay-time
        addRequiredProperty(229, new BACnetUnsigned());           // door-open-too-long-time
        addOptionalProperty(226, new BACnetEnum());              // door-alarm-state
        // masked-alarm-values, alarm-values at 7 and fault-values at 39 each take a supplier, so
        // every list element is a new BACnetEnum.
        addOptionalProperty(234, new BACnetList<BACnetEnum>(() -> new BACnetEnum()));               // masked-alarm-values
        addOptionalProperty(158, new BACnetEnum());              // maintenance-required
        addOptionalProperty(113, new BACnetUnsigned());           // time-delay
        addOptionalProperty(7, new BACnetList<BACnetEnum>(() -> new BACnetEnum()));                   // alarm-values
        addOptionalProperty(39, new BACnetList<BACnetEnum>(() -> new BACnetEnum()));                  // fault-values
        addOptionalProperty(431, new BACnetOptionalUnsigned(-1, false));        // current-command-priority
        addOptionalProperty(356, new BACnetUnsigned());           // time-delay-normal
        addOptionalProperty(357, new BACnetBoolean());            // reliability-evaluation-inhibit
    }


    public BACnetObjId getObjectIdentifier() {
        return (BACnetObjId)getEncodableProperty(0x004b);
    }

    public BACnetCharStr getObjectName() {
        return (BACnetCharStr)getEncodableProperty(0x004d);
    }

    public BACnetCharStr getDescription() {
        return (BACnetCharStr)getEncodableProperty(0x001c);
    }

    public BACnetCharStr getProfileName() {
        return (BACnetCharStr)getEncodableProperty(0x00a8);
    }

    public BACnetCharStr getProfileLocation() {
        return (BACnetCharStr)getEncodableProperty(0x01e5);
    }

    public BACnetArray getPropertyList() {
        return (BACnetArray)getEncodableProperty(0x0173);
    }

    public BACnetArray getTags() {
        return (BACnetArray)getEncodableProperty(0x01e6);
    }

    /**
     * 0x0057 is 87. Each of the 16 elements is an enum built with -1 and false.
     */
    @SuppressWarnings("unchecked")
    public BACnetArray getPriorityArray() {
        return (BACnetArray) getEncodableProperty(0x0057);
    }

    @SuppressWarnings("unchecked")
    public BACnetEnum getRelinquishDefault() {
        return (BACnetEnum) getEncodableProperty(0x0068);
    }

    @SuppressWarnings("unchecked")
    public BACnetStatusFlags getStatusFlags() {
        // 0x006F is 111, written here in uppercase hex and elsewhere in lowercase; both are the
        // same number.
        return (BACnetStatusFlags) getEncodableProperty(0x006F);
    }

    @SuppressWarnings("unchecked")
    public BACnetEnum getReliability() {
        return (BACnetEnum) getEncodableProperty(0x0067);
    }

    @SuppressWarnings("unchecked")
    public BACnetBoolean getOutOfService() {
        return (BACnetBoolean) getEncodableProperty(0x0051);
    }

    @SuppressWarnings("unchecked")
    public BACnetEnum getEventState() {
        return (BACnetEnum) getEncodableProperty(0x0024);
    }

    @SuppressWarnings("unchecked")
    public BACnetUnsigned getNotificationClass() {
        return (BACnetUnsigned) getEncodableProperty(0x0011);
    }

    @SuppressWarnings("unchecked")
    public BACnetBoolSet getEventEnable() {
        return (BACnetBoolSet) getEncodableProperty(0x0023);
    }

    @SuppressWarnings("unchecked")
    public BACnetBoolSet getAckedTransitions() {
        // 0x0000 is 0, acked-transitions, the one property registered under identifier zero.
        return (BACnetBoolSet) getEncodableProperty(0x0000);
    }

    @SuppressWarnings("unchecked")
    public BACnetEnum getNotifyType() {
        return (BACnetEnum) getEncodableProperty(0x0048);
    }

    @SuppressWarnings("unchecked")
    public BACnetArray getEventTimeStamps() {
        return (BACnetArray) getEncodableProperty(0x0082);
    }

    @SuppressWarnings("unchecked")
    public BACnetArray getEventMessageTexts() {
        return (BACnetArray) getEncodableProperty(0x015f);
    }

    @SuppressWarnings("unchecked")
    public BACnetArray getEventMessageTextsConfig() {
        return (BACnetArray) getEncodableProperty(0x0160);
    }

    /**
     * 0x0163 is 355. The returned sequence holds the three members built at registration.
     */
    public BACnetSequence getEventAlgorithmInhibitRef() {
        return (BACnetSequence) getEncodableProperty(0x0163);
    }

    public BACnetBoolean getEventAlgorithmInhibit() {
        return (BACnetBoolean) getEncodableProperty(0x0162);
    }

    public BACnetBoolean getEventDetectionEnable() {
        return (BACnetBoolean) getEncodableProperty(0x0161);
    }
    /**
     * 0x01b1 is 433. The returned choice carries the three alternatives built at registration.
     */
    public BACnetChoice getValueSource() {
        return (BACnetChoice) getEncodableProperty(0x01b1);
    }

    public BACnetArray getValueSourceArray() {
        return (BACnetArray) getEncodableProperty(0x01b2);
    }

    public BACnetChoice getLastCommandTime() {
        return (BACnetChoice) getEncodableProperty(0x01b0);
    }

    /**
     * 0x01ae is 430. Each element is a three-way time-stamp choice, one per priority level.
     */
    public BACnetArray getCommandTimeArray() {
        return (BACnetArray) getEncodableProperty(0x01ae);
    }

    public BACnetEnum getDoorStatus() {
        return (BACnetEnum) getEncodableProperty(0x00e7);
    }

    public BACnetEnum getLockStatus() {
        return (BACnetEnum) getEncodableProperty(0x00e9);
    }

    public BACnetEnum getSecuredStatus() {
        return (BACnetEnum) getEncodableProperty(0x00eb);
    }

    public BACnetUnsigned getDoorPulseTime() {
        return (BACnetUnsigned) getEncodableProperty(0x00e6);
    }

    public BACnetUnsigned getDoorExtendedPulseTime() {
        return (BACnetUnsigned) getEncodableProperty(0x00e3);
    }

    public BACnetUnsigned getDoorUnlockDelayTime() {
        return (BACnetUnsigned) getEncodableProperty(0x00e8);
    }

    /**
     * 0x00e5 is 229, a required property, unlike door-unlock-delay-time at 232.
     */
    public BACnetUnsigned getDoorOpenTooLongTime() {
        return (BACnetUnsigned) getEncodableProperty(0x00e5);
    }

    public BACnetEnum getDoorAlarmState() {
        return (BACnetEnum) getEncodableProperty(0x00e2);
    }

    public BACnetList getMaskedAlarmValues() {
        return (BACnetList) getEncodableProperty(0x00ea);
    }

    public BACnetEnum getMaintenanceRequired() {
        return (BACnetEnum) getEncodableProperty(0x009e);
    }

    public BACnetUnsigned getTimeDelay() {
        return (BACnetUnsigned) getEncodableProperty(0x0071);
    }

    public BACnetList getAlarmValues() {
        return (BACnetList) getEncodableProperty(0x0007);
    }

    public BACnetList getFaultValues() {
        return (BACnetList) getEncodableProperty(0x0027);
    }

    public BACnetChoice getCurrentCommandPriority() {
        return (BACnetChoice) getEncodableProperty(0x01af);
    }

    /**
     * 0x0164 is 356, which sits between event-algorithm-inhibit-ref (355) and
     * reliability-evaluation-inhibit (357).
     */
    public BACnetUnsigned getTimeDelayNormal() {
        return (BACnetUnsigned) getEncodableProperty(0x0164);
    }

    /**
     * 0x0165 is 357, optional here but required in AccessCredentialObject.
     */
    public BACnetBoolean getReliabilityEvaluationInhibit() {
        return (BACnetBoolean) getEncodableProperty(0x0165);
    }

}
