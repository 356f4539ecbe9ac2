/*
 * Models a binary lighting output as a table of typed property values kept by key. The constructor
 * names the instance, addAllProperties registers each key as required or optional with a fresh
 * encodable, and the getters cast each stored value back to that type. Array properties take a
 * lambda that returns a new element on each call. Choice properties take one template encodable
 * per alternative, numbered by its first argument. The first nineteen registrations, keys 111
 * through 430, match the Bitstring Value object line for line, so a change to one usually applies
 * to both.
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
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetOptionalUnsigned;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTime;

public class BinaryLightingOutputObject extends AbstractObject{
    public BinaryLightingOutputObject(int instance) {
        super(instance, BACnetObjectsSupported.BINARY_LIGHTING_OUTPUT);
        
        // The number is appended with no space, so instance 5 gives "Binary Lighting Output5".
        objectName.setValue("Binary Lighting Output"+instance);
        description.setValue("Binary Lighting Output Object");
        
        // This is called after naming, so the table is built only once the inherited fields are
        // set.
        addAllProperties();
    }
    
   
    
    @Override
    public void addAllProperties() {
        // Status flags and event state (keys 111 and 36) are built with the (-1, false) arguments,
        // while most other scalars use the no-argument constructors. Keep each form as it is when
        // copying entries between object types.
        addRequiredProperty(111,new BACnetStatusFlags(-1, false));
        addRequiredProperty(36,new BACnetEnum(-1,false));
        addRequiredProperty(103,new BACnetEnum());
        addRequiredProperty(81,new BACnetBoolean());
        addRequiredProperty(113,new BACnetUnsigned());
        // Among keys 111 through 357, key 356 is the only one registered as optional.
        addOptionalProperty(356,new BACnetUnsigned());
        addRequiredProperty(17,new BACnetUnsigned());
        // Keys 35 and 0 both hold a BACnetBoolSet with 3 as the last argument, but only key 0 also
        // passes (-1, false).
        addRequiredProperty(35,new BACnetBoolSet(3));
        addRequiredProperty(0,new BACnetBoolSet(-1,false,3));
        addRequiredProperty(72,new BACnetEnum());
        // Each call of the lambda returns a new BACnetChoice, so the entries it builds never share
        // one instance. The choice has three alternatives, numbered 0, 1 and 2 by their first
        // argument.
        addRequiredProperty(130,new BACnetArray<>(-1, false,3, ()-> new BACnetChoice(new Encodable[]{
                new BACnetTime(0,false),
                new BACnetUnsigned(1,false),
                new BACnetDateTime(2,false)
        })));
        // Keys 351 and 352 use the same four-argument array form as key 130, with 3 in the same
        // position, but hold plain character strings.
        addRequiredProperty(351,new BACnetArray<>(-1,false,3,()-> new BACnetCharStr()));
        addRequiredProperty(352,new BACnetArray<>(-1,false,3,()-> new BACnetCharStr()));
        addRequiredProperty(353,new BACnetBoolean());
        addRequiredProperty(357,new BACnetBoolean());
        // This is a single choice of a null (0), a sequence of two object ids (1), or a sequence
        // of an unsigned and an octet string (2). Unlike the element choice at key 434, it is
        // built without the (-1, false) prefix.
        addOptionalProperty(433,new BACnetChoice(new Encodable[]{
                new BACnetNull(0,false),
                new BACnetSequence(1, false, new Encodable[]{new BACnetObjId(),new BACnetObjId()}),
                new BACnetSequence(2, false, new Encodable[]{new BACnetUnsigned(),new BACnetOctStr()})
        }));
        // This holds the same three alternatives as key 433, but as an array with 16 in the
        // position where the Bitstring Value priority array uses 16 for sixteen entries.
        addOptionalProperty(434,new BACnetArray<>(-1, false, 16, ()-> new BACnetChoice(-1, false, new Encodable[]{
                new BACnetNull(0,false),
                new BACnetSequence(1, false, new Encodable[]{new BACnetObjId(),new BACnetObjId()}),
                new BACnetSequence(2, false, new Encodable[]{new BACnetUnsigned(),new BACnetOctStr()})
        })));
        // This is the element type of key 130 as a single value, but with the (-1, false) prefix
        // that key 130's elements lack. Key 430 below holds an array of this same choice.
        addOptionalProperty(432,new BACnetChoice(-1,false,new Encodable[]{
                new BACnetTime(0,false),
                new BACnetUnsigned(1,false),
                new BACnetDateTime(2,false)
        }));
        addOptionalProperty(430,new BACnetArray<>(-1,false,16,()-> new BACnetChoice(-1,false,new Encodable[]{
                new BACnetTime(0,false),
                new BACnetUnsigned(1,false),
                new BACnetDateTime(2,false)
        })));
        // Present value is a BACnetEnum here, so getPresentValue casts to BACnetEnum. The
        // relinquish default (key 104) and the feedback value (key 40) use the same type.
        addRequiredProperty(85,new BACnetEnum());
        addRequiredProperty(373,new BACnetBoolean());
        addRequiredProperty(377,new BACnetUnsigned());
        addRequiredProperty(386,new BACnetBoolean());
        addOptionalProperty(40,new BACnetEnum());
        // The priority array uses the two-argument BACnetArray form, 16 plus an element lambda,
        // unlike the four-argument form used for every other array in this method.
        addRequiredProperty(87,new BACnetArray<>(16,()-> new BACnetEnum(-1, false)));
        addRequiredProperty(104,new BACnetEnum());
        addOptionalProperty(384,new BACnetReal());
        addOptionalProperty(84,new BACnetEnum());
        addOptionalProperty(33,new BACnetUnsigned());
        addOptionalProperty(114,new BACnetDateTime());
        addOptionalProperty(391,new BACnetUnsigned());
        addOptionalProperty(392,new BACnetDateTime());
        // Key 431 is registered last and as required, holding a BACnetOptionalUnsigned that
        // getCurrentCommandPriority reads back.
        addRequiredProperty(431,new BACnetOptionalUnsigned());
       
    }
    
    
    @Override
    public BACnetObjId getObjectIdentifier() {
        // Keys 75, 77, 28, 168, 485, 371 and 486 are read by these overrides but never registered
        // in addAllProperties, so the overrides return whatever the base class holds under them.
        return (BACnetObjId) getEncodableProperty(75);
    }
    @Override
    public BACnetCharStr getObjectName() {
        return (BACnetCharStr) getEncodableProperty(77);
    }
    @Override
    public BACnetCharStr getDescription() {
        return (BACnetCharStr) getEncodableProperty(28);
    }
    @Override
    public BACnetCharStr getProfileName() {
        return (BACnetCharStr) getEncodableProperty(168);
    }
    @Override
    public BACnetCharStr getProfileLocation() {
        return (BACnetCharStr) getEncodableProperty(485);
    }
    @Override
    public BACnetArray getPropertyList() {
        return (BACnetArray) getEncodableProperty(371);
    }
    @Override
    public BACnetArray getTags() {
        return (BACnetArray) getEncodableProperty(486);
    }
    /**
     * Each getter below casts to the class registered for its key. A mismatch surfaces as
     * ClassCastException only when the getter is called, not at construction.
     */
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
    /**
     * This is returned as a raw BACnetArray, so the compiler does not check that the elements are
     * the choices built per element in addAllProperties; callers cast them.
     */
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
    public BACnetEnum getPresentValue() {
        return (BACnetEnum) getEncodableProperty(85);
    }
    public BACnetBoolean getBlinkWarnEnable() {
        return (BACnetBoolean) getEncodableProperty(373);
    }
    public BACnetUnsigned getEgressTime() {
        return (BACnetUnsigned) getEncodableProperty(377);
    }
    public BACnetBoolean getEgressActive() {
        return (BACnetBoolean) getEncodableProperty(386);
    }
    public BACnetEnum getFeedbackValue() {
        return (BACnetEnum) getEncodableProperty(40);
    }
    /**
     * This returns the sixteen-entry array of enums registered with the two-argument form; as with
     * the other array getters, its element type is unchecked.
     */
    public BACnetArray getPriorityArray() {
        return (BACnetArray) getEncodableProperty(87);
    }
    public BACnetEnum getRelinquishDefault() {
        return (BACnetEnum) getEncodableProperty(104);
    }
    public BACnetReal getPower() {
        return (BACnetReal) getEncodableProperty(384);
    }
    public BACnetEnum getPolarity() {
        return (BACnetEnum) getEncodableProperty(84);
    }
    public BACnetUnsigned getElapsedActiveTime() {
        return (BACnetUnsigned) getEncodableProperty(33);
    }
    public BACnetDateTime getTimeOfActiveTimeReset() {
        return (BACnetDateTime) getEncodableProperty(114);
    }
    public BACnetUnsigned getStrikeCount() {
        return (BACnetUnsigned) getEncodableProperty(391);
    }
    public BACnetDateTime getTimeOfStrikeCountReset() {
        return (BACnetDateTime) getEncodableProperty(392);
    }
    public BACnetChoice getCurrentCommandPriority() {
        return (BACnetChoice) getEncodableProperty(431);
    }
}
