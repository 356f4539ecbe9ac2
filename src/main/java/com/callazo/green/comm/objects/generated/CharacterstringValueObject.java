/*
 * Models a character-string value object whose present value, locked value, relinquish default and
 * all sixteen priority slots hold character strings. The constructor passes the instance number
 * and type to AbstractObject, renames the inherited name and description, then registers required
 * and optional slots by numeric identifier. Each getter fetches its slot by the same identifier
 * and casts it to the registered type. Unlike the channel object, all event-reporting slots here
 * are required, while the command-tracking slots for value source, command time and current
 * priority are optional.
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
import com.callazo.green.comm.objects.primitives.BACnetNull;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetOctStr;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTime;

public class CharacterstringValueObject extends AbstractObject {

    public CharacterstringValueObject(int instanceNumber) {
        // The type label has a space inside it but none before the number, so instance 7 gives
        // "Characterstring Value7".
        super(instanceNumber, BACnetObjectsSupported.CHARACTERSTRING_VALUE);

        //Set object specific name and description
        objectName.setValue("Characterstring Value" + instanceNumber);
        description.setValue("Characterstring Value Object");

        //Add all properties for this object
        addAllProperties();
    }


    /**
     * Each identifier registered here is read back by exactly one getter below, so changing a
     * slot's type also means changing that getter's cast.
     */
    public void addAllProperties() {
        //Required and optional properties
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addRequiredProperty(36, new BACnetEnum(-1, false));
        // Reliability is required here, while the channel object registers it as optional.
        addRequiredProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        // Time delay (113) is required and time delay normal (356) is optional, and both are plain
        // unsigned values.
        addRequiredProperty(113, new BACnetUnsigned());
        addOptionalProperty(356, new BACnetUnsigned());
        addRequiredProperty(17, new BACnetUnsigned());
        addRequiredProperty(35, new BACnetBoolSet(3));
        addRequiredProperty(0, new BACnetBoolSet(-1, false, 3));
        addRequiredProperty(72, new BACnetEnum());
        addRequiredProperty(130, new BACnetArray<>(-1, false, 3, () -> new BACnetChoice(new Encodable[]{
                new BACnetTime(0, false),
                new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false)})));
        addRequiredProperty(351, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));
        addRequiredProperty(352, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));
        addRequiredProperty(353, new BACnetBoolean());
        addRequiredProperty(357, new BACnetBoolean());
        addOptionalProperty(433, new BACnetChoice(new Encodable[]{
                new BACnetNull(0, false),
                new BACnetSequence(1, false, new Encodable[]{
                        new BACnetObjId(),
                        new BACnetObjId()}),
                new BACnetSequence(2, false, new Encodable[]{
                        new BACnetUnsigned(),
                        new BACnetOctStr()})}));
        // The value source array holds 16 choices with the same three alternatives as the single
        // value source at 433. Each element is built with the (-1, false) arguments where 433 uses
        // the bare constructor.
        addOptionalProperty(434, new BACnetArray<>(-1, false, 16, () -> new BACnetChoice(-1, false, new Encodable[]{
                new BACnetNull(0, false),
                new BACnetSequence(1, false, new Encodable[]{
                        new BACnetObjId(),
                        new BACnetObjId()}),
                new BACnetSequence(2, false, new Encodable[]{
                        new BACnetUnsigned(),
                        new BACnetOctStr()})})));
        // Last command time is a choice of time, unsigned or date-time at tags 0 to 2, the same
        // alternatives used for each event time stamp.
        addOptionalProperty(432, new BACnetChoice(-1, false, new Encodable[]{
                new BACnetTime(0, false),
                new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false)}));
        // The command time array has 16 elements, as the value source array does, and each element
        // comes from a fresh supplier call.
        addOptionalProperty(430, new BACnetArray<>(-1, false, 16, () -> new BACnetChoice(-1, false, new Encodable[]{
                new BACnetTime(0, false),
                new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false)})));
        // Present value (85), locked value (3805) and relinquish default (104) share the
        // character-string type used by every priority array element.
        addRequiredProperty(85, new BACnetCharStr());
        // Locked (3804) and its value (3805) are both required and are read by getLocked and
        // getLockedValue.
        addRequiredProperty(3804, new BACnetBoolean());
        addRequiredProperty(3805, new BACnetCharStr());
        // Priority array has 16 slots, one per command priority, matching the value source and
        // command time arrays.
        addRequiredProperty(87, new BACnetArray<>(-1, false, 16, () -> new BACnetCharStr()));
        addOptionalProperty(104, new BACnetCharStr());
        // Alarm values are required and fault values are optional; both are string arrays built
        // with the same leading argument 1.
        addRequiredProperty(7, new BACnetArray<>(1, () -> new BACnetCharStr()));
        addOptionalProperty(39, new BACnetArray<>(1, () -> new BACnetCharStr()));
        // The event algorithm inhibit reference is a sequence of an object identifier, an enum and
        // an unsigned value at tags 0, 1 and 2, built without the (-1, false) prefix.
        addOptionalProperty(355, new BACnetSequence(new Encodable[]{
                new BACnetObjId(0, false),
                new BACnetEnum(1, false),
                new BACnetUnsigned(2, false)}));
        addOptionalProperty(354, new BACnetBoolean());
        // Current command priority is either null at tag 0 or an unsigned value at tag 1.
        addOptionalProperty(431, new BACnetChoice(-1, false, new Encodable[]{
                new BACnetNull(0, false),
                new BACnetUnsigned(1, false)}));
    }


    public BACnetObjId getObjectIdentifier() {
        // Identifier 75, like 77, 28, 168, 485, 371 and 486 below, is not registered by this
        // class, so the getter returns whatever the superclass stored, and a value of another type
        // makes the cast throw ClassCastException.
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


    public BACnetEnum getEventState() {
        return (BACnetEnum) getEncodableProperty(36);
    }


    public BACnetEnum getReliability() {
        return (BACnetEnum) getEncodableProperty(103);
    }


    public BACnetBoolean getOutOfService() {
        return (BACnetBoolean) getEncodableProperty(81);
    }


    public BACnetUnsigned getTimeDelay() {
        return (BACnetUnsigned) getEncodableProperty(113);
    }


    public BACnetUnsigned getTimeDelayNormal() {
        return (BACnetUnsigned) getEncodableProperty(356);
    }


    public BACnetUnsigned getNotificationClass() {
        return (BACnetUnsigned) getEncodableProperty(17);
    }


    public BACnetBoolSet getEventEnable() {
        return (BACnetBoolSet) getEncodableProperty(35);
    }


    public BACnetBoolSet getAckedTransitions() {
        return (BACnetBoolSet) getEncodableProperty(0);
    }


    public BACnetEnum getNotifyType() {
        return (BACnetEnum) getEncodableProperty(72);
    }


    public BACnetArray getEventTimeStamps() {
        return (BACnetArray) getEncodableProperty(130);
    }


    public BACnetArray getEventMessageTexts() {
        return (BACnetArray) getEncodableProperty(351);
    }


    public BACnetArray getEventMessageTextsConfig() {
        return (BACnetArray) getEncodableProperty(352);
    }


    public BACnetBoolean getEventDetectionEnable() {
        return (BACnetBoolean) getEncodableProperty(353);
    }


    public BACnetBoolean getReliabilityEvaluationInhibit() {
        return (BACnetBoolean) getEncodableProperty(357);
    }


    public BACnetChoice getValueSource() {
        return (BACnetChoice) getEncodableProperty(433);
    }


    public BACnetArray getValueSourceArray() {
        return (BACnetArray) getEncodableProperty(434);
    }


    public BACnetChoice getLastCommandTime() {
        return (BACnetChoice) getEncodableProperty(432);
    }


    public BACnetArray getCommandTimeArray() {
        return (BACnetArray) getEncodableProperty(430);
    }


    public BACnetCharStr getPresentValue() {
        // The cast matches the BACnetCharStr registered under 85. Changing that slot's type
        // without changing this cast causes a ClassCastException at runtime.
        return (BACnetCharStr) getEncodableProperty(85);
    }


    public BACnetBoolean getLocked() {
        return (BACnetBoolean) getEncodableProperty(3804);
    }


    public BACnetCharStr getLockedValue() {
        return (BACnetCharStr) getEncodableProperty(3805);
    }


    public BACnetArray getPriorityArray() {
        // Returns the raw 16-slot array whose elements are the strings made by the supplier under
        // 87.
        return (BACnetArray) getEncodableProperty(87);
    }


    public BACnetCharStr getRelinquishDefault() {
        return (BACnetCharStr) getEncodableProperty(104);
    }


    public BACnetArray getAlarmValues() {
        return (BACnetArray) getEncodableProperty(7);
    }


    public BACnetArray getFaultValues() {
        return (BACnetArray) getEncodableProperty(39);
    }


    public BACnetSequence getEventAlgorithmInhibitRef() {
        return (BACnetSequence) getEncodableProperty(355);
    }


    public BACnetBoolean getEventAlgorithmInhibit() {
        return (BACnetBoolean) getEncodableProperty(354);
    }


    public BACnetChoice getCurrentCommandPriority() {
        // Returns the choice wrapper registered under 431; this class does not fix which of its
        // two alternatives it holds.
        return (BACnetChoice) getEncodableProperty(431);
    }


}
