/*
 * Builds an access zone object. The constructor passes the instance number and object type to the
 * base class, sets a default name and description, and then registers each property under a
 * numeric id as required or optional. Each property starts as a new encodable of its kind:
 * unsigned, enum, boolean, list, sequence, array or choice. The typed getters fetch a property
 * back by id and cast it to the type registered for that id. If a getter's id and its entry in
 * addAllProperties disagree on type, the cast throws ClassCastException.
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
import com.callazo.green.comm.objects.primitives.BACnetList;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

/**
 * AccessZoneObject implementation.
 */
public class AccessZoneObject extends AbstractObject 
{
    /**
     * The super call has to come first, as Java requires. The inherited objectName and description
     * fields are set next, and the properties are added only after that. With inst 7 the name
     * becomes "Access Zone7", with no space before the number.
     */
    public AccessZoneObject(int inst)
    {
        super(inst, BACnetObjectsSupported.ACCESS_ZONE);
        objectName.setValue("Access Zone" + inst);
        description.setValue("Access Zone Object");
        addAllProperties();
    }

    /**
     * Each call builds its encodables with new, so two zone objects never share a property value.
     */
    public void addAllProperties()
    {
        // Add required and optional properties, keyed by BACnet property id.
        addRequiredProperty(323, new BACnetUnsigned());
        addRequiredProperty(296, new BACnetEnum());
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addRequiredProperty(36, new BACnetEnum());
        // Reliability (103) is optional here, while the accumulator below registers the same id as
        // required.
        addOptionalProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        addOptionalProperty(290, new BACnetUnsigned());
        addOptionalProperty(292, new BACnetBoolean());
        addOptionalProperty(176, new BACnetInt());
        addOptionalProperty(297, new BACnetUnsigned());
        addOptionalProperty(294, new BACnetUnsigned());
        // The supplier returns a new two-object-id sequence on every call, so list elements never
        // share their id members.
        addOptionalProperty(266,
           new BACnetList<BACnetSequence>(-1, false, ()->new BACnetSequence(
              new Encodable[]{
                 new BACnetObjId(-1, false), new BACnetObjId(-1, false)})
            )
        );
        // Unlike the list above, this stores one sequence instance directly. Properties 277 and
        // 279 have this same shape, and each is paired with a date-time at 278 and 280.
        addOptionalProperty(277,
           new BACnetSequence(
              new Encodable[]{
                 new BACnetObjId(-1, false), new BACnetObjId(-1, false)}));
        addOptionalProperty(278, new BACnetDateTime());
        addOptionalProperty(279,
           new BACnetSequence(
              new Encodable[]{
                 new BACnetObjId(-1, false), new BACnetObjId(-1, false)}));
        addOptionalProperty(280, new BACnetDateTime());
        addOptionalProperty(300, new BACnetEnum());
        addOptionalProperty(301, new BACnetUnsigned());
        // Entry points (268) and exit points (269) use the same element supplier as 266, but they
        // are registered as required, not optional.
        addRequiredProperty(268,
           new BACnetList<BACnetSequence>(-1, false, ()->new BACnetSequence(
            new Encodable[]{
               new BACnetObjId(-1, false), new BACnetObjId(-1, false)})
           )
        );
        addRequiredProperty(269,
           new BACnetList<BACnetSequence>(-1, false, ()->new BACnetSequence(
            new Encodable[]{
               new BACnetObjId(-1, false), new BACnetObjId(-1, false)})
           )
        );
        addOptionalProperty(113,new BACnetUnsigned());
        addOptionalProperty(17,new BACnetUnsigned());
        // This list uses the one-argument constructor with only a supplier, while the object-id
        // lists above also pass -1 and false. Each element is a new BACnetEnum.
        addOptionalProperty(7,new BACnetList<BACnetEnum>(() -> new BACnetEnum()));
        // The 3 given to both bool sets (35 and 0) is the same count passed to the arrays at 130,
        // 351 and 352.
        addOptionalProperty(35,new BACnetBoolSet(3));
        addOptionalProperty(0,new BACnetBoolSet(-1,false,3));
        addOptionalProperty(72,new BACnetEnum());
        // Holds one timestamp per transition, matching the three flags above. The factory builds
        // each entry as a fresh choice of a time, an unsigned and a date-time, tagged 0, 1
        // and 2.
        addRequiredProperty(130,
              new BACnetArray(-1,false,3,
                    ()->new BACnetChoice(
                          new Encodable[]{
                                new BACnetTime(0,false),
                                new BACnetUnsigned(1,false),
                                new BACnetDateTime(2,false)
                          }
                      )));
        // Message texts (351) and their config (352) are both arrays built with count 3. Their
        // elements come from a supplier that returns a new BACnetCharStr each time.
        addRequiredProperty(351,new BACnetArray(-1,false,3,()->new BACnetCharStr()));
        addRequiredProperty(352,new BACnetArray(-1,false,3,()->new BACnetCharStr()));
        // A single three-part sequence of object id, enum and unsigned, built with first arguments
        // 0, 1 and 2 in the same way as the timestamp choice above. It is read back by
        // getEventAlgorithmInhibitRef.
        addOptionalProperty(355,
                new BACnetSequence(
                      new Encodable[]{
                         new BACnetObjId(0,false),
                         new BACnetEnum(1,false),
                         new BACnetUnsigned(2,false)
                   }));
        addOptionalProperty(354,new BACnetBoolean());
        addOptionalProperty(353,new BACnetBoolean());
        addOptionalProperty(356,new BACnetUnsigned());
        addOptionalProperty(357,new BACnetBoolean());
    }

