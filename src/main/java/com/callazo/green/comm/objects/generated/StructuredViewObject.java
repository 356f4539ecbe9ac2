/*
 * Defines a structured view object whose BACnet property values live under numeric identifiers
 * managed by methods inherited from AbstractObject. The constructor passes instance number and
 * object type up, sets the inherited name and description, then registers NODE_TYPE and
 * SUBORDINATE_LIST as required and the remaining seven as optional. Getters fetch by the same
 * identifiers and cast to the registered classes, so number and type in each getter must match its
 * registration.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetAny;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.Encodable;

public class StructuredViewObject extends AbstractObject
{
    public StructuredViewObject(int instance)
    {
       super(instance,BACnetObjectsSupported.STRUCTURED_VIEW);
    
       // No separator is added, so instance 3 produces "Structured View3".
       objectName.setValue("Structured View" + instance);
       description.setValue("Structured View Object");
    
       addAllProperties();
   }
    
    @Override
    public void addAllProperties()
    {
    		addRequiredProperty(208, new BACnetEnum());  //NODE_TYPE
    		addOptionalProperty(207, new BACnetCharStr()); //NODE_SUBTYPE
    		// Each element is a sequence of two object identifiers numbered 0 and 1, built with
    		// true; REPRESENTS below has the same shape but passes false.
    		addRequiredProperty(211,  //SUBORDINATE_LIST
    				new BACnetArray<>(1, () -> new BACnetSequence(new Encodable[] {new BACnetObjId(0, true), new BACnetObjId( 1, true)})));
    		addOptionalProperty(210, new BACnetArray<>(1, () -> new BACnetCharStr()));  //SUBORDINATE_ANNOTATIONS
    		// Two nested array levels: each outer element is an inner array numbered 0 whose
    		// elements are sequences of a string numbered 0 and a BACnetAny, so every outer
    		// supplier call builds a separate inner array.
    		addOptionalProperty(488, new BACnetArray<>(1, () -> new BACnetArray<>(0,true,1, () -> new BACnetSequence( new Encodable[] {new BACnetCharStr(0, true), new BACnetAny()}))));  // SUBORDINATE_TAGS
    		addOptionalProperty(487, new BACnetArray<>(1, () -> new BACnetEnum()));  // SUBORDINATE_NODE_TYPES
    		addOptionalProperty(489, new BACnetArray<>(1, () -> new BACnetEnum()));  //SUBORDINATE_RELATIONSHIPS
    		addOptionalProperty(490, new BACnetEnum());  //DEFAULT_SUBORDINATE_RELATIONSHIP
    		addOptionalProperty(491, new BACnetSequence( new Encodable[] {new BACnetObjId(0, false), new BACnetObjId( 1, false)}));  //REPRESENTS
    
    }
    
    //--------------------------------- ENCODABLE GETTERS ----------------------------------------------
    
    // These return the specific BACnet primitive for each property
    
    public BACnetObjId getObjectIdentifier()
    {
	    // Casts the encodable stored under 75; if another class is stored there, this and the
	    // getters below throw ClassCastException.
	    return (BACnetObjId)getEncodableProperty(75);
	}
			
	public BACnetCharStr getObjectName()
	{
	    return (BACnetCharStr)getEncodableProperty(77);
	}
			
	public BACnetCharStr getDescription()
	{
	    return (BACnetCharStr)getEncodableProperty(28);
	}
			
	public BACnetCharStr getProfileName()
	{
	    return (BACnetCharStr)getEncodableProperty(168);
	}
			
	public BACnetCharStr getProfileLocation()
	{
	    return (BACnetCharStr)getEncodableProperty(485);
	}
			
	@SuppressWarnings("rawtypes")
	public BACnetArray getPropertyList()
	{
	    return (BACnetArray)getEncodableProperty(371);
	}
			
	@SuppressWarnings("rawtypes")
	public BACnetArray getTags()
	{
	    return (BACnetArray)getEncodableProperty(486);
	}
			
	public BACnetEnum getNodeType()
	{
	    return (BACnetEnum)getEncodableProperty(208);
	}
			
	public BACnetCharStr getNodeSubtype()
	{
	    return (BACnetCharStr)getEncodableProperty(207);
	}
			
	@SuppressWarnings("rawtypes")
	public BACnetArray getSubordinateList()
	{
	    return (BACnetArray)getEncodableProperty(211);
	}
			
	@SuppressWarnings("rawtypes")
	public BACnetArray getSubordinateAnnotations()
	{
	    return (BACnetArray)getEncodableProperty(210);
	}
			
	@SuppressWarnings("rawtypes")
	public BACnetArray getSubordinateTags()
	{
	    // Returns the outer array only; each element is itself a BACnetArray, so callers need two
	    // casts to reach a tag sequence.
	    return (BACnetArray)getEncodableProperty(488);
	}
			
	@SuppressWarnings("rawtypes")
	public BACnetArray getSubordinateNodeTypes()
	{
	    return (BACnetArray)getEncodableProperty(487);
	}
			
	@SuppressWarnings("rawtypes")
	public BACnetArray getSubordinateRelationships()
	{
	    return (BACnetArray)getEncodableProperty(489);
	}
			
	public BACnetEnum getDefaultSubordinateRelationship()
	{
	    return (BACnetEnum)getEncodableProperty(490);
	}
			
	public BACnetSequence getRepresents()
	{
	    // Identifier 491 is registered optionally with the false-flagged two-identifier sequence,
	    // the last registration in addAllProperties.
	    return (BACnetSequence)getEncodableProperty(491);
	}
			
}
