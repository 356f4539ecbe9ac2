/*
 * Models a bitstring value object as a table of typed property values kept by key. The constructor
 * names the instance, addAllProperties registers each key as required or optional with a fresh
 * encodable, and the getters cast each stored value back to its registered type. Present value,
 * locked value, bit mask, relinquish default and COV increment all hold BACnetBitStr. Array keys
 * take lambdas that return a new element on each call. Registrations for keys 111 through 430
 * match the Binary Lighting Output object line for line, and the differences start at key 85.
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

public class BitstringValueObject extends AbstractObject{
    public BitstringValueObject(int instance) {
        super(instance, BACnetObjectsSupported.BITSTRING_VALUE);
        
        // The instance is appended with no separator, so instance 12 gives "Bitstring Value12".
        // objectName is inherited and is set only after super(...) has run.
        objectName.setValue("Bitstring Value"+instance);
        description.setValue("Bitstring Value Object");
        
        // The table is filled last, once the name and description are set; in this class it is
        // filled nowhere else.
        addAllProperties();
    }
    
   
    
    @Override
    public void addAllProperties() {
        // Keys 111 to 430 are registered exactly as in the lighting output, including which ones
        // are optional: 356, 433, 434, 432 and 430.
        addRequiredProperty(111,new BACnetStatusFlags(-1, false));
        addRequiredProperty(36,new BACnetEnum(-1,false));
        addRequiredProperty(103,new BACnetEnum());
        addRequiredProperty(81,new BACnetBoolean());
        addRequiredProperty(113,new BACnetUnsigned());
        addOptionalProperty(356,new BACnetUnsigned());
        addRequiredProperty(17,new BACnetUnsigned());
        addRequiredProperty(35,new BACnetBoolSet(3));
        addRequiredProperty(0,new BACnetBoolSet(-1,false,3));
        addRequiredProperty(72,new BACnetEnum());
        // Each call of the lambda for the event timestamps returns a new choice with three
        // alternatives numbered 0, 1 and 2, so the entries never share an instance.
        addRequiredProperty(130,new BACnetArray<>(-1, false,3, ()-> new BACnetChoice(new Encodable[]{
                new BACnetTime(0,false),
                new BACnetUnsigned(1,false),
                new BACnetDateTime(2,false)
        })));
        addRequiredProperty(351,new BACnetArray<>(-1,false,3,()-> new BACnetCharStr()));
        addRequiredProperty(352,new BACnetArray<>(-1,false,3,()-> new BACnetCharStr()));
        addRequiredProperty(353,new BACnetBoolean());
        addRequiredProperty(357,new BACnetBoolean());
        // Unlike the per-element choice at key 434, this single choice is built without the (-1,
        // false) prefix; the alternatives themselves are identical.
        addOptionalProperty(433,new BACnetChoice(new Encodable[]{
                new BACnetNull(0,false),
                new BACnetSequence(1, false, new Encodable[]{new BACnetObjId(),new BACnetObjId()}),
                new BACnetSequence(2, false, new Encodable[]{new BACnetUnsigned(),new BACnetOctStr()})
        }));
        addOptionalProperty(434,new BACnetArray<>(-1, false, 16, ()-> new BACnetChoice(-1, false, new Encodable[]{
                new BACnetNull(0,false),
                new BACnetSequence(1, false, new Encodable[]{new BACnetObjId(),new BACnetObjId()}),
                new BACnetSequence(2, false, new Encodable[]{new BACnetUnsigned(),new BACnetOctStr()})
        })));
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
        // Present value (85) and locked value (3805) both hold BACnetBitStr, with key 3804 a
        // BACnetBoolean registered between them. All three are required.
        addRequiredProperty(85,new BACnetBitStr());
        addRequiredProperty(3804,new BACnetBoolean());
        addRequiredProperty(3805,new BACnetBitStr());
        // Bit mask is optional here, as are keys 104 and 22 below, whereas the lighting output
        // registers its relinquish default (104) as required.
        addOptionalProperty(342,new BACnetBitStr());
        // The bit text array uses the two-argument form, 1 plus a character-string lambda; key 7
        // uses the same form with bit-string elements.
        addRequiredProperty(343,new BACnetArray<>(1,()-> new BACnetCharStr()));
        // Like the sixteen-slot priority array of the lighting output, this one holds sixteen
        // bit-string entries.
        addRequiredProperty(87,new BACnetArray<>(-1, false, 16, ()-> new BACnetBitStr()));
        addOptionalProperty(104,new BACnetBitStr());
        addOptionalProperty(22,new BACnetBitStr());
        addRequiredProperty(7,new BACnetArray<>(1,()-> new BACnetBitStr()));
        // This is a sequence of three members numbered 0 to 2 (object id, enum, unsigned), read
        // back by getEventAlgorithmInhibitRef as a BACnetSequence.
        addOptionalProperty(355,new BACnetSequence(new Encodable[]{
                new BACnetObjId(0,false),
                new BACnetEnum(1,false),
                new BACnetUnsigned(2,false)
        }));
        addOptionalProperty(354,new BACnetBoolean());
        // Unlike in the lighting output, key 431 is optional here and is a two-way choice of a
        // null (0) or an unsigned (1), which getCurrentCommandPriority casts to BACnetChoice.
        addOptionalProperty(431,new BACnetChoice(-1,false,new Encodable[]{
                new BACnetNull(0,false),
                new BACnetUnsigned(1,false)
        }));
       
    }
    
   
    
    @Override
    public BACnetObjId getObjectIdentifier() {
        // These seven overridden getters read keys never registered in addAllProperties, so they
        // return whatever the base class holds under them.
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
     * Every getter below casts to the class registered for its key, so a type change in
     * addAllProperties must be matched here or the getter throws ClassCastException.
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
    /**
     * This returns the bit string at key 85. In the lighting output the same key holds a
     * BACnetEnum, so code shared across object types cannot assume one present-value type.
     */
    public BACnetBitStr getPresentValue() {
        return (BACnetBitStr) getEncodableProperty(85);
    }
    public BACnetBoolean getLocked() {
        return (BACnetBoolean) getEncodableProperty(3804);
    }
    public BACnetBitStr getLockedValue() {
        return (BACnetBitStr) getEncodableProperty(3805);
    }
    public BACnetBitStr getBitMask() {
        return (BACnetBitStr) getEncodableProperty(342);
    }
    /**
     * This returns a raw BACnetArray, so the compiler does not check that the elements are the
     * character strings built by its lambda.
     */
    public BACnetArray getBitText() {
        return (BACnetArray) getEncodableProperty(343);
    }
    public BACnetArray getPriorityArray() {
        return (BACnetArray) getEncodableProperty(87);
    }
    public BACnetBitStr getRelinquishDefault() {
        return (BACnetBitStr) getEncodableProperty(104);
    }
    public BACnetBitStr getCovIncrement() {
        return (BACnetBitStr) getEncodableProperty(22);
    }
    /**
     * The alarm values come back as a raw array whose elements addAllProperties builds as
     * BACnetBitStr, one per lambda call.
     */
    public BACnetArray getAlarmValues() {
        return (BACnetArray) getEncodableProperty(7);
    }
    /**
     * This cast succeeds on the three-member sequence registered for optional key 355.
     */
    public BACnetSequence getEventAlgorithmInhibitRef() {
        return (BACnetSequence) getEncodableProperty(355);
    }
    public BACnetBoolean getEventAlgorithmInhibit() {
        return (BACnetBoolean) getEncodableProperty(354);
    }
    /**
     * This cast matches the two-alternative BACnetChoice registered for key 431 in this class.
     */
    public BACnetChoice getCurrentCommandPriority() {
        return (BACnetChoice) getEncodableProperty(431);
    }
}