    /**
     * Each getter looks up its id and casts the result to the declared type, so changing a
     * property's encodable in addAllProperties means changing its getter too.
     */
    public BACnetObjId getObjectIdentifier(){ return (BACnetObjId) getEncodableProperty(75);}
    public BACnetCharStr getObjectName(){return (BACnetCharStr) getEncodableProperty(77);}
    public BACnetCharStr getDescription(){return (BACnetCharStr) getEncodableProperty(28);}
    public BACnetCharStr getProfileName(){return (BACnetCharStr) getEncodableProperty(168);}
    public BACnetCharStr getProfileLocation(){return (BACnetCharStr) getEncodableProperty(485);}
    public BACnetArray getPropertyList(){return (BACnetArray) getEncodableProperty(371);}
    public BACnetArray getTags(){return (BACnetArray) getEncodableProperty(486);}
    public BACnetUnsigned getGlobalIdentifier(){return (BACnetUnsigned) getEncodableProperty(323);}
    public BACnetEnum getOccupancyState(){return (BACnetEnum) getEncodableProperty(296);}
    public BACnetStatusFlags getStatusFlags(){return (BACnetStatusFlags) getEncodableProperty(111); }
    public BACnetEnum getEventState(){return (BACnetEnum) getEncodableProperty(36);}
    public BACnetEnum getReliability(){return (BACnetEnum) getEncodableProperty(103);}
    public BACnetBoolean getOutOfService(){return (BACnetBoolean) getEncodableProperty(81);}
    public BACnetUnsigned getOccupancyCount(){return (BACnetUnsigned) getEncodableProperty(290);}
    public BACnetBoolean getOccupancyCountEnable(){return (BACnetBoolean) getEncodableProperty(292);}
    public BACnetInt getAdjustValue(){return (BACnetInt) getEncodableProperty(176);}
    public BACnetUnsigned getOccupancyUpperLimit(){return (BACnetUnsigned) getEncodableProperty(297);}
    public BACnetUnsigned getOccupancyLowerLimit(){return (BACnetUnsigned) getEncodableProperty(294);}
    /**
     * Returns the raw BACnetList type, so callers get no compile-time element type even though
     * each element is a two-id sequence.
     */
    public BACnetList getCredentialsInZone(){return (BACnetList) getEncodableProperty(266);}
    public BACnetSequence getLastCredentialAdded(){return (BACnetSequence) getEncodableProperty(277);}
    public BACnetDateTime getLastCredentialAddedTime(){return (BACnetDateTime) getEncodableProperty(278);}
    public BACnetSequence getLastCredentialRemoved(){return (BACnetSequence) getEncodableProperty(279);}
    public BACnetDateTime getLastCredentialRemovedTime(){return (BACnetDateTime) getEncodableProperty(280);}
    public BACnetEnum getPassbackMode(){return (BACnetEnum) getEncodableProperty(300);}
    public BACnetUnsigned getPassbackTimeout(){return (BACnetUnsigned) getEncodableProperty(301);}
    public BACnetList getEntryPoints(){return (BACnetList) getEncodableProperty(268);}
    public BACnetList getExitPoints(){return (BACnetList) getEncodableProperty(269);}
    public BACnetUnsigned getTimeDelay(){return (BACnetUnsigned) getEncodableProperty(113);}
    public BACnetUnsigned getNotificationClass(){return (BACnetUnsigned) getEncodableProperty(17);}
    /**
     * Also a raw list. Here the elements are the BACnetEnum values built by the supplier at 7.
     */
    public BACnetList getAlarmValues(){return (BACnetList) getEncodableProperty(7);}
    public BACnetBoolSet getEventEnable(){return (BACnetBoolSet) getEncodableProperty(35);}
    public BACnetBoolSet getAckedTransitions(){return (BACnetBoolSet) getEncodableProperty(0);}
    public BACnetEnum getNotifyType(){return (BACnetEnum) getEncodableProperty(72);}
    /**
     * The array holds the three-way time, unsigned or date-time choices built by the supplier at
     * 130.
     */
    public BACnetArray getEventTimeStamps(){return (BACnetArray) getEncodableProperty(130);}
    public BACnetArray getEventMessageTexts(){return (BACnetArray) getEncodableProperty(351);}
    public BACnetArray getEventMessageTextsConfig(){return (BACnetArray) getEncodableProperty(352);}
    public BACnetSequence getEventAlgorithmInhibitRef(){return (BACnetSequence) getEncodableProperty(355);}
    public BACnetBoolean getEventAlgorithmInhibit(){return (BACnetBoolean) getEncodableProperty(354);}
    public BACnetBoolean getEventDetectionEnable(){return (BACnetBoolean) getEncodableProperty(353);}
    public BACnetUnsigned getTimeDelayNormal(){return (BACnetUnsigned) getEncodableProperty(356);}
    /**
     * This is the last of the getters. Its id, 357, is an optional boolean like 353 and 354.
     */
    public BACnetBoolean getReliabilityEvaluationInhibit(){return (BACnetBoolean) getEncodableProperty(357);}

}
