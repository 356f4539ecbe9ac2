/*
 * Holds the state shared by analog objects and turns it into BACnet property reads and writes:
 * encodeProperty writes a field into a packet, and decodeProperty stores an incoming write and
 * tells registered listeners when the present value or the lock changes. getPresentValue returns
 * the locked value while locked; otherwise it reads a present-value buffer from the test device
 * properties through getPropertyValue, and keeps the last value when that read fails.
 * decodePropertyRestore reuses decodeProperty and, when that throws, sets some fields directly.
 * Subclasses supply the object type and short name, which build the object id and the property
 * keys.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetPropertyIdentifier;
import com.callazo.green.comm.objects.structures.EventStateValues;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class AnalogObject implements BACnetObjectEx, ISaveRestoreObject, IChangeListenerProvider
{
	private int instance;
	private String objectName= "";
	private String desc= "";
	private ObjectHelper oh;
	/**
	 * Encoded as a four-bit bit string; decodeProperty sets index 2 to match the lock, and a
	 * restore can replace the whole array.
	 */
	private boolean[] status_flags= { false, false, false, false };
	private EventStateValues event_state= EventStateValues.NORMAL;
	private int units= 64;
	private boolean out_of_service= false;
	private double present_value= 0.0;
	private double locked_value= 0.0;
	private boolean locked= false;
	/**
	 * Null means no priority is set, which is encoded as a BACnet Null.
	 */
	private Integer current_command_priority= null;

	public AnalogObject(int instance)
	{
		this.instance= instance;
		// getShortName is called here, before subclass fields are set, so subclasses must return
		// it without relying on their own fields.
		this.oh= new ObjectHelper(this, this.getShortName(), instance);
	}

	public void setObjectName(String name)
	{
		this.objectName= name;
	}

	public void setDescription(String val)
	{
		this.desc= val;
	}

	abstract public int getObjectType();

	@Override
	public int getObjid()
	{
		return BACnet.makeObjid(this.getObjectType(), instance);
	}

	@Override
	public String getName()
	{
		return this.objectName;
	}

	public int getInstance()
	{
		return instance;
	}

	public boolean getLocked()
	{
		return this.locked;
	}

	public Double getLockedValue()
	{
		return this.locked_value;
	}

	/**
	 * When not locked, each call reads the properties file again; if that gives no buffer or the
	 * decode fails, the cached present_value is returned, which may come from an earlier write.
	 */
	public Double getPresentValue()
	{
		if (getLocked())
			return getLockedValue();

		ASNBuffer b=this.getPropertyValue(BACnet.PROPID_PRESENT_VALUE);


		try
		{
			if(b != null)
				present_value= b.decodeReal(-1);
		} catch (CommException e)
		{
			System.out.println("The value: " + CJIO.byteArrayToString(b.getData()) + " could not be decoded. " + e.getMessage());
		}

		return present_value;
	}


	/**
	 * Builds a key from short name, instance and property name, e.g. short name "AV" and instance
	 * 5 give "AV.5." followed by the name from the helper. Returns null when the properties file
	 * cannot be read or the value cannot be decoded, because b is assigned only after a successful
	 * lookup.
	 */
	public ASNBuffer getPropertyValue(int propid)
	{
        ASNBuffer b= null;
        
        try 
        {        
            String property= oh.getPropertyName(propid);
            String key= this.getShortName() + "." + this.getInstance() + "." + property;
    		Properties p = ObjectHelper.getTestDeviceProperties();
    		
    		b = ObjectHelper.getPropertyValueFromProperties(p, key);
        } catch (IOException e) 
        {
        	System.out.println("Didn't find property file.  Setup the following properties: bacnet.test_device.dir = \"simulators/bacnet_sim\"\nbacnet.test_device.config_file = \"device_info.properties\" in your devicesim.properties.");
		} catch (CommException e) 
        {
            System.out.println("The properties file value: " + (b != null ? CJIO.byteArrayToString(b.getData()) : "null") + " could not be decoded. " + e.getMessage());
		}
        
        return b;
	}

	//--------------------------------------------------------------------------------
	//--- Object-implemented BACnetObject methods.
	//--------------------------------------------------------------------------------
	private int[] requiredPropidArray= {
			BACnet.PROPID_OBJECT_IDENTIFIER,
			BACnet.PROPID_OBJECT_NAME,
			BACnet.PROPID_OBJECT_TYPE,
			BACnet.PROPID_PROPERTY_LIST,
			BACnet.PROPID_PRESENT_VALUE,
			BACnet.PROPID_STATUS_FLAGS,
			BACnet.PROPID_EVENT_STATE,
			BACnet.PROPID_OUT_OF_SERVICE, 
			BACnet.PROPID_UNITS,
            BACnet.PROPID_CURRENT_COMMAND_PRIORITY
	};

	private int[] optionalPropidArray= {
			BACnet.PROPID_DESCRIPTION,
			BACnet.PROPID_LOCKED,	// locked
			BACnet.PROPID_LOCKED_VALUE	// locked value
			
	};

	/**
	 * Calls the getters rather than the fields, so a subclass that overrides either list changes
	 * the combined list too.
	 */
	@Override
	public int[] getAllPropids()
	{
		return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
	}

	@Override
	public int[] getRequiredPropids()
	{
		return requiredPropidArray;
	}

	@Override
	public int[] getOptionalPropids()
	{
		return optionalPropidArray;
	}

	/**
	 * The property list handles its own index and returns early; every other property is scalar,
	 * so any index other than -1 is rejected after encoding. An unknown propid raises an
	 * unknown-property error.
	 */
	@Override
	public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException
	{
		switch (propid)
		{
			case BACnet.PROPID_OBJECT_IDENTIFIER:
				p.encodeObjectId(-1, this.getObjid());
				break;
			case BACnet.PROPID_OBJECT_NAME:
				p.encodeCharacterString(-1, this.objectName, (byte) 0);
				break;
			case BACnet.PROPID_OBJECT_TYPE:
				p.encodeEnumerated(-1, this.getObjectType());
				break; 
			case BACnet.PROPID_PRESENT_VALUE:
				// The double is narrowed to a float for the BACnet Real encoding.
				p.encodeReal(-1, this.getPresentValue().floatValue());
				break;
			case BACnet.PROPID_STATUS_FLAGS:
				p.getAsnBuffer().encodeBitString(-1, status_flags);
				break;
			case BACnet.PROPID_DESCRIPTION:
				p.encodeCharacterString(-1, desc, (byte) 0);
				break;
			case BACnet.PROPID_EVENT_STATE:
				p.encodeEnumerated(-1, this.event_state.ordinal());
				break;
			case BACnet.PROPID_UNITS:
				p.encodeEnumerated(-1, this.units);
				break;
			case BACnet.PROPID_OUT_OF_SERVICE:
				p.encodeBoolean(-1, out_of_service);
				break;
			case BACnet.PROPID_PROPERTY_LIST:
				oh.encodePropertyListProperty(p, index);
				return;
			case BACnet.PROPID_CURRENT_COMMAND_PRIORITY:
				if( current_command_priority==null )
					p.encodeNull(-1);
				else
					p.encodeUnsigned(-1, current_command_priority);
				break;
			case BACnet.PROPID_LOCKED:
				p.encodeBoolean(-1, locked);
				break;
			case BACnet.PROPID_LOCKED_VALUE:
				p.encodeReal(-1, (float)locked_value);
				break;

			default:
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, this.getObjid(),
						propid, index, -1);
		}
		if (index != -1)
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, this.getObjid(),
					propid, index, -1);

	}

	/**
	 * Only object name, present value, units, current command priority, locked and locked value
	 * can be written. Other properties the helper supports give write-access-denied, and the rest
	 * give unknown-property. The index is checked only after the value has been decoded and
	 * stored.
	 */
	@Override
	public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException
	{
		switch (propid)
		{
			case BACnet.PROPID_OBJECT_NAME:
				this.objectName= p.decodeCharacterString(-1);
				break;
			case BACnet.PROPID_PRESENT_VALUE:
				double new_value= p.decodeReal(-1);
				// An equal value is neither stored nor announced. Example: present 0.0 and a write
				// of 21.5 at priority 8 stores 21.5 and notifies; the same write at priority 9
				// stores it silently. The notified value comes from getPresentValue, so it is the
				// locked value while locked.
				if( new_value != present_value )
				{
					present_value= new_value;
					if( priority != 9 )	// writes at priority 9 do not notify listeners
						OnChange(propid, getPresentValue(), this.status_flags);
				}
				break;
			case BACnet.PROPID_UNITS:
				this.units= p.decodeEnumerated(-1);
				break;
			case BACnet.PROPID_CURRENT_COMMAND_PRIORITY:
				// Any other tag clears the priority back to null.
				if(p.isTagType((byte) 2))
					current_command_priority= p.decodeUnsigned(-1);
				else
					current_command_priority= null;
				break;
			case BACnet.PROPID_LOCKED:
				this.locked= p.decodeBoolean(-1);
				// Always notifies, even when the lock state is unchanged, so listeners see the
				// switch between locked and normal values.
				this.status_flags[ 2 ]= this.locked;
				OnChange(BACnet.PROPID_PRESENT_VALUE, getPresentValue(), this.status_flags);
				break;
			case BACnet.PROPID_LOCKED_VALUE:
				this.locked_value= p.decodeReal(-1);
				// Only notifies while locked, since an unlocked object does not report the locked
				// value.
				if( locked )
					OnChange(BACnet.PROPID_PRESENT_VALUE, getPresentValue(), this.status_flags);
				break;
			default:
				if ( oh.propertySupported(propid))
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1,
							this.getObjid(),
							propid, index, -1);
				else
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1,
						this.getObjid(),
						propid, index, -1);
		}
		if (index != -1)
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, this.getObjid(),
					propid, index, -1);

	}

	/**
	 * No property of this object is a list, so adding list elements is always refused.
	 */
	@Override
	public void decodeAddListElement(BACnetPacket p, int propid, int index)
			throws CommException
	{
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1,
				this.getObjid(), propid, index, -1);
	}

	@Override
	public void decodeRemoveListElement(BACnetPacket p, int propid, int index)
			throws CommException
	{
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1,
				this.getObjid(), propid, index, -1);
	}

	/**
	 * Gives a debug string for a property; current command priority, property list and any unknown
	 * id fall through to "(unknown property)".
	 */
	@Override
	public String tsProperty(int propid, int index)
	{
		switch (propid)
		{
			case BACnet.PROPID_OBJECT_IDENTIFIER:
				return BACnetDebug.tsObjid(this.getObjid());
			case BACnet.PROPID_OBJECT_NAME:
				return this.objectName;
			case BACnet.PROPID_OBJECT_TYPE:
				return BACnetDebug.tsObjType(this.getObjectType());
			case BACnet.PROPID_PRESENT_VALUE:
				return ""+this.getPresentValue();
			case BACnet.PROPID_STATUS_FLAGS:
				return ""+this.status_flags;
			case BACnet.PROPID_DESCRIPTION:
				return this.desc;
			case BACnet.PROPID_EVENT_STATE:
				return BACnetDebug.tsEventState(event_state.ordinal());
			case BACnet.PROPID_UNITS:
				return "" + this.units;
			case BACnet.PROPID_OUT_OF_SERVICE:
				return Boolean.toString(out_of_service);
			case BACnet.PROPID_LOCKED:
				return "" + this.locked;
			case BACnet.PROPID_LOCKED_VALUE:
				return "" + this.locked_value;

		}
		return "(unknown property)";
	}
	abstract public String getShortName();
	
	@Override
	public void loadProperties(Properties p)
	{
		// Reads key "<short name>.<instance>.name", e.g. "AO.3.name", and defaults to an empty
		// name.
		this.objectName= p.getProperty(this.getShortName() +  "." + this.instance+ ".name", "");
	}

	/**
	 * Only present value and status flags can be monitored; status flags returns the live array,
	 * so changes made through it change this object's state.
	 */
	public Object getProperty(int property) throws CJException
	{
    	switch(property)
        {
            case BACnet.PROPID_PRESENT_VALUE:
            	return this.getPresentValue();
            case BACnet.PROPID_STATUS_FLAGS:
            	return this.status_flags;
            default:
                throw new CJException("Monitoring is not support for property: " + BACnetDebug.tsPropid(property) + " (" + property + ")");
        }
  	}
	
	@Override
	public void saveObject(Properties props)
	{
		oh.saveObjectHelper(props);
	}

	@Override
	public void restoreObject(Properties props)
	{
		oh.restoreObjectHelper(props);
	}

	@Override
	public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException
	{
		try
		{
			// Priority -1 means no priority was given; AnalogOutputObject maps it to 16.
			decodeProperty(pkt, pid, -1, -1);
		}
		catch( CommException e)
		{
			// Any CommException from a normal write falls back to the cases below, which set
			// fields that decodeProperty refuses.
			switch( pid )
			{
				case BACnet.PROPID_OBJECT_IDENTIFIER:		//can't write these
				case BACnet.PROPID_OBJECT_TYPE:
				// Restored values for these properties are ignored.
				case BACnet.PROPID_PRIORITY_ARRAY:
					break;
				case BACnet.PROPID_STATUS_FLAGS:
					status_flags= pkt.getAsnBuffer().decodeBitStringAsBoolArray(-1);
					break;
				case BACnet.PROPID_OUT_OF_SERVICE:
					out_of_service= pkt.decodeBoolean(-1);
					break;
				case BACnet.PROPID_EVENT_STATE:
					int val= pkt.decodeEnumerated(-1);
					EventStateValues[] states= EventStateValues.values();
					// The enumerated value is used as an ordinal, so values outside the enum are
					// reported and the old state is kept.
					if( val >= 0 && val < states.length )
						event_state= states[val];
					else
						System.out.println("Property " + pid + " value " + val + " not able to restore.");
					break;
				case BACnet.PROPID_DESCRIPTION:
					desc= pkt.decodeCharacterString(-1);
					break;
				default:
					System.out.println("Property " + pid + " not able to restore at this time.");
					break;

			}
		}

	}

	
	/**
	 * Kept in registration order; registerListener uses contains so the same listener is not added
	 * twice.
	 */
	private List<IObjectChangeListener> listeners = new ArrayList<IObjectChangeListener>();
	
	@Override
	public void registerListener(IObjectChangeListener listener)
	{
		if(!listeners.contains(listener))
		{
			listeners.add(listener);
			
			//signal listener of current value
			OnChange(BACnet.PROPID_PRESENT_VALUE, getPresentValue(), status_flags);
		}
	}

	@Override
	public void unregisterListener(IObjectChangeListener listener)
	{
		if(listeners.contains(listener))
		{
			listeners.remove(listener);
		}
	}
	/**
	 * Called synchronously on the caller's thread, in registration order.
	 */
	protected void OnChange(int propid, Object value, boolean[] sf)
	{
		for(IObjectChangeListener l : listeners)
		{
			l.onChange(this, propid, value, sf);
		}
	}
	@Override
	public String toString()
	{
		return objectName;
	
	}

	
}
