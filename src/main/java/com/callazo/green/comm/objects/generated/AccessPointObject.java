/*
 * Builds the access point object type for the BACnet layer. The constructor passes the instance
 * number and ACCESS_POINT to AbstractObject, sets the name and description strings, then registers
 * each property of this type under a numeric identifier with a newly built value holder, marked
 * required or optional. The typed getters later look up the same identifiers through
 * getEncodableProperty and cast the result, so the identifier and holder type used in
 * addAllProperties decide what each getter can return. Nested arrays, lists, sequences and choices
 * describe structured values, and supplier lambdas produce array and list elements on demand.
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
import com.callazo.green.comm.objects.primitives.BACnetList;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetOctStr;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetTime;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

public class AccessPointObject extends AbstractObject {
	/**
	 * objectName and description are inherited, so they can be set only after super() returns.
	 * addAllProperties runs last. With instance 7 the name becomes "Access Point7", with no space
	 * before the number.
	 */
	public AccessPointObject(int instance) {
		super(instance, BACnetObjectsSupported.ACCESS_POINT);
		objectName.setValue("Access Point"+instance);
		description.setValue("Access Point Object");
		addAllProperties();
	}


	/**
	 * Required and optional entries differ only in which of the two add methods registers them.
	 * Every holder is created with new, so no two properties or objects share a holder instance.
	 */
	public void addAllProperties() {
		addRequiredProperty(111, new BACnetStatusFlags(-1, false));
		addRequiredProperty(36, new BACnetEnum());
		addOptionalProperty(103, new BACnetEnum());
		addRequiredProperty(81, new BACnetBoolean());
		addRequiredProperty(260, new BACnetEnum());
		addRequiredProperty(255, new BACnetUnsigned());
		addRequiredProperty(289, new BACnetUnsigned());
		// Optional array whose element is built by the lambda. Each element is a sequence of a
		// nested array, a boolean at position 1 and an unsigned at position 2. Each nested array
		// element pairs a two-identifier sequence with an unsigned. Because the lambdas create new
		// holders on every call, elements never share nested instances.
		addOptionalProperty(258, new BACnetArray<>(-1, false, 1, ()->(new BACnetSequence(new Encodable[]{
			new BACnetArray(0, true, 1, ()->(new BACnetSequence(new Encodable[]{
				new BACnetSequence(0, false, new Encodable[]{
					new BACnetObjId(),
					new BACnetObjId()
				}),
				new BACnetUnsigned(1, false)
			}))),
			new BACnetBoolean(1, false),
			new BACnetUnsigned(2, false)}
		))));
		// Array of character strings produced by the supplier, read back as a raw BACnetArray by
		// getAuthenticationPolicyNames.
		addOptionalProperty(259, new BACnetArray<>(-1, false, 1, ()->(new BACnetCharStr())));
		addRequiredProperty(261, new BACnetEnum());
		addOptionalProperty(326, new BACnetUnsigned());
		addOptionalProperty(282, new BACnetBoolean());
		addOptionalProperty(283, new BACnetUnsigned());
		addOptionalProperty(273, new BACnetUnsigned());
		// List of enumerations, each made fresh by the supplier. Unlike the BACnetArray calls,
		// BACnetList takes no count argument between the false and the lambda.
		addOptionalProperty(272, new BACnetList<>(-1, false, ()->(new BACnetEnum())));
		addOptionalProperty(285, new BACnetUnsigned());
		addOptionalProperty(274, new BACnetUnsigned());
		addOptionalProperty(307, new BACnetUnsigned());
		addOptionalProperty(298, new BACnetBoolean());
		addOptionalProperty(295, new BACnetBoolean());
		addOptionalProperty(291, new BACnetBoolean());
		addOptionalProperty(253, new BACnetUnsigned());
		addRequiredProperty(247, new BACnetEnum());
		addRequiredProperty(322, new BACnetUnsigned());
		// Only one of the three alternatives is encoded: a time at position 0, an unsigned at
		// position 1, or a date-time at position 2.
		addRequiredProperty(250, new BACnetChoice(new Encodable[]{
			new BACnetTime(0, false),
			new BACnetUnsigned(1, false),
			new BACnetDateTime(2, false)
		}));
		// Pair of object identifiers. The same two-identifier shape is rebuilt separately for the
		// elements of 246 and for 321 and 320, so editing one of them leaves the others unchanged.
		addRequiredProperty(249, new BACnetSequence(new Encodable[]{
			new BACnetObjId(-1, false),
			new BACnetObjId(-1, false)
		}));
		// Optional sequence holding an enum, an unsigned and an octet string at positions 0, 1 and
		// 2, returned whole by getAccessEventAuthenticationFactor.
		addOptionalProperty(248, new BACnetSequence(new Encodable[]{
			new BACnetEnum(0, false),
			new BACnetUnsigned(1, false),
			new BACnetOctStr(2, false)
		}));
		// Unlike 249, this wraps the two-identifier sequence as array elements, so getAccessDoors
		// must cast to BACnetArray rather than BACnetSequence.
		addRequiredProperty(246, new BACnetArray<>(-1, false, 1, ()->(new BACnetSequence(new Encodable[]{
			new BACnetObjId(-1, false),
			new BACnetObjId(-1, false)}
		))));
		addRequiredProperty(88, new BACnetUnsigned());
		addOptionalProperty(287, new BACnetBoolean());
		addRequiredProperty(321, new BACnetSequence(new Encodable[]{
			new BACnetObjId(-1, false),
			new BACnetObjId(-1, false)
		}));
		addRequiredProperty(320, new BACnetSequence(new Encodable[]{
			new BACnetObjId(-1, false),
			new BACnetObjId(-1, false)
		}));
		addOptionalProperty(17, new BACnetUnsigned());
		addOptionalProperty(309, new BACnetUnsigned());
		addOptionalProperty(245, new BACnetList<>(-1, false, ()->(new BACnetEnum())));
		addOptionalProperty(251, new BACnetList<>(-1, false, ()->(new BACnetEnum())));
		// 35 and 0 both hold boolean sets with 3 as the last argument but use different
		// constructors. Only 0 passes -1 and false first.
		addOptionalProperty(35, new BACnetBoolSet(3));
		addOptionalProperty(0, new BACnetBoolSet(-1, false, 3));
		addOptionalProperty(72, new BACnetEnum());
		// Elements reuse the three-way choice layout of property 250. This array passes 3 where
		// the arrays at 258 and 259 pass 1, and 351 and 352 below also pass 3.
		addRequiredProperty(130, new BACnetArray<>(-1, false, 3, ()->(new BACnetChoice(new Encodable[]{
			new BACnetTime(0, false),
			new BACnetUnsigned(1, false),
			new BACnetDateTime(2, false)
		}))));
		addRequiredProperty(351, new BACnetArray<>(-1, false, 3, ()->(new BACnetCharStr())));
		addRequiredProperty(352, new BACnetArray<>(-1, false, 3, ()->(new BACnetCharStr())));
		// Sequence of an object identifier, an enum and an unsigned at positions 0 to 2, returned
		// whole by getEventAlgorithmInhibitRef.
		addOptionalProperty(355, new BACnetSequence(new Encodable[]{
			new BACnetObjId(0, false),
			new BACnetEnum(1, false),
			new BACnetUnsigned(2, false)
		}));
		addOptionalProperty(354, new BACnetBoolean());
		addOptionalProperty(353, new BACnetBoolean());
		addOptionalProperty(357, new BACnetBoolean());
	}

	/**
	 * addAllProperties does not register 75, so this cast relies on the holder AbstractObject
	 * keeps under that identifier. A holder of another type there would throw ClassCastException
	 * here.
	 */
	public BACnetObjId getObjectIdentifier() {return (BACnetObjId)getEncodableProperty(75);}

	public BACnetCharStr getObjectName() {return (BACnetCharStr)getEncodableProperty(77);}

	public BACnetCharStr getDescription() {return (BACnetCharStr)getEncodableProperty(28);}

	public BACnetCharStr getProfileName() {return (BACnetCharStr)getEncodableProperty(168);}

	public BACnetCharStr getProfileLocation() {return (BACnetCharStr)getEncodableProperty(485);}

	public BACnetArray getPropertyList() {return (BACnetArray)getEncodableProperty(371);}

	public BACnetArray getTags() {return (BACnetArray)getEncodableProperty(486);}

	/**
	 * Each getter from here on reads an identifier added in addAllProperties, and its cast must
	 * match the type given there. For example, 111 is registered as BACnetStatusFlags, and
	 * changing that registration without changing this cast fails only when the getter is called.
	 */
	public BACnetStatusFlags getStatusFlags() {return (BACnetStatusFlags)getEncodableProperty(111);}

	public BACnetEnum getEventState() {return (BACnetEnum)getEncodableProperty(36);}

	public BACnetEnum getReliability() {return (BACnetEnum)getEncodableProperty(103);}

	public BACnetBoolean getOutOfService() {return (BACnetBoolean)getEncodableProperty(81);}

	public BACnetEnum getAuthenticationStatus() {return (BACnetEnum)getEncodableProperty(260);}

	public BACnetUnsigned getActiveAuthenticationPolicy() {return (BACnetUnsigned)getEncodableProperty(255);}

	public BACnetUnsigned getNumberOfAuthenticationPolicies() {return (BACnetUnsigned)getEncodableProperty(289);}

	public BACnetArray getAuthenticationPolicyList() {return (BACnetArray)getEncodableProperty(258);}

	public BACnetArray getAuthenticationPolicyNames() {return (BACnetArray)getEncodableProperty(259);}

	public BACnetEnum getAuthorizationMode() {return (BACnetEnum)getEncodableProperty(261);}

	public BACnetUnsigned getVerificationTime() {return (BACnetUnsigned)getEncodableProperty(326);}

	public BACnetBoolean getLockout() {return (BACnetBoolean)getEncodableProperty(282);}

	public BACnetUnsigned getLockoutRelinquishTime() {return (BACnetUnsigned)getEncodableProperty(283);}

	public BACnetUnsigned getFailedAttempts() {return (BACnetUnsigned)getEncodableProperty(273);}

	public BACnetList getFailedAttemptEvents() {return (BACnetList)getEncodableProperty(272);}

	public BACnetUnsigned getMaxFailedAttempts() {return (BACnetUnsigned)getEncodableProperty(285);}

	public BACnetUnsigned getFailedAttemptsTime() {return (BACnetUnsigned)getEncodableProperty(274);}

	public BACnetUnsigned getThreatLevel() {return (BACnetUnsigned)getEncodableProperty(307);}

	public BACnetBoolean getOccupancyUpperLimitEnforced() {return (BACnetBoolean)getEncodableProperty(298);}

	public BACnetBoolean getOccupancyLowerLimitEnforced() {return (BACnetBoolean)getEncodableProperty(295);}

	public BACnetBoolean getOccupancyCountAdjust() {return (BACnetBoolean)getEncodableProperty(291);}

	public BACnetUnsigned getAccompanimentTime() {return (BACnetUnsigned)getEncodableProperty(253);}

	public BACnetEnum getAccessEvent() {return (BACnetEnum)getEncodableProperty(247);}

	public BACnetUnsigned getAccessEventTag() {return (BACnetUnsigned)getEncodableProperty(322);}

	/**
	 * Returns the choice holder itself, not the selected alternative, so the caller still has to
	 * tell which of the three encodings is present.
	 */
	public BACnetChoice getAccessEventTime() {return (BACnetChoice)getEncodableProperty(250);}

	public BACnetSequence getAccessEventCredential() {return (BACnetSequence)getEncodableProperty(249);}

	public BACnetSequence getAccessEventAuthenticationFactor() {return (BACnetSequence)getEncodableProperty(248);}

	public BACnetArray getAccessDoors() {return (BACnetArray)getEncodableProperty(246);}

	public BACnetUnsigned getPriorityForWriting() {return (BACnetUnsigned)getEncodableProperty(88);}

	public BACnetBoolean getMusterPoint() {return (BACnetBoolean)getEncodableProperty(287);}

	public BACnetSequence getZoneTo() {return (BACnetSequence)getEncodableProperty(321);}

	public BACnetSequence getZoneFrom() {return (BACnetSequence)getEncodableProperty(320);}

	public BACnetUnsigned getNotificationClass() {return (BACnetUnsigned)getEncodableProperty(17);}

	public BACnetUnsigned getTransactionNotificationClass() {return (BACnetUnsigned)getEncodableProperty(309);}

	public BACnetList getAccessAlarmEvents() {return (BACnetList)getEncodableProperty(245);}

	public BACnetList getAccessTransactionEvents() {return (BACnetList)getEncodableProperty(251);}

	public BACnetBoolSet getEventEnable() {return (BACnetBoolSet)getEncodableProperty(35);}

	/**
	 * Identifier 0 is an ordinary key here, looked up like every other.
	 */
	public BACnetBoolSet getAckedTransitions() {return (BACnetBoolSet)getEncodableProperty(0);}

	public BACnetEnum getNotifyType() {return (BACnetEnum)getEncodableProperty(72);}

	public BACnetArray getEventTimeStamps() {return (BACnetArray)getEncodableProperty(130);}

	public BACnetArray getEventMessageTexts() {return (BACnetArray)getEncodableProperty(351);}

	public BACnetArray getEventMessageTextsConfig() {return (BACnetArray)getEncodableProperty(352);}

	public BACnetSequence getEventAlgorithmInhibitRef() {return (BACnetSequence)getEncodableProperty(355);}

	public BACnetBoolean getEventAlgorithmInhibit() {return (BACnetBoolean)getEncodableProperty(354);}

	public BACnetBoolean getEventDetectionEnable() {return (BACnetBoolean)getEncodableProperty(353);}

	/**
	 * 357 is registered as an optional BACnetBoolean in all three object types in this package, so
	 * every one of their getters for it casts the same way.
	 */
	public BACnetBoolean getReliabilityEvaluationInhibit() {return (BACnetBoolean)getEncodableProperty(357);}
}
