package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetBoolSet;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetDouble;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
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
 * A large analog value object. Present value, locked value, priority array entries, relinquish
 * default, COV increment, limits and deadband are all BACnetDouble.
 */
public class LargeAnalogValueObject extends AbstractObject {

    public LargeAnalogValueObject(int instance) {
        super(instance, BACnetObjectsSupported.LARGE_ANALOG_VALUE);
        // The name gets no separator, so instance 3 gives "Large Analog Value3".
        objectName.setValue("Large Analog Value" + instance);
        description.setValue("Large Analog Value Object");
        // This is called last, so the defaults set above already exist when the type-specific
        // properties are registered.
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
        // Keep the three-flag sets for Event Enable and Acknowledged Transitions in step with the
        // length-3 time stamp and message text arrays.
        addRequiredProperty(35, new BACnetBoolSet(3)); // Property: Event Enable
        addRequiredProperty(0, new BACnetBoolSet(-1, false, 3)); // Property: Acknowledged Transitions
        addRequiredProperty(72, new BACnetEnum()); // Property: Notify Type
        // The supplier creates a separate choice for each of the three slots, using tags 0 to 2
        // for time, elapsed hundredths of a second and date-time.
        addRequiredProperty(130, new BACnetArray<>(-1, false, 3, () ->  // Property: Event Time Stamps
                new BACnetChoice(
                        new BACnetTime(0, false), // Choice: time of day
                        new BACnetUnsigned(1, false), // Choice: unsigned integer (INTEGER (0..4294967295)) specifying elapsed time in 100ths of seconds
                        new BACnetDateTime(2, false) // Choice: time-stamp value type
                )));
        addRequiredProperty(351, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr())); // Property: Event Message Texts
        addRequiredProperty(352, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr())); // Property: Event Message Texts Config
        addRequiredProperty(353, new BACnetBoolean()); // Property: Event Detection Enable
        addRequiredProperty(357, new BACnetBoolean()); // Property: Reliability Evaluation Inhibit
        // Value Source is a three-way choice with tags 0 to 2: none, an object reference, or a
        // device identifier with an address.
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
        // The 16-element array form of Value Source repeats the choices of property 433 for each
        // element.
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
        // Tag 0 here is a time, as it is in the event time
        // stamps.
        addOptionalProperty(432, new BACnetChoice(-1, false, // Property: Last Command Time
                new BACnetTime(0, false), // Choice: last previous value change
                new BACnetUnsigned(1, false), // Choice: unsigned integer (INTEGER (0..4294967295)) specifying elapsed time in 100ths of seconds
                new BACnetDateTime(2, false) // Choice: time-stamp value type
        ));
        // Each of the 16 entries has the same choices as Last Command Time.
        addOptionalProperty(430, new BACnetArray<>(-1, false, 16, () -> //| BACnetChoice OPTION | PER
                new BACnetChoice(-1, false,
                        new BACnetTime(0, false), // Choice: last previous value change
                        new BACnetUnsigned(1, false), // Choice: unsigned integer (INTEGER (0..4294967295)) specifying elapsed time in 100ths of seconds
                        new BACnetDateTime(2, false) // Choice: time-stamp value type
                )));
        // Present value and the related values below are doubles. Every getter for these
        // identifiers casts to BACnetDouble, so their types must change together.
        addRequiredProperty(85, new BACnetDouble()); // Property: Present Value
        addRequiredProperty(3804, new BACnetBoolean()); // Property: Locked
        addRequiredProperty(3805, new BACnetDouble()); // Property: Locked Value
        // The priority array is registered with a size of 16 and a BACnetDouble element supplier.
        addRequiredProperty(87, new BACnetArray<>(-1, false, 16, () -> new BACnetDouble())); // Property: Priority Array
        addOptionalProperty(104, new BACnetDouble()); // Property: Relinquish Default
        // COV increment and deadband are doubles here, unlike the unsigned types used by the
        // integer value object.
        addRequiredProperty(22, new BACnetDouble()); // Property: COV Increment
        addRequiredProperty(117, new BACnetEnum()); // Property: Units
        addRequiredProperty(45, new BACnetDouble()); // Property: High Limit
        addRequiredProperty(59, new BACnetDouble()); // Property: Low Limit
        addRequiredProperty(25, new BACnetDouble()); // Property: Deadband
        addRequiredProperty(52, new BACnetBoolSet(2)); // Property: Limit Enable
        // The inhibit reference is an object identifier (tag 0), a property identifier (tag 1) and
        // an array index (tag 2).
        addOptionalProperty(355, new BACnetSequence( // Property: Event Algorithm Inhibit Ref
                new BACnetObjId(0, false), // Object Identifier
                new BACnetEnum(1, false), // Property Identifier
                new BACnetUnsigned(2, false)  // Property Array Index
        ));
        addOptionalProperty(354, new BACnetBoolean()); // Property: Event Algorithm Inhibit
        // Minimum, maximum, resolution and the fault limits stay BACnetReal while the present
        // value is a double. The getters cast to BACnetReal to match.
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
        // Each getter casts the value stored under its identifier. A type mismatch with
        // addAllProperties surfaces as a ClassCastException here, not at registration.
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
    public BACnetDouble getPresentValue() {
        // This must stay BACnetDouble to match the registration of property 85.
        return (BACnetDouble) getEncodableProperty(85);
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
    public BACnetDouble getLockedValue() {
        return (BACnetDouble) getEncodableProperty(3805);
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
    public BACnetDouble getRelinquishDefault() {
        return (BACnetDouble) getEncodableProperty(104);
    }

    /**
     * Required Property: COV Increment
     */
    public BACnetDouble getCovIncrement() {
        // The cast is BACnetDouble because property 22 is registered as a double in this class,
        // unlike the integer value object.
        return (BACnetDouble) getEncodableProperty(22);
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
    public BACnetDouble getHighLimit() {
        return (BACnetDouble) getEncodableProperty(45);
    }

    /**
     * Required Property: Low Limit
     */
    public BACnetDouble getLowLimit() {
        return (BACnetDouble) getEncodableProperty(59);
    }

    /**
     * Required Property: Deadband
     */
    public BACnetDouble getDeadband() {
        // The cast is BACnetDouble because property 25 is registered as a double in this class.
        return (BACnetDouble) getEncodableProperty(25);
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
        // This returns BACnetReal, not BACnetDouble, matching the registration of property 69.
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
