/*
 * A multi-state output whose present value is commanded through a 16-slot priority array with a
 * relinquish default, extending MSObject's property handling. Reads and writes of present value,
 * priority array and relinquish default are answered here, and everything else goes to MSObject.
 * getPresentValue overrides the base, so encoding, change notification and monitoring in MSObject
 * all see the commanded value.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.api.CommException;

public class MSOutputObject extends MSObject
{
    Integer relinquish_default = 0;
    /**
     * Slot n-1 holds priority n; null means that priority is relinquished.
     */
    Integer [] priority_array = new Integer[] {null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null};

    public MSOutputObject(int instance) {
        super(instance);
        this.setDescription("multistate-output");
    }

    public int getObjectType() {return 14;}
    public String getShortName() {return "MSO";}

    /**
     * Adds priority-array and relinquish-default to the base's required list. getAllPropids picks
     * this up through the overridden getter.
     */
    private int[] requiredPropidArray= new int[]
    {
        BACnet.PROPID_OBJECT_IDENTIFIER,  // object-identifier
        BACnet.PROPID_OBJECT_NAME,  // object-name
        BACnet.PROPID_OBJECT_TYPE,  // object-type
        BACnet.PROPID_PROPERTY_LIST, // property-list
        BACnet.PROPID_PRESENT_VALUE,  // present-value
        BACnet.PROPID_STATUS_FLAGS, // status-flags
        BACnet.PROPID_EVENT_STATE,  // event-state
        BACnet.PROPID_OUT_OF_SERVICE,  // out-of-service
        BACnet.PROPID_PRIORITY_ARRAY,  // priority-array
        BACnet.PROPID_RELINQUISH_DEFAULT, // relinquish-default
        BACnet.PROPID_NUMBER_OF_STATES   // number-of-states
    };

    public int[] getRequiredPropids() { return requiredPropidArray; }

    public @Override void encodeProperty(BACnetPacket p, int propid, int index) throws CommException
    {
        switch (propid)
        {
        case BACnet.PROPID_PRESENT_VALUE:
            if (this.getPresentValue()==null)
                p.encodeNull(-1);
            else
                p.encodeUnsigned(-1, this.getPresentValue());
            break;
        case BACnet.PROPID_PRIORITY_ARRAY:
            // Index 0 reports the fixed length 16, -1 the whole array with Null for empty slots,
            // and 1..16 a single slot.
            if (index==0)
            {
                p.encodeUnsigned(-1, 16);
            }
            else if (index==-1)
            {
                for (Integer v : priority_array)
                {
                    if (v==null)
                        p.encodeNull(-1);
                    else
                        p.encodeUnsigned(-1, v);
                }
            }
            else
            {
                if (index < 1 || index > priority_array.length)
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, getObjid(), propid, index, -1);
                Integer v = priority_array[index-1];
                if (v==null)
                    p.encodeNull(-1);
                else
                    p.encodeUnsigned(-1, v);
            }
            break;
        case BACnet.PROPID_RELINQUISH_DEFAULT:
            if (relinquish_default==null)
                p.encodeNull(-1);
            else
                p.encodeUnsigned(-1, relinquish_default);
            break;
        default:
            super.encodeProperty(p, propid, index);
        }
    }

    /**
     * A lock wins. Otherwise the first non-null slot from priority 1 downward is returned, and
     * failing that the relinquish default. Example: priority 8 = 2 and priority 16 = 1 gives 2;
     * clearing priority 8 then gives 1.
     */
    public @Override Integer getPresentValue()
    {
        if (this.getLocked())
            return this.getLockedValue();
        for (Integer v : priority_array)
        {
            if (v!=null)
                return v;
        }
        return relinquish_default;
    }

    public @Override void decodeProperty(BACnetPacket p, int propid, int index, int priority)  throws CommException
    {
        switch (propid)
        {
        case BACnet.PROPID_PRESENT_VALUE:
            // A write without a priority lands at 16, the lowest. Application tag 0 is BACnet
            // Null, which clears the slot so lower priorities or the default take over.
            if (priority==-1) priority=16;
            if (priority < 1 || priority > priority_array.length)
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, getObjid(), propid, priority, -1);
            Integer pv = null;
            if (p.isTagType((byte)0))
                p.decodeNull(-1);
            else {
                pv = p.decodeUnsigned(-1);
            }
            // Only the slot changes here; this path does not call OnChange.
            priority_array[priority-1] = pv;
            break;
        case BACnet.PROPID_RELINQUISH_DEFAULT:
            // A Null here leaves the default unchanged.
            if (p.isTagType((byte)0))
                p.decodeNull(-1);
            else
                relinquish_default = p.decodeUnsigned(-1);
            break;
        default:
            super.decodeProperty(p, propid, index, priority);
        }
    }
}
