/*
 * Adds Alarm_Values and Fault_Values, two unsigned-integer array properties, to the alarm handling
 * inherited from AlarmHelper for a monitored object. Reads and writes of these arrays follow
 * BACnet array indexing, each write ends with reinit, and any other property is passed on to the
 * superclass. buildEventParameters turns the current lists into event parameters, choosing change
 * of state unless Reliability reports a fault. tsProperty renders the lists as text.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetEventParameter;
import com.callazo.green.comm.objects.structures.BACnetPropertyStates;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.List;

public class MSAlarmHelper extends AlarmHelper
{

    /**
     * Ordered list behind Alarm_Values; element n of the BACnet array is entry n-1 here. A
     * shrinking resize through index 0 replaces the list object, so a held reference can go stale.
     */
    private List<Integer> alarm_values = new ArrayList<Integer>();
    /**
     * Fault_Values counterpart, kept and indexed the same way.
     */
    private List<Integer> fault_values = new ArrayList<Integer>();

    /**
     * Returned by getEventType only while getReliability() is 0.
     */
    private EventTypeValues eventType = EventTypeValues.CHANGE_OF_STATE;

    public MSAlarmHelper(IBACnetObject o)
    {
        super(o);
    }

    // OPTIONAL PROPERTIES: Alarm_Values, Fault_Values
    private int[] optionalIntrinsicPropidArray = {BACnet.PROPID_ALARM_VALUES, BACnet.PROPID_FAULT_VALUES};


    //WARNING: If the property Reliability equals anything besides no_fault_detected  the event type used is "change of reliability"
    @Override
    public EventTypeValues getEventType()
    {
        if (getReliability() != 0)
        {
            return EventTypeValues.CHANGE_OF_RELIABILITY;
        }
        return eventType;
    }

    // This returns a list of optional propIds
    @Override
    public int[] getOptionalPropids()
    {
        // Starts empty and appends the parent's optional ids, then Alarm_Values and Fault_Values,
        // so the parent's order is kept and these two come last.
        int[] mylist = new int[0];
        int[] parentversion = super.getOptionalPropids();
        mylist = BACnet.concatArrays(mylist, parentversion);
        mylist = BACnet.concatArrays(mylist, optionalIntrinsicPropidArray);
        return mylist;
    }

    public int getObjid()
    {
        // Used in error reports; -1 when no object is being monitored.
        return monitoredObject == null ? -1 : monitoredObject.getObjid();
    }


    /**
     * Handles the two arrays with BACnet indexing: index 0 yields the element count, -1 yields
     * every element in order, and n yields the element at position n counting from 1; other
     * properties go to the superclass.
     */
    @Override
    public boolean encodeProperty(BACnetPacket p, int propid, int index) throws CommException
    {

        switch (propid)
        {

            case BACnet.PROPID_ALARM_VALUES: // Alarm_Values

                if (index == 0)
                {
                    p.encodeUnsigned(-1, alarm_values.size());
                } else if (index == -1)
                {
                    for (Integer av : alarm_values)
                    {
                        p.encodeUnsigned(-1, av);
                    }
                } else
                {
                    // Position n reads entry n-1, so with three alarm values index 3 returns the
                    // last one and index 4 gets the invalid-array-index error.
                    if (index > alarm_values.size())
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, getObjid(), propid, index, -1);

                    p.encodeUnsigned(-1, alarm_values.get(index - 1));
                }

                return true;    //event encoded

            case BACnet.PROPID_FAULT_VALUES: // Fault_Values

                if (index == 0)
                {
                    p.encodeUnsigned(-1, fault_values.size());
                } else if (index == -1)
                {
                    for (Integer av : fault_values)
                    {
                        p.encodeUnsigned(-1, av);
                    }
                } else
                {
                    if (index > fault_values.size())
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, getObjid(), propid, index, -1);
                    p.encodeUnsigned(-1, fault_values.get(index - 1));
                }

                return true;
        }

        return super.encodeProperty(p, propid, index);

    }


    /**
     * Writes follow the same indexing as encodeProperty, and every successful write to either
     * array ends with reinit before returning true.
     */
    @Override
    public boolean decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException
    {

        switch (propid)
        {

            case BACnet.PROPID_ALARM_VALUES: // Alarm_Values

                if (index == 0)
                {
                    int size = p.decodeUnsigned(-1);
                    // Writing index 0 resizes the array; shrinking keeps the first size entries,
                    // copied into a new list because subList is only a view of the old one.
                    if (size < alarm_values.size())
                    {
                        alarm_values = new ArrayList<Integer>(alarm_values.subList(0, size));
                    } else
                    {
                        // Growing fills each new slot with its zero-based position, so resizing
                        // [5, 7] to 4 gives [5, 7, 2, 3].
                        for (int i = alarm_values.size(); i < size; i++)
                        {
                            alarm_values.add(i);
                        }
                    }

                } else if (index == -1)
                {
                    // A whole-array write clears the list, then reads unsigned values until the
                    // buffer ends or reaches closing context tag 3, which ends the written value;
                    // an empty value leaves the list empty.
                    alarm_values.clear();
                    while (p.getAsnBuffer().hasMore() && !p.getAsnBuffer().isClose(3))
                    {
                        int val = p.decodeUnsigned(-1);
                        alarm_values.add(val);
                    }
                } else
                {
                    // Element writes cannot grow the array: the index must be within the current
                    // size, and the value is decoded only after that check.
                    if (index > alarm_values.size())
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, getObjid(), propid, index, -1);

                    int val = p.decodeUnsigned(-1);
                    alarm_values.set(index - 1, val);
                }
                reinit();
                return true;

            // Same resize, replace and element handling as Alarm_Values, applied to fault_values.
            case BACnet.PROPID_FAULT_VALUES: // Fault_Values

                if (index == 0)
                {
                    int size = p.decodeUnsigned(-1);
                    if (size < fault_values.size())
                    {
                        fault_values = new ArrayList<Integer>(fault_values.subList(0, size));
                    } else
                    {
                        for (int i = fault_values.size(); i < size; i++)
                        {
                            fault_values.add(i);
                        }
                    }

                } else if (index == -1)
                {
                    fault_values.clear();
                    while (p.getAsnBuffer().hasMore() && !p.getAsnBuffer().isClose(3))
                    {
                        int val = p.decodeUnsigned(-1);
                        fault_values.add(val);
                    }
                } else
                {
                    if (index > fault_values.size())
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, getObjid(), propid, index, -1);

                    int val = p.decodeUnsigned(-1);
                    fault_values.set(index - 1, val);
                }
                reinit();
                return true;
        }
        return super.decodeProperty(p, propid, index, priority);
    }

    @Override
    public void onChange(IBACnetObject bacnetObject, int propid, Object value, boolean[] sf)
    {
        super.onChange(bacnetObject, propid, value, sf);
    }

    @Override
    public int getMonitoredDataType()
    {
        return 1; // unsigned
    }

    @Override
    public BACnetEventParameter buildEventParameters()
    {
        // Builds a fresh parameter set from the lists as they are now, so later list changes need
        // a new call to show up.
        BACnetEventParameter ep = new BACnetEventParameter();

        ep.setEventType(getEventType()); // letting other classes override the event type for reliability exposed -internal.
        ep.setTimeDelay(getTimeDelay());

        List<BACnetPropertyStates> list_bps = new ArrayList<>();

        // Notify on values we are in Alarm at
        for (Integer iv : alarm_values)
        {
            BACnetPropertyStates bps = new BACnetPropertyStates();
            // The cast below relies on this choice making getCurrent() a BACnetUnsigned, so the
            // choice must be set first.
            bps.setCurrentChoice(11); //Unsigned Value Type
            ((BACnetUnsigned) bps.getCurrent()).setValue(iv);
            list_bps.add(bps);
        }
        ep.setListOfValues(list_bps);

        List<BACnetUnsigned> fault_list_bps = new ArrayList<>();

        // Notify on values we are in Fault at
        for (Integer iv : fault_values)
        {
            // Fault values go in as plain BACnetUnsigned values, not wrapped in property states,
            // in the list's order.
            BACnetUnsigned value = new BACnetUnsigned();
            value.setValue(iv);
            fault_list_bps.add(value);
        }
        ep.setUnsignedFaultListOfValues(fault_list_bps);

        return ep;
    }

    @Override
    public Encodable generateEncodableValue(Object value)
    {
        // Expects value to be an Integer; any other type fails the cast with ClassCastException.
        BACnetUnsigned encodableValue = new BACnetUnsigned(-1, false);
        encodableValue.setValue((Integer) value);
        return encodableValue;
    }

    @Override
    public BACnetPropertyStates generateBACnetPropertyStateForNotification(Encodable value)
    {
        // Copies the number out of value, which must be a BACnetUnsigned, into a new property
        // state using the same unsigned choice as buildEventParameters.
        BACnetPropertyStates bps = new BACnetPropertyStates();
        bps.setCurrentChoice(11); //Unsigned Value Type

        ((BACnetUnsigned) bps.getCurrent()).setValue(((BACnetUnsigned) value).getValue());
        return bps;
    }


    @Override
    public String tsProperty(int propid, int index)
    {
        // Both arrays render as braces around values each followed by a comma, so [3, 5] gives
        // {3,5,} and an empty list gives {}.
        switch (propid)
        {
            case BACnet.PROPID_FAULT_VALUES: // Fault_Values
                final StringBuilder strb = new StringBuilder();
                strb.append("{");
                for (Integer iv : fault_values)
                {
                    strb.append(iv).append(",");
                }
                strb.append("}");
                return strb.toString();

            case BACnet.PROPID_ALARM_VALUES: // Alarm_Values
                final StringBuilder strb2 = new StringBuilder();
                strb2.append("{");
                for (Integer iv : alarm_values)
                {
                    strb2.append(iv).append(",");
                }
                strb2.append("}");
                return strb2.toString();

        }

        return super.tsProperty(propid, index);
    }

}
