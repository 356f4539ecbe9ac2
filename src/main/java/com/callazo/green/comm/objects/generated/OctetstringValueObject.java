/*
 * Models an Octetstring Value object as a property table keyed by BACnet property identifier. The
 * constructor passes the instance number and object type to AbstractObject, sets the inherited
 * name and description, then registers this type's properties through addAllProperties. Each
 * getter looks up one identifier with getEncodableProperty and casts the result to the type
 * registered for it, so a registration and its getter must change together. Present value, the
 * priority slots and relinquish default all hold BACnetOctStr.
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
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTime;

public class OctetstringValueObject extends AbstractObject {
	public OctetstringValueObject(int instance) {
		super(instance, BACnetObjectsSupported.OCTETSTRING_VALUE);

		// The instance number is appended with no separator, so instance 5 gives Octetstring
		// Value5 and instance -3 gives Octetstring Value-3.
		objectName.setValue("Octetstring Value" + instance);
		description.setValue("Octetstring Value Object");

		addAllProperties();
	}	

	public void addAllProperties() {
		// keys are BACnet property identifiers
		{
			addRequiredProperty(111, new BACnetStatusFlags(-1, false));
			addRequiredProperty(36, new BACnetEnum(-1, false));
			addRequiredProperty(103, new BACnetEnum());
			addRequiredProperty(81, new BACnetBoolean());
			addOptionalProperty(433, new BACnetChoice(new Encodable[] {/*  0 */ new BACnetNull(0, false), /*  1 */ new BACnetSequence(1, false, new Encodable[] { new BACnetObjId(), new BACnetObjId() }), /*  2 */ new BACnetSequence(2, false, new Encodable[] { new BACnetUnsigned(), new BACnetOctStr() }) }));
			// The factory lambda returns a new choice with the same three alternatives on each
			// call, so no element shares an instance with another element or with the 433 choice.
			addOptionalProperty(434, new BACnetArray<BACnetChoice>(-1, false, 16, () -> new BACnetChoice(-1, false, new Encodable[] {/*  0 */ new BACnetNull(0, false), /*  1 */ new BACnetSequence(1, false, new Encodable[] { new BACnetObjId(), new BACnetObjId() }), /*  2 */ new BACnetSequence(2, false, new Encodable[] { new BACnetUnsigned(), new BACnetOctStr() }) })));
			// Command time choice: a time, an unsigned or a date-time under tags 0 to 2, repeated
			// for each element of the array at 430.
			addOptionalProperty(432, new BACnetChoice(-1, false, new Encodable[] {/*  0 */ new BACnetTime(0, false), /*  1 */ new BACnetUnsigned(1, false), /*  2 */ new BACnetDateTime(2, false) }));
			addOptionalProperty(430, new BACnetArray<BACnetChoice>(-1, false, 16, () -> new BACnetChoice(-1, false, new Encodable[] {/*  0 */ new BACnetTime(0, false), /*  1 */ new BACnetUnsigned(1, false), /*  2 */ new BACnetDateTime(2, false) })));
			// Present value, the priority elements at 87 and relinquish default at 104 all use
			// BACnetOctStr, and their getters cast to that type.
			addRequiredProperty(85, new BACnetOctStr());
			// Declared with size 16 here, matching the arrays for 434 and 430.
			addOptionalProperty(87, new BACnetArray<BACnetOctStr>(-1, false, 16, () -> new BACnetOctStr()));
			addOptionalProperty(104, new BACnetOctStr());
			addOptionalProperty(431, new BACnetChoice(-1, false, new Encodable[] {/*  0 */ new BACnetNull(0, false), /*  1 */ new BACnetUnsigned(1, false) }));
			addRequiredProperty(357, new BACnetBoolean());
		}
	}

	/**
	 * Identifiers 75, 77, 28, 168, 485, 371 and 486 are not registered in addAllProperties; each
	 * cast throws ClassCastException if the stored encodable has another type.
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

	public BACnetOctStr getPresentValue() {
		return (BACnetOctStr)getEncodableProperty(85);
	}

	/**
	 * A raw BACnetArray whose factory creates BACnetOctStr, so callers cast each element
	 * themselves.
	 */
	public BACnetArray getPriorityArray() {
		return (BACnetArray)getEncodableProperty(87);
	}

	public BACnetOctStr getRelinquishDefault() {
		return (BACnetOctStr)getEncodableProperty(104);
	}

	public BACnetChoice getCurrentCommandPriority() {
		return (BACnetChoice)getEncodableProperty(431);
	}

	public BACnetBoolean getReliabilityEvaluationInhibit() {
		return (BACnetBoolean)getEncodableProperty(357);
	}
}
