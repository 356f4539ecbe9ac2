package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.api.CommException;

public class MSOutputObject extends MSObject
{
    Integer relinquish_default = 0;
    Integer [] priority_array = new Integer[] {null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null};

    public MSOutputObject(int instance) {
        super(instance);
        this.setDescription("multistate-output");
    }

    public int getObjectType() {return 14;}
    public String getShortName() {return "MSO";}

    private int[] requiredPropidArray= new int[]
    {
        75,  // object-identifier
        77,  // object-name
        79,  // object-type
        371, // property-list
        85,  // present-value
        111, // status-flags
        36,  // event-state
        81,  // out-of-service
        87,  // priority-array
        104, // relinquish-default
        74   // number-of-states
    };

    public int[] getRequiredPropids() { return requiredPropidArray; }

    public @Override void encodeProperty(BACnetPacket p, int propid, int index) throws CommException
    {
        switch (propid)
        {
        case 85:
            if (this.getPresentValue()==null)
                p.encodeNull(-1);
            else
                p.encodeUnsigned(-1, this.getPresentValue());
            break;
        case 87:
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
        case 104:
            if (relinquish_default==null)
                p.encodeNull(-1);
            else
                p.encodeUnsigned(-1, relinquish_default);
            break;
        default:
            super.encodeProperty(p, propid, index);
        }
    }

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
        case 85:
            if (priority==-1) priority=16;
            if (priority < 1 || priority > priority_array.length)
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, getObjid(), propid, priority, -1);
            Integer pv = null;
            if (p.isTagType((byte)0))
                p.decodeNull(-1);
            else {
                pv = p.decodeUnsigned(-1);
            }
            priority_array[priority-1] = pv;
            break;
        case 104:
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
