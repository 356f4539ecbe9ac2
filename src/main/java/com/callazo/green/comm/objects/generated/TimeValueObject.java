/*
 * Models a time-valued object whose properties are kept as typed Encodable containers under
 * numeric ids. Construction hands the instance and object type to AbstractObject, sets the default
 * name and description, and then registers each property with its value shape. The getters read
 * properties back through getEncodableProperty and cast them to the registered types. A
 * registration and its getter therefore have to change together, or the cast fails when the getter
 * runs.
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
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTime;

public class TimeValueObject extends AbstractObject {
	/**
	 * The same instance number is used for the superclass identity and for the default name.
	 */
	public TimeValueObject(final int instance) {
        super(instance, BACnetObjectsSupported.TIME_VALUE);

        // This runs after super has set up the inherited name fields; instance 12 yields "Time
        // Value12".
        objectName.setValue("Time Value" + instance);
        description.setValue("Time Value Object");

        // Properties are added only after naming, and they all exist by the end of construction.
        addAllProperties();
    }

    /**
     * Pairs every property id with a blank container of its decoding type, split into required and
     * optional; a getter's cast relies on the type chosen here.
     */
    @Override
	public void addAllProperties() {
		addRequiredProperty(( 111), new BACnetStatusFlags(-1, false));
		addRequiredProperty(( 36), new BACnetEnum(-1, false));
		addRequiredProperty(( 103), new BACnetEnum());
		addRequiredProperty(( 81), new BACnetBoolean());
		// Context tag 0 selects a null, tag 1 two object ids, and tag 2 an unsigned plus an octet
		// string.
		addOptionalProperty(( 433), new BACnetChoice(new Encodable[]{new BACnetNull(0, false), new BACnetSequence(1, false, new Encodable[]{new BACnetObjId(), new BACnetObjId()}), new BACnetSequence(2, false, new Encodable[]{new BACnetUnsigned(), new BACnetOctStr()})}));
		// Each of the sixteen entries is a separate choice created by the lambda, with its own
		// alternatives.
		addOptionalProperty(( 434), new BACnetArray<BACnetChoice>(-1, false, 16, () -> new BACnetChoice(-1, false,  new Encodable[]{new BACnetNull(0, false), new BACnetSequence(1, false, new Encodable[]{new BACnetObjId(), new BACnetObjId()}), new BACnetSequence(2, false, new Encodable[]{new BACnetUnsigned(), new BACnetOctStr()})})));
		// The alternatives are a time under tag 0, an unsigned under 1 and a date-time under 2,
		// matching each entry of 430.
		addOptionalProperty(( 432), new BACnetChoice(-1, false, new Encodable[]{new BACnetTime(0, false), new BACnetUnsigned(1, false), new BACnetDateTime(2, false)}));
		addOptionalProperty(( 430), new BACnetArray<BACnetChoice>(-1, false, 16, () -> new BACnetChoice(-1, false,  new Encodable[]{new BACnetTime(0, false), new BACnetUnsigned(1, false), new BACnetDateTime(2, false)})));
		// The priority array entries at 87 and the relinquish default at 104 are BACnetTime, the
		// same type as the present value.
		addRequiredProperty(( 85), new BACnetTime());
		addOptionalProperty(( 87), new BACnetArray<BACnetTime>(-1, false, 16, BACnetTime::new));
		addOptionalProperty(( 104), new BACnetTime());
		addOptionalProperty(( 17), new BACnetUnsigned());
		// The two three-flag sets are 35 and 0.
		addOptionalProperty(( 35), new BACnetBoolSet(3));
		addOptionalProperty(( 0), new BACnetBoolSet(-1, false, 3));
		addOptionalProperty(( 72), new BACnetEnum());
		// As in 432 and 430, tag 0 is decoded here as a time.
		addOptionalProperty(( 130), new BACnetArray<BACnetChoice>(-1, false, 3, () -> new BACnetChoice(new Encodable[]{new BACnetTime(0, false), new BACnetUnsigned(1, false), new BACnetDateTime(2, false)})));
		// Properties 351 and 352 each hold three character strings, in step with the three entries
		// of 130.
		addOptionalProperty(( 351), new BACnetArray<BACnetCharStr>(-1, false, 3, () -> new BACnetCharStr()));
		addOptionalProperty(( 352), new BACnetArray<BACnetCharStr>(-1, false, 3, () -> new BACnetCharStr()));
		addOptionalProperty(( 353), new BACnetBoolean());
		addRequiredProperty(( 357), new BACnetBoolean());
		// The choice is a null at tag 0 or an unsigned at tag 1.
		addOptionalProperty(( 431), new BACnetChoice(-1, false, new Encodable[]{new BACnetNull(0, false), new BACnetUnsigned(1, false)}));
	}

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

	/**
	 * The cast agrees with the BACnetTime registered for 85.
	 */
	public BACnetTime getPresentValue() {
		return (BACnetTime) getEncodableProperty(85);
	}

	/**
	 * The raw BACnetArray leaves its entries uncast; each one is a BACnetTime.
	 */
	public BACnetArray getPriorityArray() {
		return (BACnetArray) getEncodableProperty(87);
	}

	public BACnetTime getRelinquishDefault() {
		return (BACnetTime) getEncodableProperty(104);
	}

	public BACnetUnsigned getNotificationClass() {
		return (BACnetUnsigned) getEncodableProperty(17);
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

	/**
	 * This returns the null-or-unsigned choice registered for 431.
	 */
	public BACnetChoice getCurrentCommandPriority() {
		return (BACnetChoice) getEncodableProperty(431);
	}

}
