/*
 * Builds a life safety zone as a property table on top of AbstractObject, in the same pattern as
 * the point object. The constructor sets the name and description, then addAllProperties registers
 * each remaining property by numeric id with a new value holder. The zone adds a required zone
 * members list whose entries are pairs of octet strings. It registers no units, event algorithm
 * inhibit or inhibit reference properties. Each getter fetches one id through getEncodableProperty
 * and casts it to the registered type.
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

public class LifeSafetyZoneObject extends AbstractObject {
    /**
     * The name joins the label and the instance with no space, so instance 12 gives "Life Safety
     * Zone12".
     */
    public LifeSafetyZoneObject(int instance) {
        super(instance, BACnetObjectsSupported.LIFE_SAFETY_ZONE);
        objectName.setValue("Life Safety Zone" + instance);
        description.setValue("Life Safety Zone Object");
        // Properties are registered last, after the name and description; the typed getters for
        // registered ids need this call to have run.
        addAllProperties();
    }

    @SuppressWarnings("rawtypes")
    public void addAllProperties() {
        addRequiredProperty(111, new BACnetStatusFlags(-1,  false  ));
        addRequiredProperty(36, new BACnetEnum(-1,  false ));
        addRequiredProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        addRequiredProperty(113, new BACnetUnsigned());
        addOptionalProperty(356, new BACnetUnsigned());
        addRequiredProperty(17, new BACnetUnsigned());
        // Event enable and acked transitions (id 0, a real id) both get the size argument 3; acked
        // transitions also uses the (-1, false) form shared with status flags and event state.
        addRequiredProperty(35, new BACnetBoolSet(3));
        addRequiredProperty(0, new BACnetBoolSet(-1,  false , 3));
        addRequiredProperty(72, new BACnetEnum());
        // Each time-stamp element is a freshly supplied choice of time (tag 0), unsigned (tag 1)
        // or date-time (tag 2).
        addRequiredProperty(130, new com.callazo.green.comm.objects.primitives.BACnetArray<>(-1,  false , 3, () -> new BACnetChoice(
            new Encodable[]{
                new BACnetTime(0,  false ),
                new BACnetUnsigned(1,  false ),
                new BACnetDateTime(2,  false ),
            }
        )));
        // Message texts and their config are three-slot arrays, matching the three time stamps;
        // each slot gets its own new character string.
        addRequiredProperty(351, new com.callazo.green.comm.objects.primitives.BACnetArray<>(-1,  false , 3, () -> new BACnetCharStr()));
        addRequiredProperty(352, new com.callazo.green.comm.objects.primitives.BACnetArray<>(-1,  false , 3, () -> new BACnetCharStr()));
        addRequiredProperty(353, new BACnetBoolean());
        addRequiredProperty(357, new BACnetBoolean());
        addRequiredProperty(85, new BACnetEnum());
        addRequiredProperty(164, new BACnetEnum());
        addRequiredProperty(31, new BACnetCharStr());
        addRequiredProperty(160, new BACnetEnum());
        // Accepted modes is the only required enum list; the two alarm value lists that follow are
        // optional.
        addRequiredProperty(175, new BACnetList<>(() -> new BACnetEnum(-1,  false )));
        addOptionalProperty(166, new BACnetList<>(() -> new BACnetEnum(-1,  false )));
        addOptionalProperty(7, new BACnetList<>(() -> new BACnetEnum(-1,  false )));
        // Fault Values holds enumerated entries, like the enum-valued lists just above it.
        addOptionalProperty(39, new BACnetList<>(() -> new BACnetEnum(-1,  false )));
        addRequiredProperty(163, new BACnetEnum());
        addRequiredProperty(161, new BACnetEnum());
        addOptionalProperty(158, new BACnetBoolean());
        // Zone members is an open-length list. For every entry the supplier builds a new
        // two-member sequence of octet strings, both created with (-1, false), so entries share no
        // state.
        addRequiredProperty(165, new BACnetList<>(() -> new BACnetSequence(new Encodable[]{ new BACnetOctStr(-1,  false ), new BACnetOctStr(-1,  false ) }))       );
        // Value source is one choice instance: a null under tag 0, two object identifiers under
        // tag 1, or an unsigned with an octet string under tag 2.
        addOptionalProperty(433, new BACnetChoice(
            new Encodable[]{
                new BACnetNull(0,  false ),
                new BACnetSequence(1,  false , new Encodable[]{ new BACnetObjId(), new BACnetObjId() }),
                new BACnetSequence(2,  false , new Encodable[]{ new BACnetUnsigned(), new BACnetOctStr() }),
            }
        ));
    }

                /**
                 * The first seven getters read ids that addAllProperties does not register (75,
                 * 77, 28, 168, 485, 371, 486), so they return whatever AbstractObject holds there.
                 * The cast fails with ClassCastException on a holder of another type.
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
             * Each getter from here on matches one registration in addAllProperties and casts to
             * the class created there.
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
             * Elements of the returned raw array are choices among time, unsigned and date-time.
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
     * These list getters return raw BACnetList values whose entries are enums made by the
     * registered supplier.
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
             * Returns the zone members list; each entry is a BACnetSequence holding two octet
             * strings.
             */
            public BACnetList getZoneMembers() { return (BACnetList)getEncodableProperty(165); }

            /**
             * Returns the single shared value source choice; the caller selects among its three
             * alternatives.
             */
            public BACnetChoice getValueSource() { return (BACnetChoice)getEncodableProperty(433); }

    }
