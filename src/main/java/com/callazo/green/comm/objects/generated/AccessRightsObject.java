/*
 * Builds the access rights object type. The constructor passes the instance and ACCESS_RIGHTS to
 * AbstractObject, names the object, then registers its properties by numeric identifier so the
 * typed getters can fetch and cast them. Properties 288 and 302 share one rule layout, once as a
 * single sequence and once as array elements.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

public class AccessRightsObject extends AbstractObject {
	/**
	 * With instance 3 the name is "Access Rights3".
	 */
	public AccessRightsObject(int instance) {
		super(instance, BACnetObjectsSupported.ACCESS_RIGHTS);
		objectName.setValue("Access Rights"+instance);
		description.setValue("Access Rights Object");
		addAllProperties();
	}


	public void addAllProperties() {
		addRequiredProperty(323, new BACnetUnsigned());
		addRequiredProperty(111, new BACnetStatusFlags(-1, false));
		addOptionalProperty(103, new BACnetEnum());
		addRequiredProperty(133, new BACnetBoolean());
		// Rule sequence with members at positions 0 to 4. Its inner sequence at position 1 builds
		// an object identifier, an enum and an unsigned with true as the second argument, where
		// most other members pass false. getNegativeAccessRules returns this whole sequence.
		addRequiredProperty(288, new BACnetSequence(new Encodable[]{
			new BACnetEnum(0, false),
			new BACnetSequence(1, false, new Encodable[]{
				new BACnetObjId(0, true),
				new BACnetEnum(1, true),
				new BACnetUnsigned(2, true)
			}),
			new BACnetEnum(2, false),
			new BACnetSequence(3, false, new Encodable[]{
				new BACnetObjId(),
				new BACnetObjId()
			}),
			new BACnetBoolean(4, false)}
		));
		// Same rule layout as 288, rebuilt by the lambda for each array element, so editing one
		// structure does not update the other.
		addRequiredProperty(302, new BACnetArray<>(-1, false, 1, ()->(new BACnetSequence(new Encodable[]{
			new BACnetEnum(0, false),
			new BACnetSequence(1, false, new Encodable[]{
				new BACnetObjId(0, true),
				new BACnetEnum(1, true),
				new BACnetUnsigned(2, true)
			}),
			new BACnetEnum(2, false),
			new BACnetSequence(3, false, new Encodable[]{
				new BACnetObjId(),
				new BACnetObjId()
			}),
			new BACnetBoolean(4, false)}
		))));
		// Optional pair of object identifiers, returned as a BACnetSequence by getAccompaniment.
		addOptionalProperty(252, new BACnetSequence(new Encodable[]{
			new BACnetObjId(-1, false),
			new BACnetObjId(-1, false)
		}));
		addOptionalProperty(357, new BACnetBoolean());
	}

	/**
	 * addAllProperties does not register 75, 77, 28, 168, 485, 371 or 486, so these getters depend
	 * on the holders AbstractObject keeps under those identifiers being of the cast types.
	 */
	public BACnetObjId getObjectIdentifier() {return (BACnetObjId)getEncodableProperty(75);}

	public BACnetCharStr getObjectName() {return (BACnetCharStr)getEncodableProperty(77);}

	public BACnetCharStr getDescription() {return (BACnetCharStr)getEncodableProperty(28);}

	public BACnetCharStr getProfileName() {return (BACnetCharStr)getEncodableProperty(168);}

	public BACnetCharStr getProfileLocation() {return (BACnetCharStr)getEncodableProperty(485);}

	public BACnetArray getPropertyList() {return (BACnetArray)getEncodableProperty(371);}

	public BACnetArray getTags() {return (BACnetArray)getEncodableProperty(486);}

	public BACnetUnsigned getGlobalIdentifier() {return (BACnetUnsigned)getEncodableProperty(323);}

	public BACnetStatusFlags getStatusFlags() {return (BACnetStatusFlags)getEncodableProperty(111);}

	public BACnetEnum getReliability() {return (BACnetEnum)getEncodableProperty(103);}

	public BACnetBoolean getEnable() {return (BACnetBoolean)getEncodableProperty(133);}

	/**
	 * The cast must stay BACnetSequence while 288 is registered as a single sequence.
	 * getPositiveAccessRules reads 302 as a BACnetArray instead.
	 */
	public BACnetSequence getNegativeAccessRules() {return (BACnetSequence)getEncodableProperty(288);}

	public BACnetArray getPositiveAccessRules() {return (BACnetArray)getEncodableProperty(302);}

	public BACnetSequence getAccompaniment() {return (BACnetSequence)getEncodableProperty(252);}

	public BACnetBoolean getReliabilityEvaluationInhibit() {return (BACnetBoolean)getEncodableProperty(357);}
}
