/*
 * Adds a BACnet priority array and relinquish default to the analog object, so the present value
 * is arbitrated rather than stored. getPresentValue returns the locked value while locked;
 * otherwise it returns the first non-null slot, starting at priority 1, and falls back to the
 * relinquish default. Writes to the present value go into the slot for their priority instead of
 * the base field, and a Null write empties that slot.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.commbase.api.CommException;

public class AnalogOutputObject extends AnalogObject
{
	Double relinquish_default= 99.0;
	/**
	 * Sixteen slots: slot i holds the value commanded at priority i+1, null meaning relinquished.
	 */
	Double[] priority_array = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null };

	public AnalogOutputObject(int instance)
	{
		super(instance);
		this.setDescription("analog-output");
	}

	/**
	 * Replaces the base required list: current command priority is dropped, priority array and
	 * relinquish default are added, and the base optional list is kept.
	 */
	private int[] requiredPropidArray= {
			BACnet.PROPID_OBJECT_IDENTIFIER,
			BACnet.PROPID_OBJECT_NAME,
			BACnet.PROPID_OBJECT_TYPE,
			BACnet.PROPID_PROPERTY_LIST,
			BACnet.PROPID_PRESENT_VALUE,
			BACnet.PROPID_STATUS_FLAGS,
			BACnet.PROPID_EVENT_STATE,
			BACnet.PROPID_OUT_OF_SERVICE, 
			BACnet.PROPID_PRIORITY_ARRAY,
			BACnet.PROPID_RELINQUISH_DEFAULT,
			BACnet.PROPID_UNITS
	};
	@Override
	public int[] getRequiredPropids()
	{
		return requiredPropidArray;
	}
	
	@Override
	public int getObjectType()
	{
		return 1;
	}
	@Override
	public String getShortName()
	{
		return "AO";
	}

	
	@Override
	public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException
	{
		switch(propid)
		{
		case BACnet.PROPID_RELINQUISH_DEFAULT:
			if(this.relinquish_default==null)
				p.encodeNull(-1);
			else 		
				p.encodeReal(-1, this.relinquish_default.floatValue());
			break;
		case BACnet.PROPID_PRIORITY_ARRAY:
			// Index 0 gives the array length, as BACnet arrays do.
			if(index==0)
				p.encodeUnsigned(-1, 16);
			else
			{
				if(index==-1)		//entire array
					for(Double v : priority_array)
						if(v==null)
							p.encodeNull(-1);
						else
							p.encodeReal(-1, v.floatValue());
				else
				{
					// Valid indexes are 1 to 16; anything else, apart from 0 and -1, is refused.
					if( index < 1 || index > priority_array.length )
						throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, this.getObjid(),
								propid, index, -1);
		            Double v= priority_array[ index-1 ];
					if(v==null)
						p.encodeNull(-1);
					else
						p.encodeReal(-1, v.floatValue());
				}
			}
			break;
		case BACnet.PROPID_PRESENT_VALUE:
            // Can be null when every slot is empty and the relinquish default is null.
            if( this.getPresentValue()==null )
            	p.encodeNull(-1);
            else
            	p.encodeReal(-1, this.getPresentValue().floatValue());
			break;
			default:
				super.encodeProperty(p, propid, index);
		}
	}

	
	@Override
	public Double getPresentValue()
	{
		if( this.getLocked() )
			return this.getLockedValue();
		
		for( Double v : priority_array )
			if( v!=null )
				return v;
		return this.relinquish_default;
	}

	
	@Override
	public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException
	{
		switch( propid )
		{
		case BACnet.PROPID_PRESENT_VALUE:
			// Example: a write of 50.0 at priority 8 sets slot 7; the present value becomes 50.0
			// unless a slot for priorities 1 to 7 holds a value.
			if( priority==-1 )
				priority= 16;	// no priority given: use the lowest

			if( priority < 1 || priority > priority_array.length )
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, this.getObjid(),
						propid, index, -1);

			Double pv= null;
			if( p.isTagType((byte) 0))
				p.decodeNull(-1);
			else
				pv=new Double( p.decodeReal(-1) );

			priority_array[ priority-1 ]=pv;
			break;
		case BACnet.PROPID_RELINQUISH_DEFAULT:
			// A Null write is consumed and leaves the current default in place.
			if( p.isTagType((byte) 0))
				p.decodeNull(-1);
			else
				this.relinquish_default=new Double( p.decodeReal(-1) );
			break;
		default:
			super.decodeProperty(p, propid, index, priority);
			break;
		}
	}
	
	
}
