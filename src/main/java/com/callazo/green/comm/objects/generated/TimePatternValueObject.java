/*
 * Models a time-valued object whose properties are typed Encodable containers stored under numeric
 * property ids. The constructor passes the instance number and a fixed object type to
 * AbstractObject, sets the name and description, then registers the required and optional
 * properties with their value shapes. Each getter fetches a property by id through
 * getEncodableProperty and casts it to the type registered for that id. Registration and getter
 * casts must stay in step, because a mismatch only shows up as a ClassCastException when the
 * getter is called.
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

public class TimePatternValueObject extends AbstractObject {
	/**
	 * The instance number goes to the superclass with the object type and also ends the default
	 * name.
	 */
	public TimePatternValueObject(final int instance) {
        super(instance, BACnetObjectsSupported.TIME_PATTERN_VALUE);

        // objectName and description are inherited, so they are set only after super returns;
        // instance 7 is named "Time Pattern Value7", with no space before the number.
        objectName.setValue("Time Pattern Value" + instance);
        description.setValue("Time Pattern Value Object");

        // Registration runs last, so every property below exists once the constructor returns.
        addAllProperties();
    }

    /**
     * Registers each id with an empty container of the type that decodes it, as required or
     * optional; changing a container type here means changing the cast in the matching getter too.
     */
    @Override
	public void addAllProperties() {
		addRequiredProperty(( 111), new BACnetStatusFlags(-1, false));
		addRequiredProperty(( 36), new BACnetEnum(-1, false));
		addRequiredProperty(( 103), new BACnetEnum());
		addRequiredProperty(( 81), new BACnetBoolean());
		// The leading context tag picks the alternative: 0 is a null, 1 is a pair of object ids,
		// and 2 is an unsigned followed by an octet string.
		addOptionalProperty(( 433), new BACnetChoice(new Encodable[]{new BACnetNull(0, false), new BACnetSequence(1, false, new Encodable[]{new BACnetObjId(), new BACnetObjId()}), new BACnetSequence(2, false, new Encodable[]{new BACnetUnsigned(), new BACnetOctStr()})}));
		// The array has sixteen entries; each call of the lambda builds a new choice with its own
		// alternatives, so entries share no instances.
		addOptionalProperty(( 434), new BACnetArray<BACnetChoice>(-1, false, 16, () -> new BACnetChoice(-1, false,  new Encodable[]{new BACnetNull(0, false), new BACnetSequence(1, false, new Encodable[]{new BACnetObjId(), new BACnetObjId()}), new BACnetSequence(2, false, new Encodable[]{new BACnetUnsigned(), new BACnetOctStr()})})));
		// Tag 0 is a time, 1 an unsigned and 2 a date-time; each entry of 430 below offers the
		// same three alternatives.
		addOptionalProperty(( 432), new BACnetChoice(-1, false, new Encodable[]{new BACnetTime(0, false), new BACnetUnsigned(1, false), new BACnetDateTime(2, false)}));
		addOptionalProperty(( 430), new BACnetArray<BACnetChoice>(-1, false, 16, () -> new BACnetChoice(-1, false,  new Encodable[]{new BACnetTime(0, false), new BACnetUnsigned(1, false), new BACnetDateTime(2, false)})));
		// Present value, relinquish default (104) and each of the 16 priority array entries (87)
		// are all BACnetTime, so they hold one value type.
		addRequiredProperty(( 85), new BACnetTime());
		addOptionalProperty(( 87), new BACnetArray<BACnetTime>(-1, false, 16, BACnetTime::new));
		addOptionalProperty(( 104), new BACnetTime());
		addOptionalProperty(( 17), new BACnetUnsigned());
		// Properties 35 and 0 are both three-flag sets.
		addOptionalProperty(( 35), new BACnetBoolSet(3));
		addOptionalProperty(( 0), new BACnetBoolSet(-1, false, 3));
		addOptionalProperty(( 72), new BACnetEnum());
		// The array has three entries, each built from the same time/unsigned/date-time
		// alternatives as 432.
		addOptionalProperty(( 130), new BACnetArray<BACnetChoice>(-1, false, 3, () -> new BACnetChoice(new Encodable[]{new BACnetTime(0, false), new BACnetUnsigned(1, false), new BACnetDateTime(2, false)})));
		// Both text arrays, 351 and 352, have three character-string entries, the same count as
		// 130.
		addOptionalProperty(( 351), new BACnetArray<BACnetCharStr>(-1, false, 3, () -> new BACnetCharStr()));
		addOptionalProperty(( 352), new BACnetArray<BACnetCharStr>(-1, false, 3, () -> new BACnetCharStr()));
		addOptionalProperty(( 353), new BACnetBoolean());
		addRequiredProperty(( 357), new BACnetBoolean());
		// This choice holds either a null under tag 0 or an unsigned under tag 1.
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
	 * The cast matches the BACnetTime registered for 85.
	 */
	public BACnetTime getPresentValue() {
		return (BACnetTime) getEncodableProperty(85);
	}

	/**
	 * The array comes back as a raw type, so callers must cast its entries themselves; here each
	 * entry is a BACnetTime.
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

	public BACnetChoice getCurrentCommandPriority() {
		// The result is the null-or-unsigned choice registered under 431.
		return (BACnetChoice) getEncodableProperty(431);
	}

}
