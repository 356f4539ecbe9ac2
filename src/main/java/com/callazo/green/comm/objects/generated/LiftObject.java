/*
 * Models a lift object as a subclass of AbstractObject. The constructor passes the instance number
 * and the LIFT type up, names the object from that number, then calls addAllProperties. That
 * method registers each numeric property identifier with an empty holder of a matching primitive
 * or structure type, marked as required or optional. The typed getters later fetch those holders
 * by the same identifiers through getEncodableProperty and cast them, so each getter's cast must
 * agree with the type registered for its identifier. Several getters read identifiers that
 * addAllProperties never registers, so what they return depends on the superclass.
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
import com.callazo.green.comm.objects.primitives.BACnetList;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

public class LiftObject extends AbstractObject {
    public LiftObject(int instance) {
        super(instance, BACnetObjectsSupported.LIFT);
        // objectName and description are inherited holders that must already exist once super
        // returns. For instance 7 the name becomes "Lift7", because no separator is added before
        // the number.
        objectName.setValue("Lift" + instance);
        description.setValue("Lift Object");

        // Registration runs last, after the name and description are set, so every registered
        // identifier has its holder as soon as construction finishes.
        addAllProperties();
    }

    /**
     * Each call pairs a numeric property identifier with a fresh holder and marks it required or
     * optional. If you change a holder's type, change the cast in the matching getter too, or that
     * getter throws ClassCastException.
     */
    public void addAllProperties(){
        // Required and Optional properties
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addRequiredProperty(36, new BACnetEnum());
        addOptionalProperty(103, new BACnetEnum());
        addRequiredProperty(459, new BACnetObjId());
        addRequiredProperty(465, new BACnetUnsigned());
        addRequiredProperty(469, new BACnetUnsigned());
        // Arrays receive a constructor reference rather than an instance, so the supplier yields a
        // new BACnetCharStr on each call and elements never share one object.
        addOptionalProperty(464, new BACnetArray<>(1, BACnetCharStr::new));
        addOptionalProperty(451, new BACnetArray<>(1, BACnetCharStr::new));
        addOptionalProperty(475, new BACnetArray<>(1, BACnetUnsigned::new));
        // Each element of this array is itself a sequence wrapping a nested array of unsigned
        // values. The nested array is built inside the lambda, so every call of the supplier also
        // creates a separate nested array.
        addOptionalProperty(480, new BACnetArray<>(1, () -> new BACnetSequence(new BACnetArray(1, BACnetUnsigned::new))));
        addRequiredProperty(458, new BACnetUnsigned());
        addRequiredProperty(457, new BACnetEnum());
        addOptionalProperty(448, new BACnetEnum());
        addRequiredProperty(450, new BACnetEnum());
        addOptionalProperty(452, new BACnetBoolean());
        addOptionalProperty(456, new BACnetEnum());
        addOptionalProperty(454, new BACnetReal());
        addOptionalProperty(455, new BACnetEnum());
        addOptionalProperty(476, new BACnetUnsigned());
        addRequiredProperty(478, new BACnetBoolean());
        addOptionalProperty(113, new BACnetUnsigned());
        addOptionalProperty(356, new BACnetUnsigned());
        addOptionalProperty(460, new BACnetReal());
        // A fixed two-field sequence of object identifiers, read back as a BACnetSequence by
        // getEnergyMeterRef.
        addOptionalProperty(461, new BACnetSequence(new Encodable[]{new BACnetObjId(-1, false), new BACnetObjId(-1, false)}));
        addRequiredProperty(81, new BACnetBoolean());
        addOptionalProperty(453, new BACnetEnum());
        // Lists also take a supplier, here of BACnetEnum, the same element type used for
        // identifier 7 below.
        addRequiredProperty(463, new BACnetList<>(BACnetEnum::new));
        addOptionalProperty(468, new BACnetObjId());
        addOptionalProperty(473, new BACnetObjId());
        addOptionalProperty(17, new BACnetUnsigned());
        addOptionalProperty(7, new BACnetList<>(BACnetEnum::new));
        // Identifiers 35 and 0 are both built with 3 as the count but through different
        // constructors. Only the one for 0 also passes -1 and false.
        addOptionalProperty(35, new BACnetBoolSet(3));
        addOptionalProperty(0, new BACnetBoolSet(-1, false, 3));
        addOptionalProperty(72, new BACnetEnum());
        // Each element of this array is a choice among a time, an unsigned and a date-time, built
        // fresh by the lambda. The alternatives receive 0, 1 and 2 as their first arguments.
        addRequiredProperty(130, new BACnetArray<>(-1, false, 3, () -> new BACnetChoice(new Encodable[]{
                new BACnetTime(0, false),
                new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false)
        })));
        // Identifiers 351 and 352 are built identically, as arrays of character strings with the
        // same -1, false and 3 arguments, and each is read by its own getter.
        addRequiredProperty(351, new BACnetArray<>(-1, false, 3, BACnetCharStr::new));
        addRequiredProperty(352, new BACnetArray<>(-1, false, 3, BACnetCharStr::new));
        addOptionalProperty(355, new BACnetSequence(new Encodable[]{
                new BACnetObjId(0, false),
                new BACnetEnum(1, false),
                new BACnetUnsigned(2, false)
        }));
        addOptionalProperty(354, new BACnetBoolean());
        addOptionalProperty(353, new BACnetBoolean());
        addOptionalProperty(357, new BACnetBoolean());
    }

    /**
     * Identifiers 75, 77, 28, 168, 485, 371 and 486, read by the first seven getters, are not
     * registered in addAllProperties, so these getters depend on what the superclass provides.
     */
    public BACnetObjId getObjectIdentifier() {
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

    public BACnetStatusFlags getStatusFlags() {
       return (BACnetStatusFlags) getEncodableProperty(111);
    }

    public BACnetEnum getEventState() {
       return (BACnetEnum) getEncodableProperty(36);
    }

    public BACnetEnum getReliability() {
       return (BACnetEnum) getEncodableProperty(103);
    }

    public BACnetObjId getElevatorGroup() {
       return (BACnetObjId) getEncodableProperty(459);
    }

    public BACnetUnsigned getGroupId() {
       return (BACnetUnsigned) getEncodableProperty(465);
    }

    public BACnetUnsigned getInstallationId() {
       return (BACnetUnsigned) getEncodableProperty(469);
    }

    public BACnetArray getFloorText() {
       return (BACnetArray) getEncodableProperty(464);
    }

    public BACnetArray getCarDoorText() {
       return (BACnetArray) getEncodableProperty(451);
    }

    public BACnetArray getMakingCarCall() {
       return (BACnetArray) getEncodableProperty(475);
    }

    public BACnetArray getRegisteredCarCall() {
       return (BACnetArray) getEncodableProperty(480);
    }

    public BACnetUnsigned getCarPosition() {
       return (BACnetUnsigned) getEncodableProperty(458);
    }

    public BACnetEnum getCarMovingDirection() {
       return (BACnetEnum) getEncodableProperty(457);
    }

    public BACnetEnum getCarAssignedDirection() {
       return (BACnetEnum) getEncodableProperty(448);
    }

    public BACnetEnum getCarDoorStatus() {
       return (BACnetEnum) getEncodableProperty(450);
    }

    public BACnetBoolean getCarDoorZone() {
       return (BACnetBoolean) getEncodableProperty(452);
    }

    public BACnetEnum getCarMode() {
       return (BACnetEnum) getEncodableProperty(456);
    }

    public BACnetReal getCarLoad() {
       return (BACnetReal) getEncodableProperty(454);
    }

    public BACnetEnum getCarLoadUnits() {
       return (BACnetEnum) getEncodableProperty(455);
    }

    public BACnetUnsigned getNextStoppingFloor() {
       return (BACnetUnsigned) getEncodableProperty(476);
    }

    public BACnetBoolean getPassengerAlarm() {
       return (BACnetBoolean) getEncodableProperty(478);
    }

    public BACnetUnsigned getTimeDelay() {
       return (BACnetUnsigned) getEncodableProperty(113);
    }

    public BACnetUnsigned getTimeDelayNormal() {
       return (BACnetUnsigned) getEncodableProperty(356);
    }

    public BACnetReal getEnergyMeter() {
       return (BACnetReal) getEncodableProperty(460);
    }

    public BACnetSequence getEnergyMeterRef() {
       return (BACnetSequence) getEncodableProperty(461);
    }

    public BACnetBoolean getOutOfService() {
       return (BACnetBoolean) getEncodableProperty(81);
    }

    public BACnetEnum getCarDriveStatus() {
       return (BACnetEnum) getEncodableProperty(453);
    }

    /**
     * Returned as a raw BACnetList, whose elements come from the BACnetEnum supplier given at
     * registration.
     */
    public BACnetList getFaultSignals() {
       return (BACnetList) getEncodableProperty(463);
    }

    public BACnetObjId getHigherDeck() {
       return (BACnetObjId) getEncodableProperty(468);
    }

    public BACnetObjId getLowerDeck() {
       return (BACnetObjId) getEncodableProperty(473);
    }

    public BACnetUnsigned getNotificationClass() {
       return (BACnetUnsigned) getEncodableProperty(17);
    }

    public BACnetList getAlarmValues() {
       return (BACnetList) getEncodableProperty(7);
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
     * Returned as a raw BACnetArray, whose elements are the BACnetChoice instances produced by the
     * lambda at registration.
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

    public BACnetSequence getEventAlgorithmInhibitRef() {
       return (BACnetSequence) getEncodableProperty(355);
    }

    public BACnetBoolean getEventAlgorithmInhibit() {
       return (BACnetBoolean) getEncodableProperty(354);
    }

    public BACnetBoolean getEventDetectionEnable() {
       return (BACnetBoolean) getEncodableProperty(353);
    }

    /**
     * Like the other getters, it casts without checking, so it relies on identifier 357 having
     * been registered as a BACnetBoolean in addAllProperties.
     */
    public BACnetBoolean getReliabilityEvaluationInhibit() {
       return (BACnetBoolean) getEncodableProperty(357);
    }
}
