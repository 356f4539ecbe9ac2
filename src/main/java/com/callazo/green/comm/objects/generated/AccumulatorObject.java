/*
 * Builds an accumulator object. The constructor hands the instance number and object type to the
 * base class, sets a default name and description, and registers each property under a numeric id
 * with a new encodable of its kind. Most properties are registered as required; only 356, 355,
 * 354, 388 and 389 are optional. The getters fetch a property back by id and cast it to the
 * registered type, so the ids in addAllProperties and in the getters must stay in step.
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
import com.callazo.green.comm.objects.primitives.BACnetInt;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

/**
 * AccumulatorObject implementation.
 */
public class AccumulatorObject extends AbstractObject 
{
    /**
     * With inst 12 the name becomes "Accumulator12". The name and description are set before
     * addAllProperties runs.
     */
    public AccumulatorObject(int inst)
    {
        super(inst, BACnetObjectsSupported.ACCUMULATOR);
        objectName.setValue("Accumulator" + inst);
        description.setValue("Accumulator Object");
        addAllProperties();
    }

    /**
     * Each call creates new encodables, so no two accumulators share a property instance.
     */
    public void addAllProperties()
    {
        // Add required and optional properties, keyed by BACnet property id.
        addRequiredProperty(111, new BACnetStatusFlags(-1,false));
        // Event state is built with explicit (-1, false) arguments, while the access zone uses the
        // no-argument BACnetEnum constructor for the same id.
        addRequiredProperty(36, new BACnetEnum(-1,false));
        addRequiredProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        addRequiredProperty(113, new BACnetUnsigned());
        addOptionalProperty(356, new BACnetUnsigned());
        addRequiredProperty(17, new BACnetUnsigned());
        // Event enable and acked transitions both use the count 3, which is also the count for the
        // arrays at 130, 351 and 352.
        addRequiredProperty(35, new BACnetBoolSet(3));
        addRequiredProperty(0, new BACnetBoolSet(-1,false,3));
        addRequiredProperty(72, new BACnetEnum());
        // Holds one timestamp per transition. Each entry is a fresh choice of a time, an
        // unsigned and a date-time, tagged 0, 1 and 2.
        addRequiredProperty(130,
              new BACnetArray(-1,false,3,
                    ()->new BACnetChoice(
                       new Encodable[]{
                             new BACnetTime(0,false),
                             new BACnetUnsigned(1,false),
                             new BACnetDateTime(2,false)
                  }
              )));
        // Both text arrays take count 3 and a supplier that creates a new BACnetCharStr for each
        // element.
        addRequiredProperty(351,new BACnetArray(-1,false,3,()->new BACnetCharStr()));
        addRequiredProperty(352,new BACnetArray(-1,false,3,()->new BACnetCharStr()));
        addRequiredProperty(353,new BACnetBoolean());
        addRequiredProperty(357,new BACnetBoolean());
        // Present value (85) is an unsigned, and getPresentValue casts to BACnetUnsigned to match.
        // Ids 3804 and 3805, registered next, are a boolean and an unsigned read by getLocked and
        // getLockedValue.
        addRequiredProperty(85,new BACnetUnsigned());
        addRequiredProperty(3804,new BACnetBoolean());
        addRequiredProperty(3805,new BACnetUnsigned());
        addRequiredProperty(31,new BACnetCharStr());
        // Scale is a choice between a real built with 0 and an int built with 1. getScale returns
        // the choice itself, not a number, so callers deal with whichever alternative it holds.
        addRequiredProperty(187,
              new BACnetChoice(
                    new Encodable[]{
                          new BACnetReal(0,false),
                          new BACnetInt(1,false)
                    }
              ));
        addRequiredProperty(117,new BACnetEnum());
        // Prescale is one fixed sequence of two unsigneds built with 0 and 1. It is stored as a
        // single instance rather than made by a supplier.
        addRequiredProperty(185,
              new BACnetSequence(
                    new Encodable[]{
                          new BACnetUnsigned(0,false),
                          new BACnetUnsigned(1,false)
                    }
              ));
        addRequiredProperty(65,new BACnetUnsigned());
        addRequiredProperty(192,new BACnetDateTime());
        addRequiredProperty(190,new BACnetUnsigned());
        addRequiredProperty(191,new BACnetUnsigned());
        // Logging record is one four-part sequence of a date-time, two unsigneds and an enum,
        // built with first arguments 0 to 3 in that order.
        addRequiredProperty(184,
              new BACnetSequence(
                    new Encodable[]{
                          new BACnetDateTime(0,false),
                          new BACnetUnsigned(1,false),
                          new BACnetUnsigned(2,false),
                          new BACnetEnum(3,false)
              }));
        // Logging object is a lone object id made with the no-argument constructor, unlike the
        // object ids inside sequences, which take explicit arguments.
        addRequiredProperty(183,new BACnetObjId());
        addRequiredProperty(186,new BACnetUnsigned());
        addRequiredProperty(45,new BACnetUnsigned());
        addRequiredProperty(59,new BACnetUnsigned());
        addRequiredProperty(182,new BACnetUnsigned());
        // Limit enable is a bool set built with 2, fewer than the 3 used for event enable and
        // acked transitions.
        addRequiredProperty(52,new BACnetBoolSet(2));
        addOptionalProperty(355,
              new BACnetSequence(
                    new Encodable[]{
                          new BACnetObjId(0,false),
                          new BACnetEnum(1,false),
                          new BACnetUnsigned(2,false)
                    }
              ));
        addOptionalProperty(354,new BACnetBoolean());
        // Fault high and low limits (388, 389) are reals, while the high and low limits at 45 and
        // 59 are unsigned. Their getters return BACnetReal and BACnetUnsigned to match.
        addOptionalProperty(388,new BACnetReal());
        addOptionalProperty(389,new BACnetReal());
    }

