/*
 * Builds an alert enrollment object with a default name and description. It carries a smaller
 * property set than the other object types here: event state and detection, notification settings,
 * three-entry timestamp and message-text arrays, and an optional inhibit reference and flag. The
 * getters fetch each property by id and cast it to the type registered in addAllProperties.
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
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetTime;

/**
 * AlertEnrollmentObject implementation.
 */
public class AlertEnrollmentObject extends AbstractObject 
{
    /**
     * With inst 3 the name becomes "Alert Enrollment3", and the properties are added only after
     * the name and description are set.
     */
    public AlertEnrollmentObject(int inst)
    {
        super(inst, BACnetObjectsSupported.ALERT_ENROLLMENT);
        objectName.setValue("Alert Enrollment" + inst);
        description.setValue("Alert Enrollment Object");
        addAllProperties();
    }

    /**
     * Only 355 and 354 are optional; the other nine ids are required.
     */
    public void addAllProperties()
    {
        // Add required and optional properties, keyed by BACnet property id.
        addRequiredProperty(36, new BACnetEnum());
        addRequiredProperty(353, new BACnetBoolean());
        addRequiredProperty(17, new BACnetUnsigned());
        // Event enable and acked transitions use the same count 3 as the arrays at 353, 362 and
        // 363.
        addRequiredProperty(35, new BACnetBoolSet(3));
        addRequiredProperty(0, new BACnetBoolSet(-1,false,3));
        addRequiredProperty(72, new BACnetEnum());
        // The supplier creates a new choice per array element, so entries never share their time,
        // unsigned or date-time parts.
        addRequiredProperty(130,
              new BACnetArray(-1,false,3,
                    ()->new BACnetChoice(
                       new Encodable[]{
                             new BACnetTime(0,false),
                             new BACnetUnsigned(1,false),
                             new BACnetDateTime(2,false)
                  }
              )));
        // Texts and their config are both count-3 arrays whose elements come from a supplier
        // returning a new BACnetCharStr each time.
        addRequiredProperty(351,new BACnetArray(-1,false,3,()->new BACnetCharStr()));
        addRequiredProperty(352,new BACnetArray(-1,false,3,()->new BACnetCharStr()));
        // A single sequence of object id, enum and unsigned, built with first arguments 0, 1 and
        // 2.
        addOptionalProperty(355,
              new BACnetSequence(
                    new Encodable[]{
                          new BACnetObjId(0,false),
                          new BACnetEnum(1,false),
                          new BACnetUnsigned(2,false)
                    }
              ));
        addOptionalProperty(354,new BACnetBoolean());
    }

    /**
     * Each getter casts the value stored under its id, so its type must match what
     * addAllProperties registered for that id.
     */
    public BACnetObjId getObjectIdentifier(){ return (BACnetObjId) getEncodableProperty(75);}
    public BACnetCharStr getObjectName(){return (BACnetCharStr) getEncodableProperty(77);}
    public BACnetCharStr getDescription(){return (BACnetCharStr) getEncodableProperty(28);}
    public BACnetCharStr getProfileName(){return (BACnetCharStr) getEncodableProperty(168);}
    public BACnetCharStr getProfileLocation(){return (BACnetCharStr) getEncodableProperty(485);}
    public BACnetArray getPropertyList(){return (BACnetArray) getEncodableProperty(371);}
    public BACnetArray getTags(){return (BACnetArray) getEncodableProperty(486);}
    public BACnetEnum getEventState(){return (BACnetEnum) getEncodableProperty(36);}
    public BACnetBoolean getEventDetectionEnable(){return (BACnetBoolean) getEncodableProperty(353);}
    public BACnetUnsigned getNotificationClass(){return (BACnetUnsigned) getEncodableProperty(17);}
    public BACnetBoolSet getEventEnable(){return (BACnetBoolSet) getEncodableProperty(35);}
    public BACnetBoolSet getAckedTransitions(){return (BACnetBoolSet) getEncodableProperty(0);}
    public BACnetEnum getNotifyType(){return (BACnetEnum) getEncodableProperty(72);}
    /**
     * Returns the array of three timestamp choices set up at 353.
     */
    public BACnetArray getEventTimeStamps(){return (BACnetArray) getEncodableProperty(130);}
    public BACnetArray getEventMessageTexts(){return (BACnetArray) getEncodableProperty(351);}
    public BACnetArray getEventMessageTextsConfig(){return (BACnetArray) getEncodableProperty(352);}
    public BACnetSequence getEventAlgorithmInhibitRef(){return (BACnetSequence) getEncodableProperty(355);}
    /**
     * This getter reads the optional boolean at 354, the last property registered.
     */
    public BACnetBoolean getEventAlgorithmInhibit(){return (BACnetBoolean) getEncodableProperty(354);}

}
