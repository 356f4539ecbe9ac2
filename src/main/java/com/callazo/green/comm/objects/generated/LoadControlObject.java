/*
 * Models a load control object. The constructor hands the instance number and the LOAD_CONTROL
 * kind to AbstractObject, sets the inherited name and description, and then fills the object's
 * property table through addAllProperties. Each table entry pairs a numeric property id with a
 * newly built encodable holder of the type that property carries, and marks it required or
 * optional. The getters read the same table back by id through getEncodableProperty and cast to a
 * fixed holder type, so an id's type in addAllProperties and in its getter must agree.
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
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

public class LoadControlObject extends AbstractObject{

    /**
     * The label and the number are joined with no space, so instance 7 gives the name "Load
     * Control7". addAllProperties runs only after the name and description have been written.
     */
    public LoadControlObject(int instance) {
        super(instance, BACnetObjectsSupported.LOAD_CONTROL);
        objectName.setValue("Load Control" + instance);
        description.setValue("Load Control Object");
        addAllProperties();
    }

    /**
     * Every holder is built inside this call, so two LoadControlObject instances never share one.
     * Each of the three shed-level choices also gets its own alternatives array.
     */
    public void addAllProperties() {
        // Present value is held as an enumeration, and the locked value at 3805 uses the same
        // type, so getPresentValue and getLockedValue both cast to BACnetEnum.
        addRequiredProperty(85, new BACnetEnum());
        addRequiredProperty(3804, new BACnetBoolean());
        addRequiredProperty(3805, new BACnetEnum());
        // Requested shed level is a choice of an unsigned at alternative 0, another unsigned at 1
        // and a real at 2. The expected level (214) and the actual level (212) are built with the
        // same three alternatives.
        addRequiredProperty(218, new BACnetChoice(new Encodable[]{
            new BACnetUnsigned(0,false),
            new BACnetUnsigned(1,false),
            new BACnetReal(2,false),
        }));
        addRequiredProperty(142, new BACnetDateTime());
        addRequiredProperty(219, new BACnetUnsigned());
        addRequiredProperty(213, new BACnetUnsigned());
        addRequiredProperty(133, new BACnetBoolean());
        addRequiredProperty(215, new BACnetReal());
        addRequiredProperty(214, new BACnetChoice(new Encodable[]{
            new BACnetUnsigned(0,false),
            new BACnetUnsigned(1,false),
            new BACnetReal(2,false),
        }));
        addRequiredProperty(212, new BACnetChoice(new Encodable[]{
            new BACnetUnsigned(0,false),
            new BACnetUnsigned(1,false),
            new BACnetReal(2,false),
        }));
        // Shed levels and their descriptions (220) are arrays created with the same leading
        // argument 1. Each lambda returns a new element every time it is called, so the elements
        // it produces never share one holder.
        addRequiredProperty(221, new BACnetArray<>(1, () -> new BACnetUnsigned()));
        addRequiredProperty(220, new BACnetArray<>(1, () -> new BACnetCharStr()));
        // State description (222) is the only optional entry among the properties registered
        // before 352.
        addOptionalProperty(222, new BACnetCharStr());
        // Status flags and event state both pass -1 and false to their constructors, unlike the
        // plain holders around them. Keep those arguments if either type is changed.
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addRequiredProperty(36, new BACnetEnum(-1,false));
        addRequiredProperty(103, new BACnetEnum());
        addRequiredProperty(113, new BACnetUnsigned());
        addRequiredProperty(17, new BACnetUnsigned());
        addRequiredProperty(35, new BACnetBoolSet(3));
        addRequiredProperty(0, new BACnetBoolSet(-1, false, 3));
        addRequiredProperty(72, new BACnetEnum());
        // Each time stamp element is a time (alternative 0), an unsigned (alternative 1) or a
        // date-time (alternative 2).
        addRequiredProperty(130, new BACnetArray<>(-1, false, 3, ()->new BACnetChoice(new Encodable[]{
                new BACnetTime(0, false),
                new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false)
        })));
        // Event message texts use the same array arguments as the time stamps above, but with
        // character-string elements. Here only this array is required, while its config twin at
        // 352 is optional.
        addRequiredProperty(351, new BACnetArray<>(-1, false, 3, ()-> new BACnetCharStr()));
        addOptionalProperty(352, new BACnetArray<>(-1, false, 3, ()-> new BACnetCharStr()));
        addOptionalProperty(353, new BACnetBoolean());
        // The inhibit reference is a sequence of an object id, an enumeration and an unsigned,
        // numbered 0 to 2.
        addOptionalProperty(355, new BACnetSequence(new Encodable[]{
                new BACnetObjId(0,false),
                new BACnetEnum(1,false),
                new BACnetUnsigned(2,false)
        }));
        addOptionalProperty(354, new BACnetBoolean());
        addOptionalProperty(356, new BACnetUnsigned());
        addOptionalProperty(357, new BACnetBoolean());
        // Value source is a choice of null (0), a pair of object ids (1), or an unsigned followed
        // by an octet string (2). The members of the two inner sequences are built with no
        // numbers.
        addOptionalProperty(433, new BACnetChoice(new Encodable[]{
                new BACnetNull(0, false),
                new BACnetSequence(1, false, new Encodable[]{new BACnetObjId(), new BACnetObjId()}),
                new BACnetSequence(2, false, new Encodable[]{new BACnetUnsigned(), new BACnetOctStr()}),
        }));
    }

    /**
     * Ids 75, 77, 28, 168, 485, 371 and 486 are not registered by addAllProperties, so these
     * getters read whatever the inherited table holds for them. Every getter casts its result, so
     * a holder stored under an id with a different type throws ClassCastException when the getter
     * is called.
     */
    public BACnetObjId getObjectIdentifier() { return (BACnetObjId) getEncodableProperty(75); }
    public BACnetCharStr getObjectName() { return (BACnetCharStr) getEncodableProperty(77); }
    public BACnetCharStr getDescription() { return (BACnetCharStr) getEncodableProperty(28); }
    public BACnetCharStr getProfileName() { return (BACnetCharStr) getEncodableProperty(168); }
    public BACnetCharStr getProfileLocation() { return (BACnetCharStr) getEncodableProperty(485); }
    public BACnetArray getPropertyList() { return (BACnetArray) getEncodableProperty(371);  }
    public BACnetArray getTags() { return (BACnetArray) getEncodableProperty(486); }
    public BACnetEnum getPresentValue() { return (BACnetEnum) getEncodableProperty(85); }
    public BACnetBoolean getLocked() { return (BACnetBoolean) getEncodableProperty(3804); }
    public BACnetEnum getLockedValue() { return (BACnetEnum) getEncodableProperty(3805); }
    public BACnetChoice getRequestedShedLevel() { return (BACnetChoice) getEncodableProperty(218); }
    public BACnetDateTime getStartTime() { return (BACnetDateTime) getEncodableProperty(142); }
    public BACnetUnsigned getShedDuration() { return (BACnetUnsigned) getEncodableProperty(219); }
    public BACnetUnsigned getDutyWindow() { return (BACnetUnsigned) getEncodableProperty(213); }
    public BACnetBoolean getEnable() { return (BACnetBoolean) getEncodableProperty(133); }
    public BACnetReal getFullDutyBaseline() { return (BACnetReal) getEncodableProperty(215); }
    public BACnetChoice getExpectedShedLevel() { return (BACnetChoice) getEncodableProperty(214); }
    public BACnetChoice getActualShedLevel() { return (BACnetChoice) getEncodableProperty(212); }
    /**
     * The array comes back as the raw BACnetArray type, so the unsigned element type chosen at
     * registration is not carried by the return type.
     */
    public BACnetArray getShedLevels() { return (BACnetArray) getEncodableProperty(221); }
    public BACnetArray getShedLevelDescriptions() { return (BACnetArray) getEncodableProperty(220); }
    public BACnetCharStr getStateDescription() { return (BACnetCharStr) getEncodableProperty(222); }
    public BACnetStatusFlags getStatusFlags() { return (BACnetStatusFlags) getEncodableProperty(111); }
    public BACnetEnum getEventState() { return (BACnetEnum) getEncodableProperty(36); }
    public BACnetEnum getReliability() { return (BACnetEnum) getEncodableProperty(103); }
    public BACnetUnsigned getTimeDelay() { return (BACnetUnsigned) getEncodableProperty(113); }
    public BACnetUnsigned getNotificationClass() { return (BACnetUnsigned) getEncodableProperty(17); }
    public BACnetBoolSet getEventEnable() { return (BACnetBoolSet) getEncodableProperty(35); }
    public BACnetBoolSet getAckedTransitions() { return (BACnetBoolSet) getEncodableProperty(0); }
    public BACnetEnum getNotifyType() { return (BACnetEnum) getEncodableProperty(72); }
    public BACnetArray getEventTimeStamps() { return (BACnetArray) getEncodableProperty(130); }
    public BACnetArray getEventMessageTexts() { return (BACnetArray) getEncodableProperty(351); }
    public BACnetArray getEventMessageTextsConfig() { return (BACnetArray) getEncodableProperty(352); }
    public BACnetBoolean getEventDetectionEnable() { return (BACnetBoolean) getEncodableProperty(353); }
    public BACnetSequence getEventAlgorithmInhibitRef() { return (BACnetSequence) getEncodableProperty(355); }
    public BACnetBoolean getEventAlgorithmInhibit() { return (BACnetBoolean) getEncodableProperty(354); }
    public BACnetUnsigned getTimeDelayNormal() { return (BACnetUnsigned) getEncodableProperty(356); }
    public BACnetBoolean getReliabilityEvaluationInhibit() { return (BACnetBoolean) getEncodableProperty(357); }
    public BACnetChoice getValueSource() { return (BACnetChoice) getEncodableProperty(433); }
}
