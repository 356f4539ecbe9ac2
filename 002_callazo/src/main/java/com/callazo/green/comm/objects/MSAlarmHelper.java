/*
 * Keeps the intrinsic change-of-state alarm settings for a multi-state object: the alarm values,
 * the fault values and a reliability code, built on top of AlarmHelper. The owning object passes
 * each property read and write to encodeProperty and decodeProperty first. Propids 7, 39 and 103
 * are answered here, and every other propid goes up to AlarmHelper. Each accepted write to either
 * value list ends with reinit(). buildEventParameters turns the current alarm values into
 * change-of-state event parameters, so a change to alarm_values shows up the next time it is
 * called.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.structures.BACnetEventParameter;
import com.callazo.green.comm.objects.structures.BACnetPropertyStates;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.List;

public class MSAlarmHelper extends AlarmHelper
{
    public MSAlarmHelper(IBACnetObject o) {super(o);}

    public @Override EventTypeValues getEventType() {return EventTypeValues.CHANGE_OF_STATE;}

    /**
     * Both lists are 1-based arrays on the wire: array index n maps to list position n-1, and
     * index 0 stands for the length.
     */
    private List<Integer> alarm_values = new ArrayList<>();
    private List<Integer> fault_values = new ArrayList<>();
    private int reliability = 0;

    /**
     * Appended after the parent's optional propids, so an object advertises these three only when
     * it owns this helper.
     */
    private int[] optionalIntrinsicPropidArray =
        new int[] {7,   // alarm-values
                   39,  // fault-values
                   103  // reliability
                  };

    public @Override int[] getOptionalPropids()
    {
        int [] mylist = new int[0];
        int [] parentversion  = super.getOptionalPropids();
        mylist = BACnet.concatArrays(mylist, parentversion);
        mylist = BACnet.concatArrays(mylist, optionalIntrinsicPropidArray);
        return mylist;
    }

    /**
     * Falls back to -1 when no monitored object is set, so error reports can still be built.
     */
    public int getObjid() {return (monitoredObject==null)?-1:monitoredObject.getObjid();}

    /**
     * Returns true when the propid was handled here. For the array propids, index 0 encodes the
     * count and -1 encodes every element. Any other index must lie in 1..size, or an
     * invalid-array-index error is thrown. Example: with alarm values [2,3], index 2 encodes 3.
     */
    public @Override boolean encodeProperty(BACnetPacket p, int propid, int index) throws CommException
    {
        switch (propid)
        {
        case 7: // alarm-values
            if (index==0)
                p.encodeUnsigned(-1, alarm_values.size());
            else
                if (index==-1)
                    for (Integer av : alarm_values)
                        p.encodeUnsigned(-1, av);
                else
                {
                    if (index<1 || index>alarm_values.size())
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, getObjid(), propid, index, -1);
                    p.encodeUnsigned(-1, alarm_values.get(index-1));
                }
            return true;
        case 39: // fault-values
            if (index==0)
                p.encodeUnsigned(-1, fault_values.size());
            else
                if (index==-1)
                    for (Integer av : fault_values)
                        p.encodeUnsigned(-1, av);
                else
                {
                    if (index<1 || index>fault_values.size())
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, getObjid(), propid, index, -1);
                    p.encodeUnsigned(-1, fault_values.get(index-1));
                }
            return true;
        case 103: // reliability
            // Reliability goes out as an enumerated value, not as an unsigned.
            p.encodeEnumerated(-1, reliability);
            return true;
        default:
            return super.encodeProperty(p, propid, index);
        }
    }

    /**
     * Follows the same index rules as encodeProperty, but stores the decoded values and returns
     * true for the two list propids. Reliability writes have no case here, so they go to the
     * parent.
     */
    public @Override boolean decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException
    {
    	switch (propid) 
    	{
    	case 7: // alarm-values
            if (index==0)
            {
            	int size = p.decodeUnsigned(-1); 
            	// Writing index 0 resizes the list. Shrinking keeps the first size entries.
            	// Growing appends each new slot's zero-based position as its value, so [5,6]
            	// resized to 4 becomes [5,6,2,3].
            	if (size < alarm_values.size())
            		alarm_values=new ArrayList<>(alarm_values.subList(0, size));
            	else
            	{
                	int i;
                	for (i=alarm_values.size();i<size;i++)
                		alarm_values.add(i);
            	}
            }
            else
	            if (index==-1)
	            {
	            	// A whole-array write replaces the list, reading unsigned values until the
	            	// buffer runs out or closing context tag 3 is reached.
	            	alarm_values.clear();
	        		while (p.getAsnBuffer().hasMore() && !p.getAsnBuffer().isClose(3))
	        		{
                		int val = p.decodeUnsigned(-1);
                		alarm_values.add(val);
	        		}
	            }
	            else 
	            {
	        		if (index<1 || index>alarm_values.size())
	        			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, getObjid(), propid, index, -1);
	        		int val = p.decodeUnsigned(-1);
	        		alarm_values.set(index-1,val);
	            }
            // Runs after every accepted change to the list, a resize included.
            reinit();
            return true;
    	case 39: // fault-values
            if (index==0)
            {
            	int size = p.decodeUnsigned(-1); 
            	if (size < fault_values.size())
            		fault_values=new ArrayList<>(fault_values.subList(0, size));
            	else
            	{
                	int i;
                	for (i=fault_values.size();i<size;i++)
                		fault_values.add(i);
            	}
            }
            else
	            if (index==-1)
	            {
	            	fault_values.clear();
	        		while (p.getAsnBuffer().hasMore() && !p.getAsnBuffer().isClose(3))
	        		{
                		int val = p.decodeUnsigned(-1);
                		fault_values.add(val);
	        		}
	            }
	            else 
	            {
	        		if (index<1 || index>fault_values.size())
	        			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, getObjid(), propid, index, -1);
	        		int val = p.decodeUnsigned(-1);
	        		fault_values.set(index-1,val);
	            }
            reinit();
            return true;
        default:
            return super.decodeProperty(p, propid, index, priority);
    	}
    }

	@Override
    public int getMonitoredDataType()
	{
    	return 1;
	}
	@Override
	public BACnetEventParameter buildEventParameters()
	{
		// Holds one property-state per alarm value, each set to choice 11 and carrying the value
		// as an unsigned. An empty alarm_values gives an empty list.
		BACnetEventParameter ep = new BACnetEventParameter();
		ep.setEventType(getEventType());
		ep.setTimeDelay(getTimeDelay());
        List<BACnetPropertyStates> list_bps = new ArrayList<>();
        for (Integer iv : alarm_values)
        {
        	BACnetPropertyStates bps = new BACnetPropertyStates();
        	bps.setCurrentChoice(11);
        	((BACnetUnsigned) bps.getCurrent()).setValue(iv);
        	list_bps.add(bps);
        }
        ep.setListOfValues(list_bps);
		return ep;
	}

	@Override
	public String tsProperty (int propid, int index)
	{
		// Array propids print the whole list in braces whatever the index, e.g. [1,4] gives
		// {1,4,}.
		switch (propid)
		{
		case 7: // alarm-values
		{
			StringBuilder strb = new StringBuilder();
			strb.append("{");
			for (Integer iv : alarm_values)
			{
				strb.append(iv).append(",");
			}
			strb.append("}");
			return strb.toString();
		}
		case 39: // fault-values
		{
			StringBuilder strb = new StringBuilder();
			strb.append("{");
			for (Integer iv : fault_values)
			{
				strb.append(iv).append(",");
			}
			strb.append("}");
			return strb.toString();
		}
		case 103: // reliability
        	return ""+reliability;
		default:
			return super.tsProperty(propid, index);
		}
	}
}
