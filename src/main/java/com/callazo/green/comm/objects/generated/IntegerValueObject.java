package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetBoolSet;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetInt;
import com.callazo.green.comm.objects.primitives.BACnetNull;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetOctStr;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTime;

/**
 * An integer value object. Present value, locked value, priority array entries, relinquish default
 * and the high and low limits are all BACnetInt. COV increment and deadband are BACnetUnsigned.
 */
public class IntegerValueObject extends AbstractObject {

    public IntegerValueObject(int instance) {
        super(instance, BACnetObjectsSupported.INTEGER_VALUE);
        // The name gets no separator, so instance 12 gives "Integer Value12".
        objectName.setValue("Integer Value" + instance);
        description.setValue("Integer Value Object");
        // This is called last, so the name and description set above are in place before the
        // type-specific properties are registered.
        addAllProperties();
    }

    public void addAllProperties() {
        addRequiredProperty(111, new BACnetStatusFlags(-1, false)); // Property: Status Flags
        addRequiredProperty(36, new BACnetEnum(-1, false)); // Property: Event State
        addRequiredProperty(103, new BACnetEnum()); // Property: Reliability
        addRequiredProperty(81, new BACnetBoolean()); // Property: Out Of Service
        addRequiredProperty(113, new BACnetUnsigned()); // Property: Time Delay
        addOptionalProperty(356, new BACnetUnsigned()); // Property: Time Delay Normal
        addRequiredProperty(17, new BACnetUnsigned()); // Property: Notification Class
        // Event Enable and Acknowledged Transitions are both three-flag sets. Keep their sizes
        // equal to the length-3 time stamp and message text arrays registered below.
        addRequiredProperty(35, new BACnetBoolSet(3)); // Property: Event Enable
        addRequiredProperty(0, new BACnetBoolSet(-1, false, 3)); // Property: Acknowledged Transitions
        addRequiredProperty(72, new BACnetEnum()); // Property: Notify Type
        // Each of the three time stamp slots gets its own choice instance from the supplier. A
        // slot can be a time (tag 0), elapsed hundredths of a second (tag 1) or a
        // date-time (tag 2).
        addRequiredProperty(130, new BACnetArray<>(-1, false, 3, () ->  // Property: Event Time Stamps
                new BACnetChoice(
                        new BACnetTime(0, false), // Choice: time value
                        new BACnetUnsigned(1, false), // Choice: unsigned integer (INTEGER (0..4294967295)) specifying elapsed time in 100ths of seconds
                        new BACnetDateTime(2, false) // Choice: time-stamp value type
                )));
        // Message texts and their config are both length-3 arrays of character strings, one entry
        // per slot.
        addRequiredProperty(351, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr())); // Property: Event Message Texts
        addRequiredProperty(352, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr())); // Property: Event Message Texts Config
        addRequiredProperty(353, new BACnetBoolean()); // Property: Event Detection Enable
        addRequiredProperty(357, new BACnetBoolean()); // Property: Reliability Evaluation Inhibit
        // Value Source is a three-way choice with tags 0 to 2: none, an object reference, or a
        // device identifier with an address octet string.
        addOptionalProperty(433, new BACnetChoice( // Property: Value Source
                new BACnetNull(0, false), // Choice: none source of value change
                new BACnetSequence(1, false, // Choice: object and property reference of the object that caused the value change
                        new BACnetObjId(), // Object Identifier
                        new BACnetObjId()  // Property Identifier
                )
                , new BACnetSequence(2, false, // Choice: object and property reference of the object that caused the value change
                        new BACnetUnsigned(), // Device Identifier
                        new BACnetOctStr()  // Address octet string
                )
        ));
        // The array form of Value Source has 16 elements, and each element has the same three
        // choices as property 433.
        addOptionalProperty(434, new BACnetArray<>(-1, false, 16, () -> //| BACnetChoice OPTION | PER
                new BACnetChoice(-1, false,
                        new BACnetNull(0, false), // Choice: none source of value change
                        new BACnetSequence(1, false, // Choice: object and property reference of the object that caused the value change
                                new BACnetObjId(), // Object Identifier
                                new BACnetObjId()  // Property Identifier
                        )
                        , new BACnetSequence(2, false, // Choice: object and property reference of the object that caused the value change
                        new BACnetUnsigned(), // Device Identifier
                        new BACnetOctStr()  // Address octet string
                )
                )));
        // Last Command Time uses the same tag layout as the event time stamps.
        addOptionalProperty(432, new BACnetChoice(-1, false, // Property: Last Command Time
                new BACnetTime(0, false), // Choice: last previous value change
                new BACnetUnsigned(1, false), // Choice: unsigned integer (INTEGER (0..4294967295)) specifying elapsed time in 100ths of seconds
                new BACnetDateTime(2, false) // Choice: time-stamp value type
        ));
        // Command Time Array has 16 entries, each with the same choices as property 432.
        addOptionalProperty(430, new BACnetArray<>(-1, false, 16, () -> //| BACnetChoice OPTION | PER
                new BACnetChoice(-1, false,
                        new BACnetTime(0, false), // Choice: last previous value change
                        new BACnetUnsigned(1, false), // Choice: unsigned integer (INTEGER (0..4294967295)) specifying elapsed time in 100ths of seconds
                        new BACnetDateTime(2, false) // Choice: time-stamp value type
                )));
        // Present value, locked value, relinquish default and every priority array element are all
        // BACnetInt. Changing one type means changing the matching getter casts.
        addRequiredProperty(85, new BACnetInt()); // Property: Present Value
        addRequiredProperty(3804, new BACnetBoolean()); // Property: Locked
        addRequiredProperty(3805, new BACnetInt()); // Property: Locked Value
        // The priority array is registered with a size of 16 and a BACnetInt element supplier.
        addRequiredProperty(87, new BACnetArray<>(-1, false, 16, () -> new BACnetInt())); // Property: Priority Array
        addOptionalProperty(104, new BACnetInt()); // Property: Relinquish Default
        // COV increment and deadband are unsigned here, whereas the large analog value object uses
        // doubles for them. The getters cast to BACnetUnsigned to match.
        addRequiredProperty(22, new BACnetUnsigned()); // Property: COV Increment
        addRequiredProperty(117, new BACnetEnum()); // Property: Units
        addRequiredProperty(45, new BACnetInt()); // Property: High Limit
        addRequiredProperty(59, new BACnetInt()); // Property: Low Limit
        addRequiredProperty(25, new BACnetUnsigned()); // Property: Deadband
        // Limit Enable is a two-flag set.
        addRequiredProperty(52, new BACnetBoolSet(2)); // Property: Limit Enable
        // The inhibit reference is an object identifier (tag 0), a property identifier (tag 1) and
        // an array index (tag 2).
        addOptionalProperty(355, new BACnetSequence( // Property: Event Algorithm Inhibit Ref
                new BACnetObjId(0, false), // Object Identifier
                new BACnetEnum(1, false), // Property Identifier
                new BACnetUnsigned(2, false)  // Property Array Index
        ));
        addOptionalProperty(354, new BACnetBoolean()); // Property: Event Algorithm Inhibit
        // Minimum, maximum, resolution and the fault limits are BACnetReal even though the present
        // value is an integer. The getters below cast to BACnetReal accordingly.
        addRequiredProperty(69, new BACnetReal()); // Property: Minimum Present Value
        addRequiredProperty(65, new BACnetReal()); // Property: Maximum Present Value
        addRequiredProperty(106, new BACnetReal(-1, false)); // Property: Resolution
        addOptionalProperty(388, new BACnetReal()); // Property: Fault High Limit
        addOptionalProperty(389, new BACnetReal()); // Property: Fault Low Limit
        // Current Command Priority is a choice between null (tag 0) and an unsigned priority (tag
        // 1).
        addOptionalProperty(431, new BACnetChoice(-1, false, // Property: Current Command Priority
                new BACnetNull(0, false), // Choice: the currently active command priority
                new BACnetUnsigned(1, false) // Choice: priority upon that the Present Value was set
        ));
    }

    /**
     * Required Property: Object Identifier
     */
    public BACnetObjId getObjectIdentifier() {
        return (BACnetObjId) getEncodableProperty(75);
    }

    /**
     * Required Property: Object Name
     */
    public BACnetCharStr getObjectName() {
        return (BACnetCharStr) getEncodableProperty(77);
    }

    /**
     * Required Property: Description
     */
    public BACnetCharStr getDescription() {
        return (BACnetCharStr) getEncodableProperty(28);
    }

    /**
     * Optional Property: Profile Name
     */
    public BACnetCharStr getProfileName() {
        return (BACnetCharStr) getEncodableProperty(168);
    }

    /**
     * Optional Property: Profile Location
     */
    public BACnetCharStr getProfileLocation() {
        return (BACnetCharStr) getEncodableProperty(485);
    }

    /**
     * Required Property: Property List
     */
    public BACnetArray getPropertyList() {
        return (BACnetArray) getEncodableProperty(371);
    }

    /**
     * Optional Property: Tags
     */
    public BACnetArray getTags() {
        return (BACnetArray) getEncodableProperty(486);
    }

    /**
     * Required Property: Status Flags
     */
    public BACnetStatusFlags getStatusFlags() {
        // Each getter casts whatever is stored under its identifier. If the type registered in
        // addAllProperties changes without a matching change here, the cast throws
        // ClassCastException at runtime.
        return (BACnetStatusFlags) getEncodableProperty(111);
    }

    /**
     * Required Property: Event State
     */
    public BACnetEnum getEventState() {
        return (BACnetEnum) getEncodableProperty(36);
    }

    /**
     * Required Property: Reliability
     */
    public BACnetEnum getReliability() {
        return (BACnetEnum) getEncodableProperty(103);
    }

    /**
     * Required Property: Out Of Service
     */
    public BACnetBoolean getOutOfService() {
        return (BACnetBoolean) getEncodableProperty(81);
    }

    /**
     * Required Property: Time Delay
     */
    public BACnetUnsigned getTimeDelay() {
        return (BACnetUnsigned) getEncodableProperty(113);
    }

    /**
     * Optional Property: Time Delay Normal
     */
    public BACnetUnsigned getTimeDelayNormal() {
        return (BACnetUnsigned) getEncodableProperty(356);
    }

    /**
     * Required Property: Notification Class
     */
    public BACnetUnsigned getNotificationClass() {
        return (BACnetUnsigned) getEncodableProperty(17);
    }

    /**
     * Required Property: Event Enable
     */
    public BACnetBoolSet getEventEnable() {
        return (BACnetBoolSet) getEncodableProperty(35);
    }

    /**
     * Required Property: Acknowledged Transitions
     */
    public BACnetBoolSet getAckedTransitions() {
        return (BACnetBoolSet) getEncodableProperty(0);
    }

    /**
     * Required Property: Notify Type
     */
    public BACnetEnum getNotifyType() {
        return (BACnetEnum) getEncodableProperty(72);
    }

    /**
     * Required Property: Event Time Stamps
     */
    public BACnetArray getEventTimeStamps() {
        return (BACnetArray) getEncodableProperty(130);
    }

    /**
     * Required Property: Event Message Texts
     */
    public BACnetArray getEventMessageTexts() {
        return (BACnetArray) getEncodableProperty(351);
    }

    /**
     * Required Property: Event Message Texts Config
     */
    public BACnetArray getEventMessageTextsConfig() {
        return (BACnetArray) getEncodableProperty(352);
    }

    /**
     * Required Property: Event Detection Enable
     */
    public BACnetBoolean getEventDetectionEnable() {
        return (BACnetBoolean) getEncodableProperty(353);
    }

    /**
     * Required Property: Reliability Evaluation Inhibit
     */
    public BACnetBoolean getReliabilityEvaluationInhibit() {
        return (BACnetBoolean) getEncodableProperty(357);
    }

    /**
     * Optional Property: Value Source
     */
    public BACnetChoice getValueSource() {
        return (BACnetChoice) getEncodableProperty(433);
    }

    /**
     * Optional Property: Value Source Array
     */
    public BACnetArray getValueSourceArray() {
        return (BACnetArray) getEncodableProperty(434);
    }

    /**
     * Optional Property: Last Command Time
     */
    public BACnetChoice getLastCommandTime() {
        return (BACnetChoice) getEncodableProperty(432);
    }

    /**
     * Optional Property: Command Time Array
     */
    public BACnetArray getCommandTimeArray() {
        return (BACnetArray) getEncodableProperty(430);
    }

    /**
     * Required Property: Present Value
     */
    public BACnetInt getPresentValue() {
        // This must stay BACnetInt to match the registration of property 85.
        return (BACnetInt) getEncodableProperty(85);
    }

    /**
     * Required Property: Locked
     */
    public BACnetBoolean getLocked() {
        return (BACnetBoolean) getEncodableProperty(3804);
    }

    /**
     * Required Property: Locked Value
     */
    public BACnetInt getLockedValue() {
        return (BACnetInt) getEncodableProperty(3805);
    }

    /**
     * Required Property: Priority Array
     */
    public BACnetArray getPriorityArray() {
        return (BACnetArray) getEncodableProperty(87);
    }

    /**
     * Optional Property: Relinquish Default
     */
    public BACnetInt getRelinquishDefault() {
        return (BACnetInt) getEncodableProperty(104);
    }

    /**
     * Required Property: COV Increment
     */
    public BACnetUnsigned getCovIncrement() {
        // The cast must be BACnetUnsigned because property 22 is registered as unsigned in this
        // class.
        return (BACnetUnsigned) getEncodableProperty(22);
    }

    /**
     * Required Property: Units
     */
    public BACnetEnum getUnits() {
        return (BACnetEnum) getEncodableProperty(117);
    }

    /**
     * Required Property: High Limit
     */
    public BACnetInt getHighLimit() {
        return (BACnetInt) getEncodableProperty(45);
    }

    /**
     * Required Property: Low Limit
     */
    public BACnetInt getLowLimit() {
        return (BACnetInt) getEncodableProperty(59);
    }

    /**
     * Required Property: Deadband
     */
    public BACnetUnsigned getDeadband() {
        // The cast must be BACnetUnsigned because property 25 is registered as unsigned in this
        // class.
        return (BACnetUnsigned) getEncodableProperty(25);
    }

    /**
     * Required Property: Limit Enable
     */
    public BACnetBoolSet getLimitEnable() {
        return (BACnetBoolSet) getEncodableProperty(52);
    }

    /**
     * Optional Property: Event Algorithm Inhibit Ref
     */
    public BACnetSequence getEventAlgorithmInhibitRef() {
        return (BACnetSequence) getEncodableProperty(355);
    }

    /**
     * Optional Property: Event Algorithm Inhibit
     */
    public BACnetBoolean getEventAlgorithmInhibit() {
        return (BACnetBoolean) getEncodableProperty(354);
    }

    /**
     * Required Property: Minimum Present Value
     */
    public BACnetReal getMinPresValue() {
        // This returns BACnetReal, not BACnetInt, matching the registration of property 69.
        return (BACnetReal) getEncodableProperty(69);
    }

    /**
     * Required Property: Maximum Present Value
     */
    public BACnetReal getMaxPresValue() {
        return (BACnetReal) getEncodableProperty(65);
    }

    /**
     * Required Property: Resolution
     */
    public BACnetReal getResolution() {
        return (BACnetReal) getEncodableProperty(106);
    }

    /**
     * Optional Property: Fault High Limit
     */
    public BACnetReal getFaultHighLimit() {
        return (BACnetReal) getEncodableProperty(388);
    }

    /**
     * Optional Property: Fault Low Limit
     */
    public BACnetReal getFaultLowLimit() {
        return (BACnetReal) getEncodableProperty(389);
    }

    /**
     * Optional Property: Current Command Priority
     */
    public BACnetChoice getCurrentCommandPriority() {
        return (BACnetChoice) getEncodableProperty(431);
    }

}
