/*
 * Builds a life safety point as a property table on top of AbstractObject. The constructor passes
 * the instance number and object type up, sets the name and description, then calls
 * addAllProperties. That method registers each remaining property under a numeric id, as required
 * or optional, each with its own new empty value holder. Each typed getter looks up one id through
 * getEncodableProperty and casts the holder back to its type, so callers read or change a property
 * by working on the returned holder.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetBoolSet;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetList;
import com.callazo.green.comm.objects.primitives.BACnetNull;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetOctStr;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

public class LifeSafetyPointObject extends AbstractObject {
    /**
     * The name is the label joined directly to the instance number with no space, so instance 7
     * gives "Life Safety Point7".
     */
    public LifeSafetyPointObject(int instance) {
        super(instance, BACnetObjectsSupported.LIFE_SAFETY_POINT);
        objectName.setValue("Life Safety Point" + instance);
        description.setValue("Life Safety Point Object");
        // Registration runs after the name and description are set; every getter for an id
        // registered below depends on this call having been made.
        addAllProperties();
    }

    /**
     * Every call below constructs its own holder, so no two properties and no two objects share a
     * value instance.
     */
    @SuppressWarnings("rawtypes")
    public void addAllProperties() {
        // Status flags, event state and, further down, acked transitions use the (-1, false)
        // constructor form, while most plain enums, booleans and unsigneds use the no-argument
        // form.
        addRequiredProperty(111, new BACnetStatusFlags(-1,  false  ));
        addRequiredProperty(36, new BACnetEnum(-1,  false ));
        addRequiredProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        addRequiredProperty(113, new BACnetUnsigned());
        addOptionalProperty(356, new BACnetUnsigned());
        addRequiredProperty(17, new BACnetUnsigned());
        // Id 0 here is a real property id, acked transitions, which getAckedTransitions reads
        // back. It shares the size argument 3 with event enable on the line above.
        addRequiredProperty(35, new BACnetBoolSet(3));
        addRequiredProperty(0, new BACnetBoolSet(-1,  false , 3));
        addRequiredProperty(72, new BACnetEnum());
        // Event Time Stamps is a three-element array. Each element is a choice whose alternatives
        // are tagged 0, 1 and 2: a time, an unsigned, and a date-time. The supplier
        // builds a fresh choice for each element, so elements share no state.
        addRequiredProperty(130, new com.callazo.green.comm.objects.primitives.BACnetArray<>(-1,  false , 3, () -> new BACnetChoice(
            new Encodable[]{
                new BACnetTime(0,  false ),
                new BACnetUnsigned(1,  false ),
                new BACnetDateTime(2,  false ),
            }
        )));
        // Event message texts and their config are three-slot arrays like the time stamps above.
        // Their supplier makes a new empty character string for each slot.
        addRequiredProperty(351, new com.callazo.green.comm.objects.primitives.BACnetArray<>(-1,  false , 3, () -> new BACnetCharStr()));
        addRequiredProperty(352, new com.callazo.green.comm.objects.primitives.BACnetArray<>(-1,  false , 3, () -> new BACnetCharStr()));
        addRequiredProperty(353, new BACnetBoolean());
        addRequiredProperty(357, new BACnetBoolean());
        // Present value and tracking value are both plain enums; getPresentValue and
        // getTrackingValue return them uncast beyond BACnetEnum.
        addRequiredProperty(85, new BACnetEnum());
        addRequiredProperty(164, new BACnetEnum());
        addRequiredProperty(31, new BACnetCharStr());
        addRequiredProperty(160, new BACnetEnum());
        // Accepted Modes, the alarm value lists and Fault Values are open-length lists. The
        // supplier creates a new element for every entry. All of them hold enums.
        addRequiredProperty(175, new BACnetList<>(() -> new BACnetEnum(-1,  false )));
        addOptionalProperty(166, new BACnetList<>(() -> new BACnetEnum(-1,  false )));
        addOptionalProperty(7, new BACnetList<>(() -> new BACnetEnum(-1,  false )));
        addOptionalProperty(39, new BACnetList<>(() -> new BACnetEnum(-1,  false )));
        addRequiredProperty(163, new BACnetEnum());
        addRequiredProperty(161, new BACnetEnum());
        addOptionalProperty(158, new BACnetBoolean());
        // Value source is a single choice instance rather than a supplier. It holds a null under
        // tag 0, a pair of object identifiers under tag 1, or an unsigned paired with an octet
        // string under tag 2.
        addOptionalProperty(433, new BACnetChoice(
            new Encodable[]{
                new BACnetNull(0,  false ),
                new BACnetSequence(1,  false , new Encodable[]{ new BACnetObjId(), new BACnetObjId() }),
                new BACnetSequence(2,  false , new Encodable[]{ new BACnetUnsigned(), new BACnetOctStr() }),
            }
        ));
        // The event algorithm inhibit reference is a fixed, ordered sequence of three members
        // built with first arguments 0, 1 and 2: an object id, an enum and an unsigned.
        addOptionalProperty(355, new BACnetSequence(new Encodable[]{
                new BACnetObjId(0,  false ),
                new BACnetEnum(1,  false ),
                new BACnetUnsigned(2,  false )
                    }));
        addOptionalProperty(354, new BACnetBoolean());
        // Units is the last registration and a required plain enum; the zone object registers no
        // units property.
        addRequiredProperty(117, new BACnetEnum());
    }

                /**
                 * Ids 75, 77, 28, 168, 485, 371 and 486 are not registered by addAllProperties, so
                 * these first seven getters return whatever AbstractObject itself holds under
                 * those ids. The cast throws ClassCastException if that holder is of another type.
                 */
                @SuppressWarnings("unchecked")
    public BACnetObjId getObjectIdentifier() { return (BACnetObjId)getEncodableProperty(75); }

            @SuppressWarnings("unchecked")
    public BACnetCharStr getObjectName() { return (BACnetCharStr)getEncodableProperty(77); }

            @SuppressWarnings("unchecked")
    public BACnetCharStr getDescription() { return (BACnetCharStr)getEncodableProperty(28); }

            @SuppressWarnings("unchecked")
    public BACnetCharStr getProfileName() { return (BACnetCharStr)getEncodableProperty(168); }

            @SuppressWarnings("unchecked")
    public BACnetCharStr getProfileLocation() { return (BACnetCharStr)getEncodableProperty(485); }

            @SuppressWarnings("unchecked")
    public com.callazo.green.comm.objects.primitives.BACnetArray getPropertyList() { return (com.callazo.green.comm.objects.primitives.BACnetArray)getEncodableProperty(371); }

            @SuppressWarnings("unchecked")
    public com.callazo.green.comm.objects.primitives.BACnetArray getTags() { return (com.callazo.green.comm.objects.primitives.BACnetArray)getEncodableProperty(486); }

            /**
             * From here on each getter reads an id registered in addAllProperties and casts to the
             * exact class created there.
             */
            public BACnetStatusFlags getStatusFlags() { return (BACnetStatusFlags)getEncodableProperty(111); }

            @SuppressWarnings("rawtypes")
    public BACnetEnum getEventState() { return (BACnetEnum)getEncodableProperty(36); }

            @SuppressWarnings("rawtypes")
    public BACnetEnum getReliability() { return (BACnetEnum)getEncodableProperty(103); }

            public BACnetBoolean getOutOfService() { return (BACnetBoolean)getEncodableProperty(81); }

            public BACnetUnsigned getTimeDelay() { return (BACnetUnsigned)getEncodableProperty(113); }

            public BACnetUnsigned getTimeDelayNormal() { return (BACnetUnsigned)getEncodableProperty(356); }

            public BACnetUnsigned getNotificationClass() { return (BACnetUnsigned)getEncodableProperty(17); }

            public BACnetBoolSet getEventEnable() { return (BACnetBoolSet)getEncodableProperty(35); }

            public BACnetBoolSet getAckedTransitions() { return (BACnetBoolSet)getEncodableProperty(0); }

            @SuppressWarnings("rawtypes")
    public BACnetEnum getNotifyType() { return (BACnetEnum)getEncodableProperty(72); }

            /**
             * The raw array returned here holds choice elements; a caller picks the time, unsigned
             * or date-time alternative on each one.
             */
            @SuppressWarnings("unchecked")
    public com.callazo.green.comm.objects.primitives.BACnetArray getEventTimeStamps() { return (com.callazo.green.comm.objects.primitives.BACnetArray)getEncodableProperty(130); }

            @SuppressWarnings("unchecked")
    public com.callazo.green.comm.objects.primitives.BACnetArray getEventMessageTexts() { return (com.callazo.green.comm.objects.primitives.BACnetArray)getEncodableProperty(351); }

            @SuppressWarnings("unchecked")
    public com.callazo.green.comm.objects.primitives.BACnetArray getEventMessageTextsConfig() { return (com.callazo.green.comm.objects.primitives.BACnetArray)getEncodableProperty(352); }

            public BACnetBoolean getEventDetectionEnable() { return (BACnetBoolean)getEncodableProperty(353); }

            public BACnetBoolean getReliabilityEvaluationInhibit() { return (BACnetBoolean)getEncodableProperty(357); }

            @SuppressWarnings("rawtypes")
    public BACnetEnum getPresentValue() { return (BACnetEnum)getEncodableProperty(85); }

            @SuppressWarnings("rawtypes")
    public BACnetEnum getTrackingValue() { return (BACnetEnum)getEncodableProperty(164); }

            @SuppressWarnings("unchecked")
    public BACnetCharStr getDeviceType() { return (BACnetCharStr)getEncodableProperty(31); }

            @SuppressWarnings("rawtypes")
    public BACnetEnum getMode() { return (BACnetEnum)getEncodableProperty(160); }

    /**
     * These list getters return raw BACnetList values whose entries come from the enum supplier
     * given at registration; the last three lists are optional registrations.
     */
    public BACnetList getAcceptedModes() { return (BACnetList)getEncodableProperty(175); }

    public BACnetList getLifeSafetyAlarmValues() { return (BACnetList)getEncodableProperty(166); }

    public BACnetList getAlarmValues() { return (BACnetList)getEncodableProperty(7); }

    public BACnetList getFaultValues() { return (BACnetList)getEncodableProperty(39); }

            @SuppressWarnings("rawtypes")
    public BACnetEnum getSilenced() { return (BACnetEnum)getEncodableProperty(163); }

            @SuppressWarnings("rawtypes")
    public BACnetEnum getOperationExpected() { return (BACnetEnum)getEncodableProperty(161); }

            public BACnetBoolean getMaintenanceRequired() { return (BACnetBoolean)getEncodableProperty(158); }

            /**
             * Returns the one shared choice instance for value source, not a copy.
             */
            public BACnetChoice getValueSource() { return (BACnetChoice)getEncodableProperty(433); }

            /**
             * Returns the three-member sequence as a plain BACnetSequence; members are reached
             * through the sequence itself.
             */
            public BACnetSequence getEventAlgorithmInhibitRef() { return (BACnetSequence)getEncodableProperty(355); }

            public BACnetBoolean getEventAlgorithmInhibit() { return (BACnetBoolean)getEncodableProperty(354); }

            @SuppressWarnings("rawtypes")
    public BACnetEnum getUnits() { return (BACnetEnum)getEncodableProperty(117); }

    }