    /**
     * Every getter casts whatever getEncodableProperty returns for its id to its declared type, so
     * a type change in addAllProperties needs the same change here.
     */
    public BACnetObjId getObjectIdentifier(){ return (BACnetObjId) getEncodableProperty(75);}
    public BACnetCharStr getObjectName(){return (BACnetCharStr) getEncodableProperty(77);}
    public BACnetCharStr getDescription(){return (BACnetCharStr) getEncodableProperty(28);}
    public BACnetCharStr getProfileName(){return (BACnetCharStr) getEncodableProperty(168);}
    public BACnetCharStr getProfileLocation(){return (BACnetCharStr) getEncodableProperty(485);}
    public BACnetArray getPropertyList(){return (BACnetArray) getEncodableProperty(371);}
    public BACnetArray getTags(){return (BACnetArray) getEncodableProperty(486);}
    public BACnetStatusFlags getStatusFlags(){return (BACnetStatusFlags) getEncodableProperty(111); }
    public BACnetEnum getEventState(){return (BACnetEnum) getEncodableProperty(36);}
    public BACnetEnum getReliability(){return (BACnetEnum) getEncodableProperty(103);}
    public BACnetBoolean getOutOfService(){return (BACnetBoolean) getEncodableProperty(81);}
    public BACnetUnsigned getTimeDelay(){return (BACnetUnsigned) getEncodableProperty(113);}
    public BACnetUnsigned getTimeDelayNormal(){return (BACnetUnsigned) getEncodableProperty(356);}
    public BACnetUnsigned getNotificationClass(){return (BACnetUnsigned) getEncodableProperty(17);}
    public BACnetBoolSet getEventEnable(){return (BACnetBoolSet) getEncodableProperty(35);}
    public BACnetBoolSet getAckedTransitions(){return (BACnetBoolSet) getEncodableProperty(0);}
    public BACnetEnum getNotifyType(){return (BACnetEnum) getEncodableProperty(72);}
    public BACnetArray getEventTimeStamps(){return (BACnetArray) getEncodableProperty(130);}
    public BACnetArray getEventMessageTexts(){return (BACnetArray) getEncodableProperty(351);}
    public BACnetArray getEventMessageTextsConfig(){return (BACnetArray) getEncodableProperty(352);}
    public BACnetBoolean getEventDetectionEnable(){return (BACnetBoolean) getEncodableProperty(353);}
    public BACnetBoolean getReliabilityEvaluationInhibit(){return (BACnetBoolean) getEncodableProperty(357);}
    public BACnetUnsigned getPresentValue(){return (BACnetUnsigned) getEncodableProperty(85);}
    public BACnetBoolean getLocked(){return (BACnetBoolean) getEncodableProperty(3804);}
    public BACnetUnsigned getLockedValue(){return (BACnetUnsigned) getEncodableProperty(3805);}
    public BACnetCharStr getDeviceType(){return (BACnetCharStr) getEncodableProperty(31);}
    /**
     * Returns the two-way choice registered at 187, with its real and int alternatives.
     */
    public BACnetChoice getScale(){return (BACnetChoice) getEncodableProperty(187);}
    public BACnetEnum getUnits(){return (BACnetEnum) getEncodableProperty(117);}
    public BACnetSequence getPrescale(){return (BACnetSequence) getEncodableProperty(185);}
    public BACnetUnsigned getMaxPresValue(){return (BACnetUnsigned) getEncodableProperty(65);}
    public BACnetDateTime getValueChangeTime(){return (BACnetDateTime) getEncodableProperty(192);}
    public BACnetUnsigned getValueBeforeChange(){return (BACnetUnsigned) getEncodableProperty(190);}
    public BACnetUnsigned getValueSet(){return (BACnetUnsigned) getEncodableProperty(191);}
    /**
     * Returns the single four-part logging record sequence, not a list of records.
     */
    public BACnetSequence getLoggingRecord(){return (BACnetSequence) getEncodableProperty(184);}
    public BACnetObjId getLoggingObject(){return (BACnetObjId) getEncodableProperty(183);}
    public BACnetUnsigned getPulseRate(){return (BACnetUnsigned) getEncodableProperty(186);}
    public BACnetUnsigned getHighLimit(){return (BACnetUnsigned) getEncodableProperty(45);}
    public BACnetUnsigned getLowLimit(){return (BACnetUnsigned) getEncodableProperty(59);}
    public BACnetUnsigned getLimitMonitoringInterval(){return (BACnetUnsigned) getEncodableProperty(182);}
    public BACnetBoolSet getLimitEnable(){return (BACnetBoolSet) getEncodableProperty(52);}
    public BACnetSequence getEventAlgorithmInhibitRef(){return (BACnetSequence) getEncodableProperty(355);}
    public BACnetBoolean getEventAlgorithmInhibit(){return (BACnetBoolean) getEncodableProperty(354);}
    /**
     * The fault limit getters read the optional reals at 388 and 389.
     */
    public BACnetReal getFaultHighLimit(){return (BACnetReal) getEncodableProperty(388);}
    public BACnetReal getFaultLowLimit(){return (BACnetReal) getEncodableProperty(389);}

}
