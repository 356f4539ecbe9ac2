/*
 * Defines a simulated global group object. The constructor names it after its instance number and
 * registers its property table, and typed getters return properties by the numeric ids used at
 * registration. Compound properties are built from primitives: arrays and lists take element
 * factories that build a fresh element each time one is needed. Choices list tagged alternatives,
 * and sequences list their fields in tag order. Beyond holding these properties, the object
 * defines no behavior of its own.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetAny;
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
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetTime;
import com.callazo.green.comm.objects.structures.BACnetDeviceObjectPropertyReference;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

public class GlobalGroupObject extends AbstractObject
{
    public GlobalGroupObject(int instance) 
    {
        super(instance, BACnetObjectsSupported.GLOBAL_GROUP);
        // The name is built without a separator; for example, instance 7 gives "Global Group7".
        objectName.setValue("Global Group" + instance);
        description.setValue("Global Group Object");
        addAllProperties();
    }

    /**
     * The ids registered here must match the getters below, which fetch by the same numbers and
     * cast to the type registered for each.
     */
    public void addAllProperties()
    {
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addRequiredProperty(36, new BACnetEnum(-1, false));
        addRequiredProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        addRequiredProperty(113, new BACnetUnsigned());
        addOptionalProperty(356, new BACnetUnsigned());
        addRequiredProperty(17, new BACnetUnsigned());
        addRequiredProperty(35, new BACnetBoolSet(3));
        addRequiredProperty(0, new BACnetBoolSet(-1, false, 3));
        addRequiredProperty(72, new BACnetEnum());
        // The factory builds each array element as a new choice between a time (tag 0), an
        // unsigned (tag 1) and a date-time (tag 2), so no two elements share an instance.
        addRequiredProperty(130, new BACnetArray<>(-1, false, 3, ()-> new BACnetChoice(new Encodable[]{
                new BACnetTime(0, false),
                new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false)
        })));
        addRequiredProperty(351, new BACnetArray<>(-1, false, 3, ()-> new BACnetCharStr()));
        addRequiredProperty(352, new BACnetArray<>(-1, false, 3, ()-> new BACnetCharStr()));
        addRequiredProperty(353, new BACnetBoolean());
        addRequiredProperty(357, new BACnetBoolean());
        // Each group member element is a new device object property reference from the factory.
        addRequiredProperty(345, new BACnetArray<>(1, ()-> new BACnetDeviceObjectPropertyReference()));
        // Member names use the same array form, with a new character string per element.
        addOptionalProperty(346, new BACnetArray<>(1, ()-> new BACnetCharStr()));
        // index and deviceIdentifier are created by the element factory for each element, so
        // every present-value element has its own two instances.
        addRequiredProperty(85, new BACnetArray<>(1, ()-> {
            // The -1 values are set before the sequence is assembled, so every new element starts
            // with them already in place.
            BACnetUnsigned index = new BACnetUnsigned(2, true, true);
            index.setValue(-1);
            BACnetObjId deviceIdentifier = new BACnetObjId(3, true, true);
            deviceIdentifier.setValue(-1);
            // Element layout: an object id (tag 0) and an enum (tag 1), then the unsigned and
            // object id above (tags 2 and 3). Last comes a choice between any value under tag 4 or
            // a sequence of two enums under tag 5.
            return new BACnetSequence(new Encodable[]{
                new BACnetObjId(0, true),
                new BACnetEnum(1, true),
                index,
                deviceIdentifier,
                new BACnetChoice(new Encodable[]{
                        new BACnetAny(4, true),
                        new BACnetSequence(5, true, new Encodable[]{new BACnetEnum(), new BACnetEnum()})
                })
            });
        }));
        addRequiredProperty(347, new BACnetBoolSet(4));
        addOptionalProperty(118, new BACnetUnsigned());
        addOptionalProperty(348, new BACnetUnsigned());
        addOptionalProperty(128, new BACnetUnsigned());
        // A single choice rather than an array: either a real under tag 0 or a null under tag 1.
        addRequiredProperty(127, new BACnetChoice(new Encodable[]{
                new BACnetReal(0, false),
                new BACnetNull(1, false)
        }));
        addOptionalProperty(349, new BACnetUnsigned());
        // List elements come from the factory as a choice between an object id under tag 0 and a
        // tag-1 sequence of an unsigned followed by an octet string.
        addOptionalProperty(350, new BACnetList<>(()-> new BACnetChoice(
                        new Encodable[]{
                                new BACnetObjId(0, false),
                                new BACnetSequence(1, false, new Encodable[]{
                                        new BACnetUnsigned(), new BACnetOctStr()})
                        })));
        
        // Same three-field shape as the matching event log property: an object id, an enum and an
        // unsigned, tagged 0 to 2.
        addOptionalProperty(355, new BACnetSequence(
                new Encodable[]
                        {
                                new BACnetObjId(0, false),
                                new BACnetEnum(1, false),
                                new BACnetUnsigned(2, false) }));
        addOptionalProperty(354, new BACnetBoolean());
    }

    
    /**
     * Ids 75, 77, 28, 168, 485, 371 and 486 are not registered in addAllProperties. These getters
     * return whatever getEncodableProperty yields for those ids.
     */
    public BACnetObjId getObjectIdentifier()
    {
        return (BACnetObjId)getEncodableProperty(75); 
    }

    public BACnetCharStr getObjectName()
    {
        return (BACnetCharStr)getEncodableProperty(77);
    }

    public  BACnetCharStr getDescription()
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

    public BACnetUnsigned getTimeDelay()
    {
        return (BACnetUnsigned)getEncodableProperty(113);
    }

    public BACnetUnsigned getTimeDelayNormal()
    {
        return (BACnetUnsigned)getEncodableProperty(356);
    }

    public BACnetUnsigned getNotificationClass()
    {
        return (BACnetUnsigned)getEncodableProperty(17);
    }

    public BACnetBoolSet getEventEnable()
    {
        return (BACnetBoolSet)getEncodableProperty(35);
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

    public BACnetArray getGroupMembers()
    {
        return (BACnetArray)getEncodableProperty(345);
    }

    public BACnetArray getGroupMemberNames()
    {
        return (BACnetArray)getEncodableProperty(346);
    }

    /**
     * Returns the whole array, whose elements are the per-element sequences built by the property
     * 85 factory.
     */
    public BACnetArray getPresentValue()
    {
        return (BACnetArray)getEncodableProperty(85);
    }

    public BACnetBoolSet getMemberStatusFlags()
    {
        return (BACnetBoolSet)getEncodableProperty(347);
    }

    public BACnetUnsigned getUpdateInterval()
    {
        return (BACnetUnsigned)getEncodableProperty(118);
    }

    public BACnetUnsigned getRequestedUpdateInterval()
    {
        return (BACnetUnsigned)getEncodableProperty(348);
    }

    public BACnetUnsigned getCovResubscriptionInterval()
    {
        return (BACnetUnsigned)getEncodableProperty(128);
    }

    /**
     * Returns the choice itself; callers select the real or null alternative from it.
     */
    public BACnetChoice getClientCovIncrement()
    {
        return (BACnetChoice)getEncodableProperty(127);
    }

    public BACnetUnsigned getCovuPeriod()
    {
        return (BACnetUnsigned)getEncodableProperty(349);
    }

    /**
     * Returns the list whose elements are the object-id-or-sequence choices built by its factory.
     */
    public BACnetList getCovuRecipients()
    {
        return (BACnetList)getEncodableProperty(350);
    }

    public BACnetSequence getEventAlgorithmInhibitRef()
    {
        return (BACnetSequence)getEncodableProperty(355);
    }

    public BACnetBoolean getEventAlgorithmInhibit()
    {
        return (BACnetBoolean)getEncodableProperty(354);
    }
}
