/*
 * Models a lighting output object in the same pattern. The constructor passes the instance number
 * and the LIGHTING_OUTPUT type to AbstractObject, sets the inherited name and description, then
 * calls addAllProperties. That method registers each numeric property identifier with an empty
 * holder: mostly reals, enums, booleans and unsigned values, plus several nested choices and
 * sequences. Getters look the holders up by identifier through getEncodableProperty and cast them,
 * so a type change at registration needs the matching cast changed too. The first seven getters
 * read identifiers that are not registered here.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetArray;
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
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTime;

public class LightingOutputObject extends AbstractObject {
    public LightingOutputObject(int instance) {
        super(instance, BACnetObjectsSupported.LIGHTING_OUTPUT);
        // For instance 3 the name becomes "Lighting Output3", because no separator is added before
        // the number.
        objectName.setValue("Lighting Output" + instance);
        description.setValue("Lighting Output Object");

        addAllProperties();
    }

    public void addAllProperties(){
        // Required and Optional properties
        addRequiredProperty(87, new BACnetArray<>(16, () -> new BACnetReal(-1, false)));
        addRequiredProperty(104, new BACnetReal());
        // A single choice of three alternatives: a null, a pair of object identifiers, or an
        // unsigned followed by an octet string, given 0, 1 and 2 as first arguments. It uses the
        // shorter BACnetChoice constructor, unlike the element choice at 434.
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
        // Each element repeats the structure of 433 inside the lambda, so every element gets its
        // own holders. The two structures are written out separately, so a change to one has to be
        // copied to the other by hand.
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
        // The same time, unsigned or date-time choice as the per-element choice at 430. The two
        // definitions are written out separately.
        addOptionalProperty(432, new BACnetChoice(-1, false, new Encodable[]{
                new BACnetTime(0, false),
                new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false)
        }));
        addOptionalProperty(430, new BACnetArray<>(-1, false, 16, () -> new BACnetChoice(-1, false, new Encodable[]{
                new BACnetTime(0, false),
                new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false)
        })));
        addRequiredProperty(85, new BACnetReal());
        addRequiredProperty(164, new BACnetReal());
        // The six-field sequence read by getLightingCommand: an enum, three reals, then two
        // unsigned values, given 0 through 5 as first arguments in that order.
        addRequiredProperty(380, new BACnetSequence(new Encodable[]{
                new BACnetEnum(0, false),
                new BACnetReal(1, false),
                new BACnetReal(2, false),
                new BACnetReal(3, false),
                new BACnetUnsigned(4, false),
                new BACnetUnsigned(5, false)
        }));
        addRequiredProperty(378, new BACnetEnum());
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addOptionalProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        addRequiredProperty(373, new BACnetBoolean());
        addRequiredProperty(377, new BACnetUnsigned());
        addRequiredProperty(386, new BACnetBoolean());
        addRequiredProperty(374, new BACnetUnsigned());
        addRequiredProperty(375, new BACnetReal());
        addRequiredProperty(376, new BACnetReal());
        addOptionalProperty(385, new BACnetEnum());
        addOptionalProperty(40, new BACnetReal());
        addOptionalProperty(384, new BACnetReal());
        addOptionalProperty(379, new BACnetReal());
        addOptionalProperty(383, new BACnetReal());
        addOptionalProperty(382, new BACnetReal());
        addRequiredProperty(381, new BACnetUnsigned());
        addOptionalProperty(22, new BACnetReal());
        addOptionalProperty(357, new BACnetBoolean());
        // A choice between a null and an unsigned, read by getCurrentCommandPriority. It is the
        // only choice registered as required here.
        addRequiredProperty(431, new BACnetChoice(-1, false, new Encodable[]{
                new BACnetNull(0, false),
                new BACnetUnsigned(1, false)
        }));
    }

    /**
     * Identifiers 75, 77, 28, 168, 485, 371 and 486 are not registered in addAllProperties, so
     * these first getters depend on what the superclass provides.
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
     * Returned as a raw BACnetArray, whose elements are the BACnetReal instances produced by the
     * supplier at registration.
     */
    public BACnetArray getPriorityArray() {
       return (BACnetArray) getEncodableProperty(87);
    }

    public BACnetReal getRelinquishDefault() {
       return (BACnetReal) getEncodableProperty(104);
    }

    /**
     * Returns the choice holder itself. Which of its three alternatives applies is not decided in
     * this class.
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

    public BACnetReal getPresentValue() {
       return (BACnetReal) getEncodableProperty(85);
    }

    public BACnetReal getTrackingValue() {
       return (BACnetReal) getEncodableProperty(164);
    }

    public BACnetSequence getLightingCommand() {
       return (BACnetSequence) getEncodableProperty(380);
    }

    public BACnetEnum getInProgress() {
       return (BACnetEnum) getEncodableProperty(378);
    }

    public BACnetStatusFlags getStatusFlags() {
       return (BACnetStatusFlags) getEncodableProperty(111);
    }

    public BACnetEnum getReliability() {
       return (BACnetEnum) getEncodableProperty(103);
    }

    public BACnetBoolean getOutOfService() {
       return (BACnetBoolean) getEncodableProperty(81);
    }

    public BACnetBoolean getBlinkWarnEnable() {
       return (BACnetBoolean) getEncodableProperty(373);
    }

    public BACnetUnsigned getEgressTime() {
       return (BACnetUnsigned) getEncodableProperty(377);
    }

    public BACnetBoolean getEgressActive() {
       return (BACnetBoolean) getEncodableProperty(386);
    }

    public BACnetUnsigned getDefaultFadeTime() {
       return (BACnetUnsigned) getEncodableProperty(374);
    }

    public BACnetReal getDefaultRampRate() {
       return (BACnetReal) getEncodableProperty(375);
    }

    public BACnetReal getDefaultStepIncrement() {
       return (BACnetReal) getEncodableProperty(376);
    }

    public BACnetEnum getTransition() {
       return (BACnetEnum) getEncodableProperty(385);
    }

    public BACnetReal getFeedbackValue() {
       return (BACnetReal) getEncodableProperty(40);
    }

    public BACnetReal getPower() {
       return (BACnetReal) getEncodableProperty(384);
    }

    public BACnetReal getInstantaneousPower() {
       return (BACnetReal) getEncodableProperty(379);
    }

    public BACnetReal getMinActualValue() {
       return (BACnetReal) getEncodableProperty(383);
    }

    public BACnetReal getMaxActualValue() {
       return (BACnetReal) getEncodableProperty(382);
    }

    public BACnetUnsigned getLightingCommandDefaultPriority() {
       return (BACnetUnsigned) getEncodableProperty(381);
    }

    public BACnetReal getCovIncrement() {
       return (BACnetReal) getEncodableProperty(22);
    }

    public BACnetBoolean getReliabilityEvaluationInhibit() {
       return (BACnetBoolean) getEncodableProperty(357);
    }

    /**
     * Relies on 431 being registered as a BACnetChoice; registering any other type there would
     * make this cast throw ClassCastException.
     */
    public BACnetChoice getCurrentCommandPriority() {
       return (BACnetChoice) getEncodableProperty(431);
    }

}
