/*
 * Builds the in-memory model of one BACnet Date Pattern Value object, whose present value is a
 * date. The constructor passes the instance number and the DATE_PATTERN_VALUE type to
 * AbstractObject, sets a default name and description, and registers the properties. Each property
 * sits under a numeric id as a required or optional entry with an empty encodable. The getters
 * fetch each one by id and cast it to the registered type. Several properties are choices whose
 * tagged alternatives decide which encodable holds the value.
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
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDate;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTime;

public class DatePatternValueObject extends AbstractObject {

    /**
     * The name joins the prefix and the number with no space, so objectNumber 3 gives "Date
     * Pattern Value3".
     */
    public DatePatternValueObject(int objectNumber) {
        super(objectNumber, BACnetObjectsSupported.DATE_PATTERN_VALUE);
        objectName.setValue("Date Pattern Value" + objectNumber);
        description.setValue("Date Pattern Value Object");
        addAllProperties();
    }

    /**
     * Status flags, event state, reliability and out of service are all required here.
     * CredentialDataInputObject, by contrast, registers reliability as optional.
     */
    public void addAllProperties() {
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addRequiredProperty(36, new BACnetEnum(-1, false));
        addRequiredProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        // Value source is a choice of three alternatives: null with tag 0, a sequence of two
        // object ids with tag 1, or a sequence of an unsigned and an octet string with tag 2. The
        // members inside each sequence use no-argument constructors. The choice itself uses the
        // single-argument BACnetChoice constructor, unlike the array elements below.
        addOptionalProperty(433, new BACnetChoice(new Encodable[]{
                                new BACnetNull(0, false),
                                new BACnetSequence(1, false, new Encodable[]{
                                        new BACnetObjId(),
                                        new BACnetObjId()
                                }),
                                new BACnetSequence(2, false, new Encodable[]{
                                        new BACnetUnsigned(),
                                        new BACnetOctStr()
                                })
            }));
        // Each element the supplier produces is a fresh choice with the same alternatives as value
        // source (433). The two lists are written out separately, so editing one leaves the other
        // unchanged.
        addOptionalProperty(434, new BACnetArray<>(-1, false, 16, () -> new BACnetChoice(-1, false, new Encodable[]{
                                new BACnetNull(0, false),
                                new BACnetSequence(1, false, new Encodable[]{
                                        new BACnetObjId(),
                                        new BACnetObjId()
                                }),
                                new BACnetSequence(2, false, new Encodable[]{
                                        new BACnetUnsigned(),
                                        new BACnetOctStr()
                                })
                        })));
        // Last command time uses the same time, unsigned and date-time alternatives (tags 0, 1, 2)
        // as the event time stamps, but as a single choice built with (-1, false).
        addOptionalProperty(432, new BACnetChoice(-1, false, new Encodable[]{
                                new BACnetTime(0, false),
                                new BACnetUnsigned(1, false),
                                new BACnetDateTime(2, false)
            }));
        // The command time array takes (-1, false, 16), the same arguments as the value source
        // array and the priority array. Each element is a new choice.
        addOptionalProperty(430, new BACnetArray<>(-1, false, 16, () -> new BACnetChoice(-1, false, new Encodable[]{
                                new BACnetTime(0, false),
                                new BACnetUnsigned(1, false),
                                new BACnetDateTime(2, false)
                        })));
        // Present value is a BACnetDate, as is relinquish default (104). getPresentValue and
        // getRelinquishDefault both cast to BACnetDate.
        addRequiredProperty(85, new BACnetDate());
        // The priority array holds dates, one new BACnetDate per element from the supplier.
        addOptionalProperty(87, new BACnetArray<>(-1, false, 16, () -> new BACnetDate()));
        addOptionalProperty(104, new BACnetDate());
        addOptionalProperty(0, new BACnetBoolSet(-1, false, 3));
        addOptionalProperty(72, new BACnetEnum());
        addOptionalProperty(130, new BACnetArray<>(-1, false, 3, () -> new BACnetChoice(new Encodable[]{
                                new BACnetTime(0, false),
                                new BACnetUnsigned(1, false),
                                new BACnetDateTime(2, false)
                        })));
        addOptionalProperty(351, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));
        addOptionalProperty(352, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));
        addOptionalProperty(353, new BACnetBoolean());
        addOptionalProperty(357, new BACnetBoolean());
        addOptionalProperty(17, new BACnetUnsigned());
        // Current command priority is a choice between null with tag 0 and an unsigned with tag 1.
        addOptionalProperty(431, new BACnetChoice(-1, false, new Encodable[]{
                                new BACnetNull(0, false),
                                new BACnetUnsigned(1, false)
            }));
        // Event enable is registered last, after notification class. It keeps the single-argument
        // BACnetBoolSet form used in the other two objects.
        addOptionalProperty(35, new BACnetBoolSet(3));
    }

    /**
     * Ids 75, 77, 28, 168, 485, 371 and 486 are not added in addAllProperties, so these getters
     * read what AbstractObject holds under them.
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

    public BACnetBoolean getOutOfService() {
        return (BACnetBoolean) getEncodableProperty(81);
    }

    /**
     * This cast matches the BACnetChoice registered under 433. Changing that registration to
     * another type would make it throw ClassCastException.
     */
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

    public BACnetDate getPresentValue() {
        return (BACnetDate) getEncodableProperty(85);
    }

    /**
     * The priority array comes back as a raw BACnetArray, so callers do not see that its elements
     * are BACnetDate instances.
     */
    public BACnetArray getPriorityArray() {
        return (BACnetArray) getEncodableProperty(87);
    }

    public BACnetDate getRelinquishDefault() {
        return (BACnetDate) getEncodableProperty(104);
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

    public BACnetUnsigned getNotificationClass() {
        return (BACnetUnsigned) getEncodableProperty(17);
    }

    /**
     * Current command priority is returned as the choice itself, which can hold either the null or
     * the unsigned alternative.
     */
    public BACnetChoice getCurrentCommandPriority() {
        return (BACnetChoice) getEncodableProperty(431);
    }

    public BACnetBoolSet getEventEnable() {
        return (BACnetBoolSet) getEncodableProperty(35);
    }
}
