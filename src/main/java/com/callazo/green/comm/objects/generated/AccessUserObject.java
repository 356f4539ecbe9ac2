/*
 * Builds the access user object type. The constructor passes the instance and ACCESS_USER to
 * AbstractObject, sets the name and description, and registers properties by identifier for the
 * typed getters to look up and cast. The three required lists 286, 159 and 265 each hold pairs of
 * object identifiers, created fresh by their supplier lambdas.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetList;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;

public class AccessUserObject extends AbstractObject {
	/**
	 * For instance 12 the name is "Access User12".
	 */
	public AccessUserObject(int instance) {
		super(instance, BACnetObjectsSupported.ACCESS_USER);
		objectName.setValue("Access User"+instance);
		description.setValue("Access User Object");
		addAllProperties();
	}


	public void addAllProperties() {
		addRequiredProperty(323, new BACnetUnsigned());
		addRequiredProperty(111, new BACnetStatusFlags(-1, false));
		addOptionalProperty(103, new BACnetEnum());
		addOptionalProperty(318, new BACnetEnum());
		addOptionalProperty(317, new BACnetCharStr());
		addOptionalProperty(310, new BACnetCharStr());
		addOptionalProperty(311, new BACnetCharStr());
		// List rather than array, so no count argument is passed, unlike the BACnetArray calls in
		// this package that pass 1 or 3. Each element is a new two-identifier sequence.
		addRequiredProperty(286, new BACnetList<>(-1, false, ()->(new BACnetSequence(new Encodable[]{
			new BACnetObjId(-1, false),
			new BACnetObjId(-1, false)}
		))));
		addRequiredProperty(159, new BACnetList<>(-1, false, ()->(new BACnetSequence(new Encodable[]{
			new BACnetObjId(-1, false),
			new BACnetObjId(-1, false)}
		))));
		addRequiredProperty(265, new BACnetList<>(-1, false, ()->(new BACnetSequence(new Encodable[]{
			new BACnetObjId(-1, false),
			new BACnetObjId(-1, false)}
		))));
		addOptionalProperty(357, new BACnetBoolean());
	}

	/**
	 * 75, 77, 28, 168, 485, 371 and 486 are not registered in addAllProperties, so these casts
	 * depend on the holders AbstractObject keeps under those identifiers.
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

	public BACnetEnum getUserType() {return (BACnetEnum)getEncodableProperty(318);}

	public BACnetCharStr getUserName() {return (BACnetCharStr)getEncodableProperty(317);}

	public BACnetCharStr getUserExternalIdentifier() {return (BACnetCharStr)getEncodableProperty(310);}

	public BACnetCharStr getUserInformationReference() {return (BACnetCharStr)getEncodableProperty(311);}

	/**
	 * 286, 159 and 265 share one element shape, so getMembers, getMemberOf and getCredentials
	 * return lists of the same kind of pairs. Only the identifier tells them apart.
	 */
	public BACnetList getMembers() {return (BACnetList)getEncodableProperty(286);}

	public BACnetList getMemberOf() {return (BACnetList)getEncodableProperty(159);}

	public BACnetList getCredentials() {return (BACnetList)getEncodableProperty(265);}

	/**
	 * 357 is optional here, as in the other two object types, and is cast to BACnetBoolean.
	 */
	public BACnetBoolean getReliabilityEvaluationInhibit() {return (BACnetBoolean)getEncodableProperty(357);}
}
