/*
 * Simulates a BACnet Program object whose values are all held in fields. encodeProperty and
 * tsProperty serve reads. decodeProperty accepts writes only to name, program-change and
 * program-location, and the list-element services always refuse. The ObjectHelper built in
 * setInstance encodes the property-list and tells known property ids from unknown ones.
 * loadProperties reads the name and location from keys prefixed with PRG and the instance.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetPropertyIdentifier;
import com.callazo.green.commbase.api.CommException;

import java.util.Properties;

public class ProgramObject implements BACnetObjectEx {
	/**
	 * Rebuilt by setInstance so its key prefix matches the current instance; both constructors
	 * call setInstance, so it is set before use.
	 */
	private ObjectHelper oh;
	private int objectId;
	private int instance;
	private String objectName = "";
	private String desc = "Program Object";
	private byte[] status_flags = { 0x00, 0x00, 0x00 };
	/**
	 * The ordinal goes on the wire, so RUNNING encodes as 2.
	 */
	public enum ProgramStateValues { IDLE, LOADING, RUNNING, WAITING, HALTED, UNLOADING; }
	/**
	 * Assigned only here, so reads report RUNNING whatever is written to program-change.
	 */
	private ProgramStateValues program_state = ProgramStateValues.RUNNING;
	/**
	 * Written values map by ordinal, so 3 selects HALT.
	 */
	public enum ProgramRequestValues { READY, LOAD, RUN, HALT, RESTART, UNLOAD; }
	private ProgramRequestValues program_change = ProgramRequestValues.READY;
	
	private String program_location = "empty";
	private boolean out_of_service = false;	
	
	public ProgramObject(){
		setInstance(1);
	}
	public ProgramObject(int instance){
		setInstance(instance);
	}
	public String getShortName(){
		return "PRG";

	}
	
	@Override
	public void loadProperties(Properties p) {
		// With instance 4 the keys are PRG.4.name and PRG.4.program-location; a missing key sets
		// the field to "", replacing the "empty" default.
		objectName = p.getProperty(getShortName() + "." + instance + ".name", "");
		program_location = p.getProperty(getShortName() + "." + instance + ".program-location", "");
		
	}
	public void setInstance(int instance){
		this.instance = instance;
		// The identifier combines the program type with the instance, so it is recomputed along
		// with the helper.
		objectId = BACnet.makeObjid(BACnet.TYPE_PROGRAM, instance);
		oh = new ObjectHelper(this, getShortName(), instance);		
	}
	public void setObjectName(String name){
		objectName = name;
	}

	@Override
	public int getObjid() {
		return objectId;
	}

	@Override
	public String getName() {
		return objectName;
	}

	/**
	 * getAllPropids joins these with the optional ids. The property-list drops identifier, name,
	 * type and property-list itself, which leaves six ids.
	 */
	private int[] requiredPropidArray = { BACnet.PROPID_OBJECT_IDENTIFIER,
			BACnet.PROPID_OBJECT_NAME, 
			BACnet.PROPID_OBJECT_TYPE,
			BACnet.PROPID_PROPERTY_LIST,
			BACnet.PROPID_PROGRAM_STATE,
			BACnet.PROPID_PROGRAM_CHANGE, 
			BACnet.PROPID_STATUS_FLAGS,
			BACnet.PROPID_OUT_OF_SERVICE
	// end required //
	};
	private int[] optionalPropidArray = {				
			BACnet.PROPID_PROGRAM_LOCATION,
			BACnet.PROPID_DESCRIPTION,		
			};
	@Override
	public int[] getAllPropids() {
		return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());		
	}

	@Override
	public int[] getRequiredPropids() {		
		return requiredPropidArray;
	}

	@Override
	public int[] getOptionalPropids() {
		return optionalPropidArray;
	}

	@Override
	public void encodeProperty(BACnetPacket p, int propid, int index)
	throws CommException {
			
		switch (propid) {
		case BACnet.PROPID_OBJECT_IDENTIFIER:
			p.encodeObjectId(-1, objectId);			
			break;
		case BACnet.PROPID_OBJECT_NAME:
			p.encodeCharacterString(-1, objectName, (byte)0);					
			break;
		case BACnet.PROPID_OBJECT_TYPE:
			p.encodeEnumerated(-1, BACnet.TYPE_PROGRAM);			
			break;
		// Returns instead of breaking because the helper checks array indices itself, and the
		// not-an-array check below would reject any index but -1.
		case BACnet.PROPID_PROPERTY_LIST:			
			oh.encodePropertyListProperty(p, index);
			return;
		case BACnet.PROPID_PROGRAM_STATE:			
			p.encodeEnumerated(-1, program_state.ordinal());
			break;
		case BACnet.PROPID_PROGRAM_CHANGE:			
			p.encodeEnumerated(-1, program_change.ordinal());
			break;
		case BACnet.PROPID_STATUS_FLAGS:				
			p.encodeBitString(-1, status_flags, 3);		
			break;
		case BACnet.PROPID_OUT_OF_SERVICE:
			p.encodeBoolean(-1, out_of_service);						
			break;	
		case BACnet.PROPID_PROGRAM_LOCATION:
			p.encodeCharacterString(-1, program_location, (byte)0);
			break;
		case BACnet.PROPID_DESCRIPTION:
			p.encodeCharacterString(-1, desc, (byte)0);
			break;	
		default:
			throw new BACnetErrorException(
					BACnetErrorException.ERROR_PROPERTY,
					BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objectId, propid,
					index, -1);
		}
		// Every other property is scalar, and p already holds the value when this throws.
		if (index != -1)
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, 
				BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objectId, propid, index, -1);		
		
		
	}

	/**
	 * Priority is ignored. Known properties other than the three handled here get
	 * write-access-denied, and unknown ones get unknown-property.
	 */
	@Override
	public void decodeProperty(BACnetPacket p, int propid, int index,
			int priority) throws CommException {
		
		switch (propid) {
		case BACnet.PROPID_OBJECT_NAME:
			objectName = p.decodeCharacterString(-1);			
			break;		
		case BACnet.PROPID_PROGRAM_CHANGE:			
			int val = p.decodeEnumerated(-1);
			// Values such as 7 or -1 fall back to READY instead of raising an error.
			if (val < 0 || val >= ProgramRequestValues.values().length)
				program_change = ProgramRequestValues.READY;
			else
				program_change = ProgramRequestValues.values()[val];
			break;
		case BACnet.PROPID_PROGRAM_LOCATION:
			program_location = p.decodeCharacterString(-1);
			break;
		
		

		default:
			if (oh.propertySupported(propid))
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, 
						BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, objectId, propid, index, -1);
			else
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, 
						BACnetErrorException.ERROR_UNKNOWN_PROPERTY, "", -1, objectId, propid, index, -1);
		}
		
		// Checked after the switch, so the field has already changed when a non -1 index is
		// rejected.
		if (index != -1)
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, 
				BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objectId, propid, index, -1);
	}

	@Override
	public void decodeAddListElement(BACnetPacket p, int propid, int index)
			throws CommException {
		// No property of this object is a list, so adding or removing list elements always fails.
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
			BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, objectId, propid, index, -1);		
	}

	@Override
	public void decodeRemoveListElement(BACnetPacket p, int propid, int index)
			throws CommException {
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
				BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, objectId, propid, index, -1);		
	}

	@Override
	public String tsProperty(int propid, int index) {
		
		switch (propid) {
		case BACnet.PROPID_OBJECT_NAME:
			return objectName;
		case BACnet.PROPID_DESCRIPTION:
			return desc;
		case BACnet.PROPID_OBJECT_IDENTIFIER:
			return BACnetDebug.tsObjid(objectId);
		case BACnet.PROPID_OBJECT_TYPE:
			return "program";
		case BACnet.PROPID_PROGRAM_LOCATION:
			return program_location;	
		case BACnet.PROPID_PROGRAM_STATE:
			return program_state.name();
		case BACnet.PROPID_PROGRAM_CHANGE:
			return program_change.name();
		case BACnet.PROPID_STATUS_FLAGS:
			return BACnetDebug.tsByteArray(status_flags, -1);
		case BACnet.PROPID_OUT_OF_SERVICE:
			return Boolean.toString(out_of_service);
		default:		
			return("(unknown property)");
		}
	}

}
