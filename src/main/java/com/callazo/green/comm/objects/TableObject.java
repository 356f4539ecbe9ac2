/*
 * An abstract BACnet object of type 773 whose table columns (labels, values, modes, units, low and
 * high ranges) come from subclasses as lists. encodeProperty serves reads, treating those columns
 * as arrays and each other property as a single value. decodeProperty accepts writes only to the
 * object name. decodePropertyRestore rebuilds the columns from saved packets. An ObjectHelper,
 * rebuilt on every setInstance, handles the property list and save and restore. Subclasses supply
 * encodeData and decodeData for the value and range elements.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.api.CommException;

import java.util.List;
import java.util.Properties;

public abstract class TableObject implements BACnetObjectEx, ISaveRestoreObject {
	
	private int instance;
    private String objectName  = "";
    /**
     * Rebuilt in setInstance so the helper always carries the current instance and short name.
     */
    private ObjectHelper oh;

	/**
	 * getAllPropids joins these two arrays, required ids first.
	 */
	private int[] requiredPropidArray = new int[] {75,77,79,371};
	private int[] optionalPropidArray = new int[] {3812,3806,3807,3808,3809,3810,3811};

    public TableObject(int instance) {
        setInstance(instance);
    }

	public void setInstance(int instance) {
        this.instance = instance;
        oh = new ObjectHelper(this, getShortName(), instance);
    }

    public void setObjectName(String name) {
        this.objectName = name;
    }

    public abstract List<String> getLabels();

    public abstract List<Object> getValues();

    public abstract List<Boolean> getModes();

    public abstract List<Integer> getUnits();

    public abstract List<Object> getLows();

    public abstract List<Object> getHighs();

    public abstract int getTableType();

    public String getShortName() {
		return BACnetObjectsSupported.getSymbol(getObjectType());
	}

	public int getObjectType() {
		return 773;
	}
	
	public int getInstance() {
		return instance;
	}


	@Override
	public int getObjid() {
		return BACnet.makeObjid(getObjectType(), instance);
	}

	@Override
	public String getName() {
        return objectName;
	}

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
	public void loadProperties(Properties p) {
		// The name is read from the key "<short name>.<instance>.name"; for instance 4 the key
		// ends in ".4.name". A missing key sets an empty name.
		objectName = p.getProperty(getShortName()+"."+getInstance()+".name", "");
	}

	/**
	 * Index -1 means the whole array, 0 means the element count, and n of 1 or more means element
	 * n, read as list.get(n-1). Non-array properties are encoded first, and then the check after
	 * the switch throws if an index other than -1 was given. Property ids not in the switch throw
	 * unknown-property.
	 */
	@Override
	public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        boolean isArrayProperty = false;

        switch(propid)
		{               
            case BACnet.PROP_OBJECT_IDENTIFIER:
            	p.encodeObjectId(-1, getObjid());
				break;
            case BACnet.PROP_OBJECT_NAME:
            	p.encodeCharacterString(-1, this.objectName, BACnet.STRING_UTF8);
            	break;
            case BACnet.PROP_OBJECT_TYPE:
            	p.encodeEnumerated(-1,getObjectType());
            	break;
            case BACnet.PROP_PROPERTY_LIST:
            	// Returns early so the not-an-array check below is skipped; the helper handles the
            	// index for the property list itself.
            	oh.encodePropertyListProperty(p, index);
            	return;
            case BACnet.PROPID_VALUE_LABELS:
                isArrayProperty = true;
                List<String> labels = this.getLabels();
                // For a three-label table, index 0 encodes 3, index -1 encodes all three strings,
                // and index 2 encodes labels.get(1).
                if (index == 0) {
                    p.encodeUnsigned(-1, labels.size());
                }
                else if (index == -1) {
                    for (String s : labels)
                        p.encodeCharacterString(-1, s, BACnet.STRING_UTF8);
                }
                else {
                    p.encodeCharacterString(-1, labels.get(index-1), BACnet.STRING_UTF8);
                }
                break;
            case BACnet.PROPID_VALUES:
                isArrayProperty = true;
                List<Object> values = this.getValues();
                if (index == 0) {
                    p.encodeUnsigned(-1, values.size());
                }
                else if (index == -1) {
                    for (Object s : values) {
                        encodeData(p,s);
                    }
                }
                else {
                    Object s = values.get(index - 1);
                    encodeData(p,s);
                }
                break;
            case BACnet.PROPID_MODES:
                isArrayProperty = true;
                List<Boolean> modes = this.getModes();
                if (index == 0) {
                    p.encodeUnsigned(-1, modes.size());
                }
                else if (index == -1) {
                    for (Boolean s : modes)
                        p.encodeBoolean(-1, s);
                }
                else
                {
                    p.encodeBoolean(-1, modes.get(index-1));
                }
                break;
            case BACnet.PROPID_TABLE_UNITS:
                isArrayProperty = true;
                List<Integer> units = this.getUnits();
                if (index == 0) {
                    p.encodeUnsigned(-1, units.size());
                }
                else if (index == -1) {
                    // A null unit is encoded as BACnet Null, so each entry keeps its position in
                    // the array.
                    for (Integer s : units)
                        if (s == null)
                            p.encodeNull(-1);
                        else
                            p.encodeEnumerated(-1,s);
                }
                else
                {
                    Integer s = units.get(index-1);
                    if (s == null)
                        p.encodeNull(-1);
                    else
                        p.encodeEnumerated(-1,s);
                }
                break;
            case BACnet.PROPID_LOW_RANGES:
                isArrayProperty = true;
                List<Object> lows = this.getLows();
                if (index == 0) {
                    p.encodeUnsigned(-1, lows.size());
                }
                else if (index == -1) {
                    for (Object s : lows) {
                        encodeData(p,s);
                    }
                }
                else {
                    Object s = lows.get(index - 1);
                    encodeData(p,s);
                }
                break;
            case BACnet.PROPID_HIGH_RANGES:
                isArrayProperty = true;
                List<Object> highs = this.getHighs();
                if (index == 0) {
                    p.encodeUnsigned(-1, highs.size());
                }
                else if (index == -1) {
                    for (Object s : highs) {
                        encodeData(p,s);
                    }
                }
                else {
                    Object s = highs.get(index - 1);
                    encodeData(p,s);
                }
                break;
            case BACnet.PROPID_TABLE_TYPE:
                p.encodeEnumerated(-1, this.getTableType());
                break;
            default:
            	throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
            			BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, getObjid(), propid, index, -1);
		}
        // isArrayProperty is set only by the column cases, so index -1 is the only index allowed
        // for the identifier, name, type and table type.
        if (index != -1 && !isArrayProperty)
        {
        	throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
        			BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, getObjid(), propid, index, -1);
        }
	}

	/**
	 * Used for every element of the values, low-range and high-range columns, so it decides how
	 * those objects appear on the wire.
	 */
	public abstract void encodeData(BACnetPacket p, Object value) throws CommException;

	/**
	 * The restore loops call this once per element, so each call must use up exactly one encoded
	 * element from the packet.
	 */
	public abstract Object decodeData(BACnetPacket p) throws CommException;

    /**
     * The name is stored before the index is checked, so a write with an index other than -1 still
     * changes the name and then fails. Other properties the helper supports get
     * write-access-denied; the rest get unknown-property.
     */
    @Override
	public void decodeProperty(BACnetPacket p, int propid, int index, int priority)
            throws CommException {
		switch (propid) {
		case BACnet.PROP_OBJECT_NAME:
			this.objectName = p.decodeCharacterString(-1);
	        if (index != -1)
	        	throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
	        			BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, getObjid(), propid, index, -1);
			break;
		default:
            if(oh.propertySupported(propid))
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, getObjid(), propid, index, -1);
            else
    	        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
    	        		BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, getObjid(), propid, index, -1);
		}
	}

	/**
	 * Table properties are not lists, so both list services always fail with
	 * property-is-not-a-list.
	 */
	@Override
	public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
        		BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, getObjid(), propid, index, -1);

	}

	@Override
	public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
        		BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, getObjid(), propid, index, -1);

	}

	/**
	 * Only the identifier, name and type have text forms; every other property id gives "(unknown
	 * property)".
	 */
	@Override
	public String tsProperty(int propid, int index) {
		switch (propid) {
		case BACnet.PROP_OBJECT_IDENTIFIER :
			return BACnetDebug.tsObjid(getObjid());
		case BACnet.PROP_OBJECT_NAME :
			return objectName;
		case BACnet.PROP_OBJECT_TYPE :
			return BACnetDebug.tsObjType(getObjectType());
		default :
			return "(unknown property)";
		}
	}

    /**
     * Both save and restore are handed to ObjectHelper, which was built with this object's short
     * name and instance.
     */
    @Override
    public void saveObject(Properties props) {
        oh.saveObjectHelper(props);
    }

    @Override
    public void restoreObject(Properties props) {
        oh.restoreObjectHelper(props);

    }

    /**
     * decodeProperty is tried first. It succeeds only for the object name, so every other saved
     * property arrives in the catch block, where the columns are rebuilt.
     */
    @Override
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException
    {
        try {
            decodeProperty(pkt, pid, -1, -1);
        }
        catch(CommException e)
        {
            // Each column is cleared through its getter and refilled through the getter again.
            // This only works when the getters return the same mutable list on each call. Decoding
            // stops at the end of the packet or at closing tag 3.
            switch (pid) {
                case BACnet.PROP_OBJECT_IDENTIFIER:
                    break;
                case BACnet.PROP_OBJECT_TYPE:
                    break;
                case BACnet.PROPID_VALUE_LABELS:
                    break;
                case BACnet.PROPID_VALUES:
                    getValues().clear();
                    while (pkt.hasMore() && !pkt.isClose(3)) {
                        Object val = decodeData(pkt);
                        getValues().add(val);
                    }
                    break;
                case BACnet.PROPID_MODES:
                    this.getModes().clear();
                    while (pkt.hasMore() && !pkt.isClose(3)){
                        boolean b = pkt.decodeBoolean(-1);
                        getModes().add(b);
                    }
                    break;
                case BACnet.PROPID_TABLE_UNITS:
                    this.getUnits().clear();
                    while (pkt.hasMore() && !pkt.isClose(3)){
                        // Peeking loads the next tag without using it up, so isTagType can choose
                        // between decoding a Null, which is stored as a null unit, and an
                        // enumerated unit.
                        pkt.peekByte();
                        if (pkt.isTagType(BACnet.NULL)) {
                            pkt.decodeNull(-1);
                            getUnits().add(null);
                        } else {
                            int val = pkt.decodeEnumerated(-1);
                            getUnits().add(val);
                        }
                    }
                    break;
                case BACnet.PROPID_LOW_RANGES:
                    this.getLows().clear();
                    while (pkt.hasMore() && !pkt.isClose(3)){
                        Object val = decodeData(pkt);
                        getLows().add(val);
                    }
                    break;
                case BACnet.PROPID_HIGH_RANGES:
                    this.getHighs().clear();
                    while (pkt.hasMore() && !pkt.isClose(3)){
                        Object val = decodeData(pkt);
                        getHighs().add(val);
                    }
                    break;
                case BACnet.PROPID_TABLE_TYPE:
                    break;
                default:
                    System.out.println("Property "+pid+" is not restored at this time.");
                    break;
            }
        }
    }
}
