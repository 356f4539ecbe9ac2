/*
 * Defines a pulse converter object as a set of BACnet property values, each stored under its
 * numeric property identifier through registration and lookup methods inherited from
 * AbstractObject. The constructor hands the instance number and object type to the base class,
 * sets the inherited name and description, and then calls addAllProperties, which registers one
 * newly built encodable per identifier. Each getter later fetches the value by the same identifier
 * and casts it. So a getter's number and return type must match the registration for that number,
 * and registration must have run before the getters are used.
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
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

public class PulseConverterObject extends AbstractObject
{
     public PulseConverterObject(int instance)
     {
        // Java requires the base constructor to run first; the inherited objectName and
        // description fields set below are used only after it has returned.
        super(instance,BACnetObjectsSupported.PULSE_CONVERTER);
     
        // Concatenation inserts no separator, so instance 5 yields the name "Pulse Converter5" and
        // instance -1 yields "Pulse Converter-1".
        objectName.setValue("Pulse Converter" + instance);
        description.setValue("Pulse Converter Object");
     
        // Registration comes last, once name and description are set; every getter below casts
        // whatever is stored under its number, so the types registered here decide which getters
        // succeed.
        addAllProperties();
    }
     
     /**
      * Registers each property under its identifier with a freshly constructed encodable whose
      * class fixes what the matching getter casts to; 356, 355 and 354 use addOptionalProperty and
      * every other identifier uses addRequiredProperty.
      */
     @Override
     public void addAllProperties()
     {
       addRequiredProperty(111, new BACnetStatusFlags(-1,false)); //STATUS_FLAGS
       addRequiredProperty(36, new BACnetEnum(-1,false)); //EVENT_STATE
       addRequiredProperty(103,new BACnetEnum());         //RELIABILITY
       addRequiredProperty( 81,new BACnetBoolean()) ;     //OUT_OF_SERVICE
       addRequiredProperty(113,new BACnetUnsigned());     //TIME_DELAY
       addOptionalProperty(356,new BACnetUnsigned());     //TIME_DELAY_NORMAL
       addRequiredProperty( 17,new BACnetUnsigned());     //NOTIFICATION_CLASS
       addRequiredProperty( 35,new BACnetBoolSet(3)) ;     //EVENT_ENABLE
       addRequiredProperty(  0,new BACnetBoolSet(-1,false,3)) ; //ACKED_TRANSITIONS
       addRequiredProperty( 72,new BACnetEnum());         //NOTIFY_TYPE
       // Three-slot array. Each slot is built fresh by the supplier as a choice of a time, an
       // unsigned value or a date-time, numbered 0, 1 and 2 in order. Reordering the alternatives changes
       // those numbers.
       addRequiredProperty(130,new BACnetArray<>(-1,false,3, () -> new BACnetChoice(new Encodable[] {new BACnetTime(0,false), new BACnetUnsigned(1, false), new BACnetDateTime(2, false)})));  //EVENT_TIME_STAMPS
       // Each call of the supplier constructs a new BACnetCharStr, so array elements made from it
       // never share one instance; the config array on the next line is built the same way.
       addRequiredProperty(351,new BACnetArray<>(-1,false,3, () -> new BACnetCharStr())) ; //EVENT_MESSAGE_TEXTS
       addRequiredProperty(352,new BACnetArray<>(-1,false,3, () -> new BACnetCharStr())) ;  //EVENT_MESSAGE_TEXTS_CONFIG
       addRequiredProperty(353,new BACnetBoolean()) ;     //EVENT_DETECTION_ENABLE
       addRequiredProperty(357,new BACnetBoolean()) ;  //RELIABILITY_EVALUATION_INHIBIT
       // Registered as a real, which is why getPresentValue here returns BACnetReal while
       // ScheduleObjectNew stores an enum under the same identifier 85.
       addRequiredProperty( 85,new BACnetReal()) ;        //PRESENT_VALUE
       addRequiredProperty(3804,new BACnetBoolean()) ;     //LOCKED
       addRequiredProperty(3805,new BACnetReal()) ;        //LOCKED_VALUE
       addRequiredProperty( 22,new BACnetReal()) ;        //COV_INCREMENT
       addRequiredProperty(117,new BACnetEnum()) ;        //UNITS
       addRequiredProperty( 45,new BACnetReal()) ;        //HIGH_LIMIT
       addRequiredProperty( 59,new BACnetReal()) ;        //LOW_LIMIT
       addRequiredProperty( 25,new BACnetReal()) ;        //DEADBAND
       addRequiredProperty( 52,new BACnetBoolSet(2)) ;     //LIMIT_ENABLE
       // Same three element types numbered 0, 1 and 2 as INPUT_REFERENCE below, but each built
       // with false where INPUT_REFERENCE passes true, so the two definitions cannot be copied
       // onto each other unchanged.
       addOptionalProperty(355,new BACnetSequence( new Encodable[] {new BACnetObjId(0, false), new BACnetEnum(1, false), new BACnetUnsigned(2,false)})) ; //EVENT_ALGORITHM_INHIBIT_REF
       addOptionalProperty(354,new BACnetBoolean());      //EVENT_ALGORITHM_INHIBIT
       addRequiredProperty(181,new BACnetSequence( new Encodable[] {new BACnetObjId(0, true), new BACnetEnum(1, true), new BACnetUnsigned(2,true)}))      ;    //INPUT_REFERENCE
       addRequiredProperty(188,new BACnetReal()) ;        //SCALE_FACTOR
       addRequiredProperty(176,new BACnetReal()) ;        //ADJUST_VALUE
       addRequiredProperty(177,new BACnetUnsigned()) ;        //COUNT
       addRequiredProperty(189,new BACnetDateTime()) ;        //UPDATE_TIME
       addRequiredProperty(179,new BACnetDateTime()) ;        //COUNT_CHANGE_TIME
       addRequiredProperty(178,new BACnetUnsigned()) ;        //COUNT_BEFORE_CHANGE
       addRequiredProperty(180,new BACnetUnsigned()) ;        //COV_PERIOD

     }
    
    //--------------------------------- ENCODABLE GETTERS ----------------------------------------------
    
    // These return the specific BACnet primitive for each property
    
    public BACnetObjId getObjectIdentifier()
    {
    		// Fetches the encodable stored under 75 through getEncodableProperty and casts it; if
    		// the stored value is of another class the cast throws ClassCastException, and the
    		// getters below follow the same pattern.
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
    		
    /**
     * The raw BACnetArray return type gives callers no element type at compile time; the
     * annotation only silences that warning, and the other array getters repeat it.
     */
    @SuppressWarnings("rawtypes")
	public BACnetArray getPropertyList()
    {
    		return (BACnetArray)getEncodableProperty(371);
    }
    		
    @SuppressWarnings("rawtypes")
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
    		// Identifier 0 is a real key registered above for ACKED_TRANSITIONS, not a default or
    		// placeholder lookup.
    		return (BACnetBoolSet)getEncodableProperty(0);
    }
    		
    public BACnetEnum getNotifyType()
    {
    		return (BACnetEnum)getEncodableProperty(72);
    }
    		
    /**
     * Elements of this array are the BACnetChoice values built by the supplier in
     * addAllProperties, so callers must cast each element themselves.
     */
    @SuppressWarnings("rawtypes")
	public BACnetArray getEventTimeStamps()
    {
    		return (BACnetArray)getEncodableProperty(130);
    }
    		
    @SuppressWarnings("rawtypes")
	public BACnetArray getEventMessageTexts()
    {
    		return (BACnetArray)getEncodableProperty(351);
    }
    		
    @SuppressWarnings("rawtypes")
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
    		
    public BACnetReal getPresentValue()
    {
    		return (BACnetReal)getEncodableProperty(85);
    }
    		
    public BACnetBoolean getLocked()
    {
    		return (BACnetBoolean)getEncodableProperty(3804);
    }
    		
    public BACnetReal getLockedValue()
    {
    		return (BACnetReal)getEncodableProperty(3805);
    }
    		
    public BACnetReal getCovIncrement()
    {
    		return (BACnetReal)getEncodableProperty(22);
    }
    		
    public BACnetEnum getUnits()
    {
    		return (BACnetEnum)getEncodableProperty(117);
    }
    		
    public BACnetReal getHighLimit()
    {
    		return (BACnetReal)getEncodableProperty(45);
    }
    		
    public BACnetReal getLowLimit()
    {
    		return (BACnetReal)getEncodableProperty(59);
    }
    		
    public BACnetReal getDeadband()
    {
    		return (BACnetReal)getEncodableProperty(25);
    }
    		
    public BACnetBoolSet getLimitEnable()
    {
    		return (BACnetBoolSet)getEncodableProperty(52);
    }
    		
    public BACnetSequence getEventAlgorithmInhibitRef()
    {
    		// 355 is one of the three identifiers registered through addOptionalProperty, together
    		// with 354 and 356.
    		return (BACnetSequence)getEncodableProperty(355);
    }
    		
    public BACnetBoolean getEventAlgorithmInhibit()
    {
    		return (BACnetBoolean)getEncodableProperty(354);
    }
    		
    public BACnetSequence getInputReference()
    {
    		// Returns the sequence registered with the true flag on all three elements, unlike
    		// getEventAlgorithmInhibitRef.
    		return (BACnetSequence)getEncodableProperty(181);
    }
    		
    public BACnetReal getScaleFactor()
    {
    		return (BACnetReal)getEncodableProperty(188);
    }
    		
    public BACnetReal getAdjustValue()
    {
    		return (BACnetReal)getEncodableProperty(176);
    }
    		
    public BACnetUnsigned getCount()
    {
    		// COUNT, COUNT_BEFORE_CHANGE and COV_PERIOD are all stored as BACnetUnsigned, so
    		// callers reading them get the same wrapper type.
    		return (BACnetUnsigned)getEncodableProperty(177);
    }
    		
    public BACnetDateTime getUpdateTime()
    {
    		return (BACnetDateTime)getEncodableProperty(189);
    }
    		
    public BACnetDateTime getCountChangeTime()
    {
    		return (BACnetDateTime)getEncodableProperty(179);
    }
    		
    public BACnetUnsigned getCountBeforeChange()
    {
    		return (BACnetUnsigned)getEncodableProperty(178);
    }
    		
    public BACnetUnsigned getCovPeriod()
    {
    		// A new property needs both a registration in addAllProperties and a getter using the
    		// same identifier and class, as this pair for 180 shows.
    		return (BACnetUnsigned)getEncodableProperty(180);
    }
    		
}
