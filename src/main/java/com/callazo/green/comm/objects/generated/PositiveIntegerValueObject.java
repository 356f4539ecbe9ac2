/*
 * Models a Positive Integer Value object as a property table keyed by BACnet property identifier,
 * filled by addAllProperties after the superclass constructor and the name and description writes.
 * Besides status and command properties it registers event-reporting properties, whose three-flag
 * bit sets and three-element arrays line up with each other, plus limit, deadband and range
 * properties. Each getter fetches one identifier via getEncodableProperty and casts to the
 * registered type, so registration and getter types must stay in step. Present value, priority
 * slots, relinquish default, limits and deadband are BACnetUnsigned, while min and max present
 * value, resolution and fault limits are BACnetReal.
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
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTime;

public class PositiveIntegerValueObject extends AbstractObject {
	public PositiveIntegerValueObject(int instance) {
		super(instance, BACnetObjectsSupported.POSITIVE_INTEGER_VALUE);

		// No separator is added, so instance 12 gives Positive Integer Value12.
		objectName.setValue("Positive Integer Value" + instance);
		description.setValue("Positive Integer Value Object");

		addAllProperties();
	}	

	public void addAllProperties() {
		// keys are BACnet property identifiers
		{
			addRequiredProperty(111, new BACnetStatusFlags(-1, false));
			addRequiredProperty(36, new BACnetEnum(-1, false));
			addRequiredProperty(103, new BACnetEnum());
			addRequiredProperty(81, new BACnetBoolean());
			addRequiredProperty(113, new BACnetUnsigned());
			addOptionalProperty(356, new BACnetUnsigned());
			addRequiredProperty(17, new BACnetUnsigned());
			// Event enable and acked transitions at 0 each hold three flags, one per BACnet event
			// transition, matching the three-element arrays at 130, 351 and 352; only acked
			// transitions is built with the (-1, false) arguments.
			addRequiredProperty(35, new BACnetBoolSet(3));
			addRequiredProperty(0, new BACnetBoolSet(-1, false, 3));
			addRequiredProperty(72, new BACnetEnum());
			// Three time-stamp slots, one per transition. Each slot is a choice of time (tag
			// 0), unsigned (tag 1) or date-time (tag 2).
			addRequiredProperty(130, new BACnetArray<BACnetChoice>(-1, false, 3, () -> new BACnetChoice(new Encodable[] {/*  0 */ new BACnetTime(0, false), /*  1 */ new BACnetUnsigned(1, false), /*  2 */ new BACnetDateTime(2, false) })));
			// Message texts and their configuration each get three BACnetCharStr elements from a
			// factory that returns a new instance on every call, one element per transition like
			// the timestamps at 130.
			addRequiredProperty(351, new BACnetArray<BACnetCharStr>(-1, false, 3, () -> new BACnetCharStr()));
			addRequiredProperty(352, new BACnetArray<BACnetCharStr>(-1, false, 3, () -> new BACnetCharStr()));
			addRequiredProperty(353, new BACnetBoolean());
			addRequiredProperty(357, new BACnetBoolean());
			// Same value-source and command-time definitions as the octetstring object: tag 0
			// null, tag 1 two object identifiers, tag 2 an unsigned plus an octet string.
			addOptionalProperty(433, new BACnetChoice(new Encodable[] {/*  0 */ new BACnetNull(0, false), /*  1 */ new BACnetSequence(1, false, new Encodable[] { new BACnetObjId(), new BACnetObjId() }), /*  2 */ new BACnetSequence(2, false, new Encodable[] { new BACnetUnsigned(), new BACnetOctStr() }) }));
			addOptionalProperty(434, new BACnetArray<BACnetChoice>(-1, false, 16, () -> new BACnetChoice(-1, false, new Encodable[] {/*  0 */ new BACnetNull(0, false), /*  1 */ new BACnetSequence(1, false, new Encodable[] { new BACnetObjId(), new BACnetObjId() }), /*  2 */ new BACnetSequence(2, false, new Encodable[] { new BACnetUnsigned(), new BACnetOctStr() }) })));
			addOptionalProperty(432, new BACnetChoice(-1, false, new Encodable[] {/*  0 */ new BACnetTime(0, false), /*  1 */ new BACnetUnsigned(1, false), /*  2 */ new BACnetDateTime(2, false) }));
			addOptionalProperty(430, new BACnetArray<BACnetChoice>(-1, false, 16, () -> new BACnetChoice(-1, false, new Encodable[] {/*  0 */ new BACnetTime(0, false), /*  1 */ new BACnetUnsigned(1, false), /*  2 */ new BACnetDateTime(2, false) })));
			// Present value is BACnetUnsigned, and the priority elements at 87 and relinquish
			// default at 104 use the same type.
			addRequiredProperty(85, new BACnetUnsigned());
			addRequiredProperty(3804, new BACnetBoolean());
			addRequiredProperty(3805, new BACnetUnsigned());
			// Required here, while the octetstring object leaves its priority array optional. This
			// array is declared with size 16, one slot per priority.
			addRequiredProperty(87, new BACnetArray<BACnetUnsigned>(-1, false, 16, () -> new BACnetUnsigned()));
			addOptionalProperty(104, new BACnetUnsigned());
			// Increment, high and low limits and deadband share the present value's BACnetUnsigned
			// type; units is an enumeration.
			addRequiredProperty(22, new BACnetUnsigned());
			addRequiredProperty(117, new BACnetEnum());
			addRequiredProperty(45, new BACnetUnsigned());
			addRequiredProperty(59, new BACnetUnsigned());
			addRequiredProperty(25, new BACnetUnsigned());
			// Limit enable holds two flags, the low-limit and high-limit enables, unlike the
			// three-flag sets at 35 and 0.
			addRequiredProperty(52, new BACnetBoolSet(2));
			// Inhibit reference is a tagged sequence: object identifier (tag 0), enumerated
			// property (tag 1), unsigned array index (tag 2).
			addOptionalProperty(355, new BACnetSequence(new Encodable[] { new BACnetObjId(0, false), new BACnetEnum(1, false), new BACnetUnsigned(2, false) }));
			addOptionalProperty(354, new BACnetBoolean());
			// Min and max present value, resolution and both fault limits are BACnetReal although
			// present value is unsigned, so their getters return a different primitive type from
			// getPresentValue.
			addRequiredProperty(69, new BACnetReal());
			addRequiredProperty(65, new BACnetReal());
			addRequiredProperty(106, new BACnetReal(-1, false));
			addOptionalProperty(388, new BACnetReal());
			addOptionalProperty(389, new BACnetReal());
			addOptionalProperty(431, new BACnetChoice(-1, false, new Encodable[] {/*  0 */ new BACnetNull(0, false), /*  1 */ new BACnetUnsigned(1, false) }));
		}
	}

	/**
	 * Identifiers 75, 77, 28, 168, 485, 371 and 486 are not registered in addAllProperties; every
	 * getter casts, so a stored encodable of another type throws ClassCastException.
	 */
	public BACnetObjId getObjectIdentifier() {
		return (BACnetObjId)getEncodableProperty(75);
	}

	public BACnetCharStr getObjectName() {
		return (BACnetCharStr)getEncodableProperty(77);
	}

	public BACnetCharStr getDescription() {
		return (BACnetCharStr)getEncodableProperty(28);
	}

	public BACnetCharStr getProfileName() {
		return (BACnetCharStr)getEncodableProperty(168);
	}

	public BACnetCharStr getProfileLocation() {
		return (BACnetCharStr)getEncodableProperty(485);
	}

	public BACnetArray getPropertyList() {
		return (BACnetArray)getEncodableProperty(371);
	}

	public BACnetArray getTags() {
		return (BACnetArray)getEncodableProperty(486);
	}

	public BACnetStatusFlags getStatusFlags() {
		return (BACnetStatusFlags)getEncodableProperty(111);
	}

	public BACnetEnum getEventState() {
		return (BACnetEnum)getEncodableProperty(36);
	}

	public BACnetEnum getReliability() {
		return (BACnetEnum)getEncodableProperty(103);
	}

	public BACnetBoolean getOutOfService() {
		return (BACnetBoolean)getEncodableProperty(81);
	}

	public BACnetUnsigned getTimeDelay() {
		return (BACnetUnsigned)getEncodableProperty(113);
	}

	public BACnetUnsigned getTimeDelayNormal() {
		return (BACnetUnsigned)getEncodableProperty(356);
	}

	public BACnetUnsigned getNotificationClass() {
		return (BACnetUnsigned)getEncodableProperty(17);
	}

	public BACnetBoolSet getEventEnable() {
		return (BACnetBoolSet)getEncodableProperty(35);
	}

	public BACnetBoolSet getAckedTransitions() {
		return (BACnetBoolSet)getEncodableProperty(0);
	}

	public BACnetEnum getNotifyType() {
		return (BACnetEnum)getEncodableProperty(72);
	}

	/**
	 * Raw arrays: elements at 130 are BACnetChoice and those at 351 and 352 are BACnetCharStr, so
	 * callers cast each element themselves.
	 */
	public BACnetArray getEventTimeStamps() {
		return (BACnetArray)getEncodableProperty(130);
	}

	public BACnetArray getEventMessageTexts() {
		return (BACnetArray)getEncodableProperty(351);
	}

	public BACnetArray getEventMessageTextsConfig() {
		return (BACnetArray)getEncodableProperty(352);
	}

	public BACnetBoolean getEventDetectionEnable() {
		return (BACnetBoolean)getEncodableProperty(353);
	}

	public BACnetBoolean getReliabilityEvaluationInhibit() {
		return (BACnetBoolean)getEncodableProperty(357);
	}

	public BACnetChoice getValueSource() {
		return (BACnetChoice)getEncodableProperty(433);
	}

	public BACnetArray getValueSourceArray() {
		return (BACnetArray)getEncodableProperty(434);
	}

	public BACnetChoice getLastCommandTime() {
		return (BACnetChoice)getEncodableProperty(432);
	}

	public BACnetArray getCommandTimeArray() {
		return (BACnetArray)getEncodableProperty(430);
	}

	public BACnetUnsigned getPresentValue() {
		return (BACnetUnsigned)getEncodableProperty(85);
	}

	public BACnetBoolean getLocked() {
		return (BACnetBoolean)getEncodableProperty(3804);
	}

	public BACnetUnsigned getLockedValue() {
		return (BACnetUnsigned)getEncodableProperty(3805);
	}

	/**
	 * Elements come from a factory that creates BACnetUnsigned, so callers cast each slot to that
	 * type.
	 */
	public BACnetArray getPriorityArray() {
		return (BACnetArray)getEncodableProperty(87);
	}

	public BACnetUnsigned getRelinquishDefault() {
		return (BACnetUnsigned)getEncodableProperty(104);
	}

	public BACnetUnsigned getCovIncrement() {
		return (BACnetUnsigned)getEncodableProperty(22);
	}

	public BACnetEnum getUnits() {
		return (BACnetEnum)getEncodableProperty(117);
	}

	public BACnetUnsigned getHighLimit() {
		return (BACnetUnsigned)getEncodableProperty(45);
	}

	public BACnetUnsigned getLowLimit() {
		return (BACnetUnsigned)getEncodableProperty(59);
	}

	public BACnetUnsigned getDeadband() {
		return (BACnetUnsigned)getEncodableProperty(25);
	}

	public BACnetBoolSet getLimitEnable() {
		return (BACnetBoolSet)getEncodableProperty(52);
	}

	/**
	 * Returns the whole three-part sequence registered at 355 rather than any one of its parts.
	 */
	public BACnetSequence getEventAlgorithmInhibitRef() {
		return (BACnetSequence)getEncodableProperty(355);
	}

	public BACnetBoolean getEventAlgorithmInhibit() {
		return (BACnetBoolean)getEncodableProperty(354);
	}

	public BACnetReal getMinPresValue() {
		return (BACnetReal)getEncodableProperty(69);
	}

	public BACnetReal getMaxPresValue() {
		return (BACnetReal)getEncodableProperty(65);
	}

	public BACnetReal getResolution() {
		return (BACnetReal)getEncodableProperty(106);
	}

	public BACnetReal getFaultHighLimit() {
		return (BACnetReal)getEncodableProperty(388);
	}

	/**
	 * The fault limits at 388 and 389 are optional reals, unlike the required unsigned low and
	 * high limits at 59 and 45.
	 */
	public BACnetReal getFaultLowLimit() {
		return (BACnetReal)getEncodableProperty(389);
	}

	public BACnetChoice getCurrentCommandPriority() {
		return (BACnetChoice)getEncodableProperty(431);
	}
}
