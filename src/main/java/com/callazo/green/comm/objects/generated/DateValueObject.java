/*
 * Models one date-valued BACnet object. The constructor fixes the instance number and object type,
 * gives a default name and description, and then registers each property as an empty, typed value
 * holder. addAllProperties decides which ids exist, whether each is required or optional, and the
 * encodable shape of each one, including tagged choices and fixed-size arrays built from element
 * suppliers. Each getter looks a property up by numeric id through the inherited
 * getEncodableProperty and casts it to the type registered here, so a registration and its getter
 * must change together.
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
import com.callazo.green.comm.objects.structures.BACnetDate;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTime;

@SuppressWarnings("unused")
public class DateValueObject extends AbstractObject
{
    public DateValueObject(int instance)
    {
        // This call must come first: the setValue calls below use the inherited objectName and
        // description fields, and those fields must be initialised before they can be used.
        super(instance, BACnetObjectsSupported.DATE_VALUE);
        // The instance number is appended with no space, so instance 5 gives the name Date Value5.
        objectName.setValue("Date Value"+instance);
        description.setValue("Date Value Object");
        // Because the constructor calls addAllProperties, each new object gets its full property
        // set without a separate call.
        addAllProperties();
    }

    // Property identifiers are the numeric BACnet property ids.
    @Override
    public void addAllProperties()
    {
        // Ids 111, 36, 103, 81 and 85 are the only ones registered as required here; every other
        // id is optional.
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addRequiredProperty(36, new BACnetEnum(-1, false));
        addRequiredProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        // The value is tag 0 null, tag 1 a pair of object ids, or tag 2 an unsigned followed by an
        // octet string. Unlike id 432, this choice is built without the -1 and false arguments.
        addOptionalProperty(433, new BACnetChoice(new Encodable[] { new BACnetNull(0, false),
            new BACnetSequence(1, false, new Encodable[] { new BACnetObjId(), new BACnetObjId() }),
            new BACnetSequence(2, false, new Encodable[] { new BACnetUnsigned(), new BACnetOctStr() }) }));
        // Each of the 16 elements is a choice with the same three forms as id 433. The supplier
        // builds a new instance on every call, so elements made through it never share one object.
        addOptionalProperty(434, new BACnetArray<>(-1, false, 16,
            () -> new BACnetChoice(-1, false, new Encodable[] { new BACnetNull(0, false),
                new BACnetSequence(1, false, new Encodable[] { new BACnetObjId(), new BACnetObjId() }),
                new BACnetSequence(2, false, new Encodable[] { new BACnetUnsigned(), new BACnetOctStr() }) })));
        // Tag 0 is a time, tag 1 an unsigned and tag 2 a date-time. Id 430 uses the same forms for
        // each of its array elements.
        addOptionalProperty(432, new BACnetChoice(-1, false, new Encodable[] { new BACnetTime(0, false),
            new BACnetUnsigned(1, false), new BACnetDateTime(2, false) }));
        addOptionalProperty(430, new BACnetArray<>(-1, false, 16,
            () -> new BACnetChoice(-1, false, new Encodable[] { new BACnetTime(0, false), new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false) })));
        // The present value is a plain BACnetDate, not a choice or a sequence, which is why
        // getPresentValue can cast it straight to BACnetDate.
        addRequiredProperty(85, new BACnetDate());
        // Every element is built as a BACnetDate, with a size argument of 16.
        addOptionalProperty(87, new BACnetArray<>(-1, false, 16, () -> new BACnetDate()));
        // This uses the same BACnetDate type as id 85, so getRelinquishDefault can cast it to
        // BACnetDate.
        addOptionalProperty(104, new BACnetDate());
        // A set of three booleans. Id 35 gets the same size through the one-argument BACnetBoolSet
        // constructor.
        addOptionalProperty(0, new BACnetBoolSet(-1, false, 3));
        addOptionalProperty(72, new BACnetEnum());
        // Tag 0 is a time, tag 1 is an unsigned and tag 2 is a date-time, so the tag alone tells the
        // forms apart.
        addOptionalProperty(130, new BACnetArray<>(-1, false, 3,
            () -> new BACnetChoice(new Encodable[] { new BACnetTime(0, false), new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false) })));
        // Ids 351 and 352 are each three-element arrays of character strings, the same size as the
        // id 130 array.
        addOptionalProperty(351, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));
        addOptionalProperty(352, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));
        addOptionalProperty(353, new BACnetBoolean());
        addOptionalProperty(357, new BACnetBoolean());
        addOptionalProperty(17, new BACnetUnsigned());
        // Tag 0 null or tag 1 unsigned, so the value is either empty or holds a number.
        addOptionalProperty(431, new BACnetChoice(-1, false, new Encodable[] { new BACnetNull(0, false),
            new BACnetUnsigned(1, false) }));
        addOptionalProperty(35, new BACnetBoolSet(3));
    }

    /**
     * Ids 75, 77, 28, 168, 485, 371 and 486 are read by these first getters but are not registered
     * by addAllProperties in this class. Each cast throws ClassCastException if the stored value
     * has another type.
     */
    public BACnetObjId getObjectIdentifier()
    {
        return (BACnetObjId)getEncodableProperty(75);
    }

    public BACnetCharStr getObjectName()
    {
        return (BACnetCharStr)getEncodableProperty(77);
    }

    public BACnetCharStr getDescription()
    {
        return (BACnetCharStr)getEncodableProperty(28);
    }

    public BACnetCharStr getProfileName()
    {
        return (BACnetCharStr)getEncodableProperty(168);
    }

    public BACnetCharStr getProfileLocation()
    {
        return (BACnetCharStr)getEncodableProperty(485);
    }

    public BACnetArray getPropertyList()
    {
        return (BACnetArray)getEncodableProperty(371);
    }

    public BACnetArray getTags()
    {
        return (BACnetArray)getEncodableProperty(486);
    }

    public BACnetStatusFlags getStatusFlags()
    {
        return (BACnetStatusFlags)getEncodableProperty(111);
    }

    public BACnetEnum getEventState()
    {
        return (BACnetEnum)getEncodableProperty(36);
    }

    public BACnetEnum getReliability()
    {
        return (BACnetEnum)getEncodableProperty(103);
    }

    public BACnetBoolean getOutOfService()
    {
        return (BACnetBoolean)getEncodableProperty(81);
    }

    public BACnetChoice getValueSource()
    {
        return (BACnetChoice)getEncodableProperty(433);
    }

    public BACnetArray getValueSourceArray()
    {
        return (BACnetArray)getEncodableProperty(434);
    }

    public BACnetChoice getLastCommandTime()
    {
        return (BACnetChoice)getEncodableProperty(432);
    }

    public BACnetArray getCommandTimeArray()
    {
        return (BACnetArray)getEncodableProperty(430);
    }

    /**
     * The return type matches the BACnetDate registered for id 85; if that registration changes,
     * this cast must change with it.
     */
    public BACnetDate getPresentValue()
    {
        return (BACnetDate)getEncodableProperty(85);
    }

    public BACnetArray getPriorityArray()
    {
        // The elements of this array are the BACnetDate instances made by the supplier registered
        // for id 87.
        return (BACnetArray)getEncodableProperty(87);
    }

    public BACnetDate getRelinquishDefault()
    {
        return (BACnetDate)getEncodableProperty(104);
    }

    public BACnetBoolSet getAckedTransitions()
    {
        return (BACnetBoolSet)getEncodableProperty(0);
    }

    public BACnetEnum getNotifyType()
    {
        return (BACnetEnum)getEncodableProperty(72);
    }

    public BACnetArray getEventTimeStamps()
    {
        return (BACnetArray)getEncodableProperty(130);
    }

    public BACnetArray getEventMessageTexts()
    {
        return (BACnetArray)getEncodableProperty(351);
    }

    public BACnetArray getEventMessageTextsConfig()
    {
        return (BACnetArray)getEncodableProperty(352);
    }

    public BACnetBoolean getEventDetectionEnable()
    {
        return (BACnetBoolean)getEncodableProperty(353);
    }

    public BACnetBoolean getReliabilityEvaluationInhibit()
    {
        return (BACnetBoolean)getEncodableProperty(357);
    }

    public BACnetUnsigned getNotificationClass()
    {
        return (BACnetUnsigned)getEncodableProperty(17);
    }

    /**
     * The active tag of the choice tells which form it holds: null under tag 0, or an unsigned
     * under tag 1.
     */
    public BACnetChoice getCurrentCommandPriority()
    {
        return (BACnetChoice)getEncodableProperty(431);
    }

    /**
     * This reads id 35, which is a different set from the id 0 set that getAckedTransitions reads.
     */
    public BACnetBoolSet getEventEnable()
    {
        return (BACnetBoolSet)getEncodableProperty(35);
    }
}
