/*
 * Builds the in-memory model of one BACnet Command object. The constructor passes the instance
 * number and the COMMAND type to AbstractObject, sets a default name and description, and then
 * registers each property under a numeric identifier. Each property starts as an empty encodable
 * of the matching type, and required and optional properties go through separate add methods. Each
 * getter looks a property up by the same identifier and casts it to the registered type. An id's
 * type in addAllProperties and the cast in its getter must therefore change together.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetAny;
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
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

public class CommandObject extends AbstractObject {

    /**
     * objectName and description are inherited fields and are set before addAllProperties runs.
     * The name joins the prefix and the number with no space, so objectNumber 12 gives
     * "Command12".
     */
    public CommandObject(int objectNumber) {
        super(objectNumber, BACnetObjectsSupported.COMMAND);
        objectName.setValue("Command" + objectNumber);
        description.setValue("Command Object");
        addAllProperties();
    }

    /**
     * Registers every Command property under a numeric id that the getters below reuse. It is
     * called once from the constructor.
     */
    public void addAllProperties() {
        // Property 85 holds a BACnetUnsigned here, which is why getPresentValue casts to
        // BACnetUnsigned. Registering any other type under 85 would make that cast throw
        // ClassCastException.
        addRequiredProperty(85, new BACnetUnsigned());
        addRequiredProperty(47, new BACnetBoolean());
        addRequiredProperty(9, new BACnetBoolean());
        // The Action property, read by getAction, nests three levels. The outer array's supplier
        // builds a sequence that wraps an inner array, and the inner array's supplier builds a
        // nine-field sequence with context tags 0 through 8. Every lambda returns a new instance
        // on each call, so no two elements share an object.
        addRequiredProperty(2, new BACnetArray<>(1, () -> new BACnetSequence(new BACnetArray<>(0, true, 1, () -> new BACnetSequence(new Encodable[]{
                                new BACnetObjId(0, true),
                                new BACnetObjId(1, true),
                                new BACnetEnum(2, true),
                                new BACnetUnsigned(3, true),
                                new BACnetAny(4, true),
                                new BACnetUnsigned(5, true),
                                new BACnetUnsigned(6, true),
                                new BACnetBoolean(7, true),
                                new BACnetBoolean(8, true)
                        })))));
        // Action text is an array of character strings built by the same kind of per-element
        // supplier as Action.
        addRequiredProperty(3, new BACnetArray<>(1, () -> new BACnetCharStr()));
        // From here on, every property is optional. Status flags and event state use the (-1,
        // false) constructor form, while reliability and notify type use the no-argument one.
        addOptionalProperty(111, new BACnetStatusFlags(-1, false));
        addOptionalProperty(36, new BACnetEnum(-1, false));
        addOptionalProperty(103, new BACnetEnum());
        addOptionalProperty(35, new BACnetBoolSet(3));
        addOptionalProperty(72, new BACnetEnum());
        // Three timestamps, one per transition. Each is a choice between tag 0 (time), tag 1
        // (unsigned) and tag 2 (date-time), so tag numbers must not be reordered.
        addOptionalProperty(130, new BACnetArray<>(-1, false, 3, () -> new BACnetChoice(new Encodable[]{
                                new BACnetTime(0, false),
                                new BACnetUnsigned(1, false),
                                new BACnetDateTime(2, false)
                        })));
        // Message texts (351) and their configuration (352) take the same (-1, false, 3) arguments
        // as the time-stamp array above.
        addOptionalProperty(351, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));
        addOptionalProperty(352, new BACnetArray<>(-1, false, 3, () -> new BACnetCharStr()));
        addOptionalProperty(353, new BACnetBoolean());
        addOptionalProperty(357, new BACnetBoolean());
        // Acked transitions takes (-1, false, 3), while event enable (35) takes only 3.
        // getAckedTransitions and getEventEnable both cast to BACnetBoolSet.
        addOptionalProperty(0, new BACnetBoolSet(-1, false, 3));
        addOptionalProperty(17, new BACnetUnsigned());
    }

    /**
     * Ids 75, 77, 28, 168, 485, 371 and 486 are never added by addAllProperties. These seven
     * getters read whatever AbstractObject itself stores under those ids.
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

    /**
     * The array getters return the raw BACnetArray type, so the element type is lost to callers.
     */
    public BACnetArray getPropertyList() {
        return (BACnetArray) getEncodableProperty(371);
    }

    public BACnetArray getTags() {
        return (BACnetArray) getEncodableProperty(486);
    }

    public BACnetUnsigned getPresentValue() {
        return (BACnetUnsigned) getEncodableProperty(85);
    }

    public BACnetBoolean getInProcess() {
        return (BACnetBoolean) getEncodableProperty(47);
    }

    public BACnetBoolean getAllWritesSuccessful() {
        return (BACnetBoolean) getEncodableProperty(9);
    }

    public BACnetArray getAction() {
        return (BACnetArray) getEncodableProperty(2);
    }

    public BACnetArray getActionText() {
        return (BACnetArray) getEncodableProperty(3);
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

    public BACnetBoolSet getEventEnable() {
        return (BACnetBoolSet) getEncodableProperty(35);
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

    public BACnetBoolSet getAckedTransitions() {
        return (BACnetBoolSet) getEncodableProperty(0);
    }

    public BACnetUnsigned getNotificationClass() {
        return (BACnetUnsigned) getEncodableProperty(17);
    }
}
