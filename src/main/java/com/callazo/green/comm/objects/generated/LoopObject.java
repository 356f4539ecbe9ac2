/*
 * Models a PID-style loop object. The constructor passes the instance number and the LOOP kind to
 * AbstractObject, sets the inherited name and description, and then calls addAllProperties to
 * register every property id with a newly built encodable holder, marked required or optional. The
 * getters fetch those holders by the same ids through getEncodableProperty and cast them to fixed
 * types, so the type registered for an id and the type its getter casts to must stay in step. Loop
 * constants are registered in pairs, with a real value followed by the enumeration for its units.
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
import com.callazo.green.comm.objects.primitives.BACnetNull;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

public class LoopObject extends AbstractObject{

    /**
     * The label and the number are joined with no space, so instance 7 gives the name "Loop7".
     * addAllProperties runs only after the name and description are set.
     */
    public LoopObject(int instance) {
        super(instance, BACnetObjectsSupported.LOOP);
        objectName.setValue("Loop" + instance);
        description.setValue("Loop Object");
        addAllProperties();
    }

    /**
     * Each call builds fresh holders, so separate LoopObject instances keep separate values. The
     * event-reporting block comes first, followed by the loop's value, references, tuning
     * constants and limits.
     */
    public void addAllProperties() {
        addRequiredProperty(111, new BACnetStatusFlags(-1,false));
        addRequiredProperty(36, new BACnetEnum(-1,false));
        addRequiredProperty(103, new BACnetEnum());
        // Out-of-service (81) is registered here as a required boolean; LoadControlObject
        // registers no holder under that id.
        addRequiredProperty(81, new BACnetBoolean());
        addRequiredProperty(113, new BACnetUnsigned());
        // Time delay normal (356) is optional here, placed right after the required time delay
        // (113).
        addOptionalProperty(356, new BACnetUnsigned());
        addRequiredProperty(17, new BACnetUnsigned());
        addRequiredProperty(35, new BACnetBoolSet(3));
        addRequiredProperty(0, new BACnetBoolSet(-1,false ,3));
        addRequiredProperty(72, new BACnetEnum());
        // Each time stamp element is a time (0), an unsigned (1) or a date-time (2).
        addRequiredProperty(130, new BACnetArray<>(-1, false, 3, ()->new BACnetChoice(new Encodable[]{
                new BACnetTime(0, false),
                new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false)
        })));
        // Both event message texts (351) and their config (352) are required here, where
        // LoadControlObject makes 352 optional.
        addRequiredProperty(351, new BACnetArray<>(-1, false, 3, ()-> new BACnetCharStr()));
        addRequiredProperty(352, new BACnetArray<>(-1, false, 3, ()-> new BACnetCharStr()));
        addRequiredProperty(353, new BACnetBoolean());
        addRequiredProperty(357, new BACnetBoolean());
        // Present value is a real, and the locked value at 3805 is also a real, so their getters
        // both cast to BACnetReal.
        addRequiredProperty(85, new BACnetReal());
        addRequiredProperty(3804, new BACnetBoolean());
        addRequiredProperty(3805, new BACnetReal());
        addRequiredProperty(118, new BACnetUnsigned());
        addRequiredProperty(82, new BACnetEnum());
        // The manipulated variable reference is an object id, an enumeration and an unsigned,
        // numbered 0 to 2 and passing true. The controlled variable reference (19) is built the
        // same way, while the inhibit reference at 355 passes false for the same three member
        // types.
        addRequiredProperty(60, new BACnetSequence(new Encodable[]{
                new BACnetObjId(0, true),
                new BACnetEnum(1, true),
                new BACnetUnsigned(2, true)
        }));
        addRequiredProperty(19, new BACnetSequence(new Encodable[]{
                new BACnetObjId(0, true),
                new BACnetEnum(1, true),
                new BACnetUnsigned(2, true)
        }));
        addRequiredProperty(21, new BACnetReal());
        addRequiredProperty(20, new BACnetEnum());
        // The setpoint reference wraps a single inner sequence numbered 0, and that inner
        // sequence's third member is a signed integer rather than the unsigned used at 60 and 19.
        // getSetpointReference therefore returns the outer wrapper, and the three fields are
        // reached through its one member.
        addRequiredProperty(109, new BACnetSequence(
                new BACnetSequence(0, false, new Encodable[]{
                    new BACnetObjId(0, true),
                    new BACnetEnum(1, true),
                    new BACnetInt(2, true)
                })));
        addRequiredProperty(108, new BACnetReal());
        // Action is an enumeration registered right after the setpoint, apart from the constant
        // and units pairs that follow.
        addRequiredProperty(2, new BACnetEnum());
        // The proportional (93/94), integral (49/50) and derivative (26/27) constants each pair a
        // real with a units enumeration registered immediately after it. Each pair's getters cast
        // to BACnetReal and BACnetEnum accordingly.
        addRequiredProperty(93, new BACnetReal());
        addRequiredProperty(94, new BACnetEnum());
        addRequiredProperty(49, new BACnetReal());
        addRequiredProperty(50, new BACnetEnum());
        addRequiredProperty(26, new BACnetReal());
        addRequiredProperty(27, new BACnetEnum());
        // Bias, maximum output (61) and minimum output (68) are independent reals; no ordering
        // between the two limits is enforced.
        addRequiredProperty(14, new BACnetReal());
        addRequiredProperty(61, new BACnetReal());
        addRequiredProperty(68, new BACnetReal());
        // Priority for writing (88) is held as an unsigned, and no range is applied to it.
        addRequiredProperty(88, new BACnetUnsigned());
        addRequiredProperty(22, new BACnetReal());
        addRequiredProperty(34, new BACnetReal());
        addRequiredProperty(25, new BACnetReal());
        // The inhibit reference and the inhibit flag (354) are optional, unlike the sequence
        // references above.
        addOptionalProperty(355, new BACnetSequence(new Encodable[]{
                new BACnetObjId(0,false),
                new BACnetEnum(1,false),
                new BACnetUnsigned(2,false)
        }));
        addOptionalProperty(354, new BACnetBoolean());
       // Low diff limit is optional and is either null (0) or a real (1).
       addOptionalProperty(390, new BACnetChoice(new Encodable[]{
               new BACnetNull(0, false),
               new BACnetReal(1, false)
       }));
    }

    /**
     * The object id, name, description, profile, property list and tag getters read ids that
     * addAllProperties never registers, so they depend on what the inherited table holds. Every
     * getter casts, so a holder stored with another type throws ClassCastException at the call.
     */
    public BACnetObjId getObjectIdentifier() { return (BACnetObjId) getEncodableProperty(75); }
    public BACnetCharStr getObjectName() { return (BACnetCharStr) getEncodableProperty(77); }
    public BACnetCharStr getDescription() { return (BACnetCharStr) getEncodableProperty(28); }
    public BACnetCharStr getProfileName() { return (BACnetCharStr) getEncodableProperty(168); }
    public BACnetCharStr getProfileLocation() { return (BACnetCharStr) getEncodableProperty(485); }
    public BACnetArray getPropertyList() { return (BACnetArray) getEncodableProperty(371);  }
    public BACnetArray getTags() { return (BACnetArray) getEncodableProperty(486); }
    public BACnetStatusFlags getStatusFlags() { return (BACnetStatusFlags) getEncodableProperty(111); }
    public BACnetEnum getEventState() { return (BACnetEnum) getEncodableProperty(36); }
    public BACnetEnum getReliability() { return (BACnetEnum) getEncodableProperty(103); }
    public BACnetBoolean getOutOfService() { return (BACnetBoolean) getEncodableProperty(81); }
    public BACnetUnsigned getTimeDelay() { return (BACnetUnsigned) getEncodableProperty(113); }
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
    public BACnetReal getPresentValue() { return (BACnetReal) getEncodableProperty(85); }
    public BACnetBoolean getLocked() { return (BACnetBoolean) getEncodableProperty(3804); }
    public BACnetReal getLockedValue() { return (BACnetReal) getEncodableProperty(3805); }
    public BACnetUnsigned getUpdateInterval() { return (BACnetUnsigned) getEncodableProperty(118); }
    public BACnetEnum getOutputUnits() { return (BACnetEnum) getEncodableProperty(82); }
    public BACnetSequence getManipulatedVariableReference() { return (BACnetSequence) getEncodableProperty(60); }
    public BACnetSequence getControlledVariableReference() { return (BACnetSequence) getEncodableProperty(19); }
    public BACnetReal getControlledVariableValue() { return (BACnetReal) getEncodableProperty(21); }
    public BACnetEnum getControlledVariableUnits() { return (BACnetEnum) getEncodableProperty(20); }
    /**
     * Returns the outer sequence, whose only member is the numbered inner reference.
     */
    public BACnetSequence getSetpointReference() { return (BACnetSequence) getEncodableProperty(109); }
    public BACnetReal getSetpoint() { return (BACnetReal) getEncodableProperty(108); }
    public BACnetEnum getAction() { return (BACnetEnum) getEncodableProperty(2); }
    public BACnetReal getProportionalConstant() { return (BACnetReal) getEncodableProperty(93); }
    public BACnetEnum getProportionalConstantUnits() { return (BACnetEnum) getEncodableProperty(94); }
    public BACnetReal getIntegralConstant() { return (BACnetReal) getEncodableProperty(49); }
    public BACnetEnum getIntegralConstantUnits() { return (BACnetEnum) getEncodableProperty(50); }
    public BACnetReal getDerivativeConstant() { return (BACnetReal) getEncodableProperty(26); }
    public BACnetEnum getDerivativeConstantUnits() { return (BACnetEnum) getEncodableProperty(27); }
    public BACnetReal getBias() { return (BACnetReal) getEncodableProperty(14); }
    public BACnetReal getMaximumOutput() { return (BACnetReal) getEncodableProperty(61); }
    public BACnetReal getMinimumOutput() { return (BACnetReal) getEncodableProperty(68); }
    public BACnetUnsigned getPriorityForWriting() { return (BACnetUnsigned) getEncodableProperty(88); }
    public BACnetReal getCovIncrement() { return (BACnetReal) getEncodableProperty(22); }
    public BACnetReal getErrorLimit() { return (BACnetReal) getEncodableProperty(34); }
    public BACnetReal getDeadband() { return (BACnetReal) getEncodableProperty(25); }
    public BACnetSequence getEventAlgorithmInhibitRef() { return (BACnetSequence) getEncodableProperty(355); }
    public BACnetBoolean getEventAlgorithmInhibit() { return (BACnetBoolean) getEncodableProperty(354); }
    /**
     * Returns the choice holder, which may hold the null alternative as well as a real.
     */
    public BACnetChoice getLowDiffLimit() { return (BACnetChoice) getEncodableProperty(390); }

}
