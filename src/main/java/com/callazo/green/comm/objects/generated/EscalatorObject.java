/*
 * Defines a BACnet escalator object with event-reporting and equipment properties. The constructor
 * hands the instance and the ESCALATOR type to AbstractObject, sets a default name and
 * description, and then addAllProperties registers each property under its numeric id, with 356,
 * 354 and 355 optional and the rest required. The getters look up an encodable by id and cast it
 * to the type registered for that id, so registration types and getter casts must be changed
 * together.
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

public class EscalatorObject extends AbstractObject
{
    public EscalatorObject(int instance)
    {
        super(instance, BACnetObjectsSupported.ESCALATOR);
        // The name is "Escalator" plus the instance without a space, for example instance 3 gives
        // "Escalator3".
        objectName.setValue("Escalator" +instance);
        description.setValue("Escalator Object");
        // Called last so that every property below is registered by the time the constructor
        // returns and the getters are used.
        addAllProperties();
    }

    public void addAllProperties()
    {
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addRequiredProperty(36, new BACnetEnum(-1, false));
        addRequiredProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        addRequiredProperty(113, new BACnetUnsigned());
        addOptionalProperty(356, new BACnetUnsigned());
        addRequiredProperty(17, new BACnetUnsigned());
        // Both boolean sets here hold three flags, the same count as the time-stamp and
        // message-text arrays below.
        addRequiredProperty(35, new BACnetBoolSet(3));
        addRequiredProperty(0, new BACnetBoolSet(-1, false,3));
        addRequiredProperty(72, new BACnetEnum());
        // Three time stamps, one per transition. Each is a choice between a time tagged 0,
        // an unsigned tagged 1, or a date-time tagged 2.
        addRequiredProperty(130, new BACnetArray<BACnetChoice>(-1, false, 3, ()->new BACnetChoice(new Encodable[] {new BACnetTime(0,false), new BACnetUnsigned(1,false), new BACnetDateTime(2,false)})));
        // Both message-text arrays are fixed at three entries, with BACnetCharStr::new supplying
        // each element, the same length as the time-stamp array above.
        addRequiredProperty(351, new BACnetArray<BACnetCharStr>(-1, false, 3, BACnetCharStr::new));
        addRequiredProperty(352, new BACnetArray<BACnetCharStr>(-1, false, 3, BACnetCharStr::new));
        addRequiredProperty(353, new BACnetBoolean());
        addRequiredProperty(357, new BACnetBoolean());
        addRequiredProperty(459, new BACnetObjId());
        addRequiredProperty(465, new BACnetUnsigned());
        addRequiredProperty(469, new BACnetUnsigned());
        addRequiredProperty(479, new BACnetBoolean());
        addRequiredProperty(477, new BACnetEnum());
        addRequiredProperty(463, new BACnetEnum());
        addRequiredProperty(462, new BACnetEnum());
        addRequiredProperty(460, new BACnetReal());
        // Two object identifiers, both built with -1 as the tag argument, in contrast to the tags
        // 0, 1 and 2 used by property 355 below.
        addRequiredProperty(461, new BACnetSequence(new Encodable[] {new BACnetObjId(-1,false), new BACnetObjId(-1, false)}));
        addRequiredProperty(478, new BACnetBoolean());
        addOptionalProperty(354, new BACnetBoolean());
        // Optional sequence of an object identifier tagged 0, an enum tagged 1 and an unsigned
        // tagged 2; getEventAlgorithmInhibitRef returns it as a plain BACnetSequence.
        addOptionalProperty(355, new BACnetSequence(new Encodable[] {new BACnetObjId(0, false), new BACnetEnum(1,false), new BACnetUnsigned(2,false)}));
    }

    /**
     * These seven getters read ids that addAllProperties does not register in this class; each
     * cast assumes the stored encodable has that type.
     */
    public BACnetObjId getObjectIdentifier() { return (BACnetObjId) getEncodableProperty(75); }
    public BACnetCharStr getObjectName() { return (BACnetCharStr) getEncodableProperty(77); }
    public BACnetCharStr getDescription() { return (BACnetCharStr) getEncodableProperty(28); }
    public BACnetCharStr getProfileName() { return (BACnetCharStr) getEncodableProperty(168); }
    public BACnetCharStr getProfileLocation() { return (BACnetCharStr) getEncodableProperty(485); }
    public BACnetArray getPropertyList() { return (BACnetArray) getEncodableProperty(371); }
    public BACnetArray getTags() { return (BACnetArray) getEncodableProperty(486); }

    /**
     * Each getter below casts to the type registered for its id in addAllProperties; for example
     * 130 was registered as a BACnetArray of choices, so getEventTimeStamps returns the raw
     * BACnetArray.
     */
    public BACnetStatusFlags getStatusFlags() { return (BACnetStatusFlags) getEncodableProperty(111); }
    public BACnetEnum getEventState() { return (BACnetEnum) getEncodableProperty(36); }
    public BACnetEnum getReliability() { return (BACnetEnum) getEncodableProperty(103); }
    public BACnetBoolean getOutOfService() { return (BACnetBoolean) getEncodableProperty(81); }
    public BACnetUnsigned getTimeDelay() { return (BACnetUnsigned) getEncodableProperty(113); }
    /**
     * Id 356 is registered as optional, as are 354 and 355 read by the last two getters.
     */
    public BACnetUnsigned getTimeDelayNormal() { return (BACnetUnsigned) getEncodableProperty(356); }
    public BACnetUnsigned getNotificationClass() { return (BACnetUnsigned) getEncodableProperty(17); }
    public BACnetBoolSet getEventEnable() { return (BACnetBoolSet) getEncodableProperty(35); }
    public BACnetBoolSet getAckedTransitions() { return (BACnetBoolSet) getEncodableProperty(0); }
    public BACnetEnum getNotifyType() { return (BACnetEnum) getEncodableProperty(72); }
    public BACnetArray getEventTimeStamps() { return (BACnetArray) getEncodableProperty(130); }
    public BACnetArray getEventMessageTexts() { return (BACnetArray) getEncodableProperty(351); }
    public BACnetArray getEventMessageTextsConfig() { return (BACnetArray) getEncodableProperty(352); }
    public BACnetBoolean getEventDetectionEnable() { return (BACnetBoolean) getEncodableProperty(353); }
    public BACnetBoolean getReliabilityEvaluationInhibit() { return (BACnetBoolean) getEncodableProperty(357); }
    public BACnetObjId getElevatorGroup() { return (BACnetObjId) getEncodableProperty(459); }
    public BACnetUnsigned getGroupId() { return (BACnetUnsigned) getEncodableProperty(465); }
    public BACnetUnsigned getInstallationId() { return (BACnetUnsigned) getEncodableProperty(469); }
    public BACnetBoolean getPowerMode() { return (BACnetBoolean) getEncodableProperty(479); }
    public BACnetEnum getOperationDirection() { return (BACnetEnum) getEncodableProperty(477); }
    public BACnetEnum getFaultSignals() { return (BACnetEnum) getEncodableProperty(463); }
    public BACnetEnum getEscalatorMode() { return (BACnetEnum) getEncodableProperty(462); }
    public BACnetReal getEnergyMeter() { return (BACnetReal) getEncodableProperty(460); }
    /**
     * Returns the two-identifier sequence registered under 461, whose items are reached through
     * the sequence rather than a dedicated reference type.
     */
    public BACnetSequence getEnergyMeterRef() { return (BACnetSequence) getEncodableProperty(461); }
    public BACnetBoolean getPassengerAlarm() { return (BACnetBoolean) getEncodableProperty(478); }
    public BACnetBoolean getEventAlgorithmInhibit() { return (BACnetBoolean) getEncodableProperty(354); }
    public BACnetSequence getEventAlgorithmInhibitRef() { return (BACnetSequence) getEncodableProperty(355); }
}
