/*
 * Models a channel object whose present value can hold any primitive kind. The constructor hands
 * the instance number and channel type to AbstractObject, renames the inherited name and
 * description, then registers required and optional property slots by numeric identifier. Each
 * getter looks up a slot by the same identifier and casts it to the type registered there, so a
 * type change in addAllProperties must be matched in the getter. Several list and array slots get
 * their elements from suppliers rather than prebuilt objects.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetBitStr;
import com.callazo.green.comm.objects.primitives.BACnetBoolSet;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetDouble;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetInt;
import com.callazo.green.comm.objects.primitives.BACnetList;
import com.callazo.green.comm.objects.primitives.BACnetNull;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetOctStr;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDate;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetDeviceObjectPropertyReference;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTime;

public class ChannelObject extends AbstractObject {

    public ChannelObject(int instanceNumber) {
        // The name is the type label plus the instance number with no separator, so instance 12
        // yields Channel12.
        super(instanceNumber, BACnetObjectsSupported.CHANNEL);

        //Set object specific name and description
        objectName.setValue("Channel" + instanceNumber);
        description.setValue("Channel Object");

        //Add all properties for this object
        addAllProperties();
    }


    /**
     * Each identifier registered here is read back by exactly one getter below. Present value (85)
     * is a choice of fourteen alternatives tagged 0 to 13: null, real, enum, unsigned, boolean,
     * integer, double, time, character string, octet string, bit string, date and object
     * identifier. Tag 13 holds a six-field sequence of an enum, three reals and two unsigned
     * values.
     */
    public void addAllProperties() {
        //Required and optional properties
        addRequiredProperty(85, new BACnetChoice(new Encodable[]{
                new BACnetNull(0, false),
                new BACnetReal(1, false),
                new BACnetEnum(2, false),
                new BACnetUnsigned(3, false),
                new BACnetBoolean(4, false),
                new BACnetInt(5, false),
                new BACnetDouble(6, false),
                new BACnetTime(7, false),
                new BACnetCharStr(8, false),
                new BACnetOctStr(9, false),
                new BACnetBitStr(10, false),
                new BACnetDate(11, false),
                new BACnetObjId(12, false),
                new BACnetSequence(13, false, new Encodable[]{
                        new BACnetEnum(0, true),
                        new BACnetReal(1, true),
                        new BACnetReal(2, true),
                        new BACnetReal(3, true),
                        new BACnetUnsigned(4, true),
                        new BACnetUnsigned(5, true)})}));
        // Last priority (369) and write status (370) are required scalars read by getLastPriority
        // and getWriteStatus. They are built with -1 where the choice members above pass a tag
        // number.
        addRequiredProperty(369, new BACnetUnsigned(-1, false));
        addRequiredProperty(370, new BACnetEnum(-1, false));
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addOptionalProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        // Each supplier call returns a new reference object, so list entries never share an
        // instance.
        addRequiredProperty(54, new BACnetList<>(() -> new BACnetDeviceObjectPropertyReference()));
        // Execution delay is optional; its entries are unsigned values made by the supplier.
        addOptionalProperty(368, new BACnetList<>(() -> new BACnetUnsigned(-1, false)));
        addOptionalProperty(365, new BACnetBoolean());
        addRequiredProperty(366, new BACnetUnsigned(-1, false));
        // Control groups (367) are an array of unsigned values built with the leading argument 1;
        // getControlGroups returns it as a raw array.
        addRequiredProperty(367, new BACnetArray<>(1, () -> new BACnetUnsigned(-1, false)));
        addOptionalProperty(353, new BACnetBoolean());
        addOptionalProperty(17, new BACnetUnsigned());
        addOptionalProperty(36, new BACnetEnum(-1, false));
        // Event enable and acked transitions both use three-flag boolean sets, but only the acked
        // set is built with the (-1, false) pair.
        addOptionalProperty(35, new BACnetBoolSet(3));
        addOptionalProperty(0, new BACnetBoolSet(-1, false, 3));
        addOptionalProperty(72, new BACnetEnum());
        // Event timestamps is a three-element array; each slot can be a time at tag 0, an
        // unsigned at tag 1 or a date-time at tag 2.
        addOptionalProperty(130, new BACnetArray<>(-1, false, 3, () -> new BACnetChoice(new Encodable[]{
                new BACnetTime(0, false),
                new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false)})));
        // Message texts and their config are both three-slot string arrays, the same size as the
        // event time stamp array.
        addOptionalProperty(351, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));
        addOptionalProperty(352, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));
        addOptionalProperty(357, new BACnetBoolean());
        // Value source (433) is a choice of null at tag 0, a pair of object identifiers at tag 1,
        // or an unsigned plus an octet string at tag 2.
        addOptionalProperty(433, new BACnetChoice(new Encodable[]{
                new BACnetNull(0, false),
                new BACnetSequence(1, false, new Encodable[]{
                        new BACnetObjId(),
                        new BACnetObjId()}),
                new BACnetSequence(2, false, new Encodable[]{
                        new BACnetUnsigned(),
                        new BACnetOctStr()})}));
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


    public BACnetChoice getPresentValue() {
        // Returns the whole choice wrapper registered under 85 rather than any one of its fourteen
        // alternatives.
        return (BACnetChoice) getEncodableProperty(85);
    }


    public BACnetUnsigned getLastPriority() {
        return (BACnetUnsigned) getEncodableProperty(369);
    }


    public BACnetEnum getWriteStatus() {
        return (BACnetEnum) getEncodableProperty(370);
    }


    public BACnetStatusFlags getStatusFlags() {
        return (BACnetStatusFlags) getEncodableProperty(111);
    }


    public BACnetEnum getReliability() {
        // Reliability is registered as optional, so what this lookup returns when the slot is
        // unset depends on AbstractObject.
        return (BACnetEnum) getEncodableProperty(103);
    }


    public BACnetBoolean getOutOfService() {
        return (BACnetBoolean) getEncodableProperty(81);
    }


    public BACnetList getListOfObjectPropertyReferences() {
        // Returns the raw list type, whose entries are the reference objects made by the supplier
        // under 54.
        return (BACnetList) getEncodableProperty(54);
    }


    public BACnetList getExecutionDelay() {
        return (BACnetList) getEncodableProperty(368);
    }


    public BACnetBoolean getAllowGroupDelayInhibit() {
        return (BACnetBoolean) getEncodableProperty(365);
    }


    public BACnetUnsigned getChannelNumber() {
        return (BACnetUnsigned) getEncodableProperty(366);
    }


    public BACnetArray getControlGroups() {
        return (BACnetArray) getEncodableProperty(367);
    }


    public BACnetBoolean getEventDetectionEnable() {
        return (BACnetBoolean) getEncodableProperty(353);
    }


    public BACnetUnsigned getNotificationClass() {
        return (BACnetUnsigned) getEncodableProperty(17);
    }


    public BACnetEnum getEventState() {
        return (BACnetEnum) getEncodableProperty(36);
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


    public BACnetBoolean getReliabilityEvaluationInhibit() {
        return (BACnetBoolean) getEncodableProperty(357);
    }


    public BACnetChoice getValueSource() {
        // Returns the three-way choice registered under 433, not one of its alternatives.
        return (BACnetChoice) getEncodableProperty(433);
    }


}
