/*
 * Builds the in-memory model of one BACnet Credential Data Input object. The constructor hands the
 * instance number and the CREDENTIAL_DATA_INPUT type to AbstractObject, sets a default name and
 * description, and registers the properties. Each property is added under a numeric id with an
 * empty encodable of its type, either as required or as optional. The getters fetch by the same
 * ids and cast to the registered types, so the two places must agree.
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
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

public class CredentialDataInputObject extends AbstractObject {

    /**
     * The name joins the prefix and the number without a space, so objectNumber 5 gives
     * "Credential Data Input5".
     */
    public CredentialDataInputObject(int objectNumber) {
        super(objectNumber, BACnetObjectsSupported.CREDENTIAL_DATA_INPUT);
        objectName.setValue("Credential Data Input" + objectNumber);
        description.setValue("Credential Data Input Object");
        addAllProperties();
    }

    /**
     * This differs from CommandObject in two ways. Present value (85) is a BACnetEnum, and event
     * time stamps, message texts and their configuration (130, 351, 352) are required rather than
     * optional. Reliability (103) is optional even though it sits among required entries.
     */
    public void addAllProperties() {
        addRequiredProperty(85, new BACnetEnum());
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addRequiredProperty(36, new BACnetEnum());
        addOptionalProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        // Each supported-format element is a fresh three-field sequence: an enum with context tag
        // 0 and two unsigned values with tags 1 and 2.
        addRequiredProperty(304, new BACnetArray<>(1, () -> new BACnetSequence(new Encodable[]{
                                new BACnetEnum(0, false),
                                new BACnetUnsigned(1, false),
                                new BACnetUnsigned(2, false)
                        })));
        // Supported format classes is an optional array of unsigned values, built one new
        // BACnetUnsigned per element.
        addOptionalProperty(305, new BACnetArray<>(1, () -> new BACnetUnsigned()));
        // Update time is a plain BACnetDateTime rather than a time-stamp choice, matching the cast
        // in getUpdateTime.
        addRequiredProperty(189, new BACnetDateTime());
        addOptionalProperty(17, new BACnetUnsigned());
        // Alarm values is a BACnetList rather than a BACnetArray, so getAlarmValues returns the
        // raw BACnetList type.
        addOptionalProperty(7, new BACnetList<>(() -> new BACnetEnum()));
        addOptionalProperty(35, new BACnetBoolSet(3));
        addOptionalProperty(0, new BACnetBoolSet(-1, false, 3));
        addOptionalProperty(72, new BACnetEnum());
        // The time-stamp choice is the same as in CommandObject: time with tag 0, unsigned with
        // tag 1, date-time with tag 2. Here it is required.
        addRequiredProperty(130, new BACnetArray<>(-1, false, 3, () -> new BACnetChoice(new Encodable[]{
                                new BACnetTime(0, false),
                                new BACnetUnsigned(1, false),
                                new BACnetDateTime(2, false)
                        })));
        addRequiredProperty(351, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));
        addRequiredProperty(352, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));
        addOptionalProperty(353, new BACnetBoolean());
        addOptionalProperty(357, new BACnetBoolean());
    }

    /**
     * Ids 75, 77, 28, 168, 485, 371 and 486 are not added in addAllProperties, so these getters
     * read what AbstractObject keeps under them.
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

    /**
     * This cast relies on 85 being registered as a BACnetEnum. CommandObject registers the same id
     * as BACnetUnsigned.
     */
    public BACnetEnum getPresentValue() {
        return (BACnetEnum) getEncodableProperty(85);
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

    public BACnetBoolean getOutOfService() {
        return (BACnetBoolean) getEncodableProperty(81);
    }

    public BACnetArray getSupportedFormats() {
        return (BACnetArray) getEncodableProperty(304);
    }

    public BACnetArray getSupportedFormatClasses() {
        return (BACnetArray) getEncodableProperty(305);
    }

    public BACnetDateTime getUpdateTime() {
        return (BACnetDateTime) getEncodableProperty(189);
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
}
