/*
 * Models a commandable binary output whose present value comes from a 16-slot priority array and a
 * relinquish default, replacing the base class's present-value rule. Present-value writes fill or
 * clear one slot instead of setting the base field, and getPresentValue reports the first filled
 * slot. Priority-array, relinquish-default and present-value are encoded here, and every other
 * property falls through to BinaryObject.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.api.CommException;

/**
 * BACnet Binary Output object
 */

public class BinaryOutputObject extends BinaryObject {

    /**
     * Reported only when all 16 priority slots are empty and the object is not locked.
     */
    Integer relinquish_default = 0;//BACNET_BINARY_INACTIVE
    /**
     * Slot 0 holds priority 1 and slot 15 holds priority 16; null marks a priority as
     * relinquished, and lower slots win in getPresentValue.
     */
    Integer priority_array[] = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};

    public BinaryOutputObject(int instance) {
        super(instance);
        setDescription("binary-output");
    }

    @Override
    public int getObjectType() {
        return 4;
    }

    public String getDescription() {
        // Returns a constant rather than the description field, so a later description restore
        // does not show here.
        return "binary-output";
    }

    @Override
    public String getShortName() {
        return "BO";
    }

    // object-identifier, object-name, object-type, property-list, present-value, status-flags,
    // event-state, out-of-service, priority-array, relinquish-default, polarity
    private int[] requiredPropidArray =
            {BACnet.PROPID_OBJECT_IDENTIFIER,
                    BACnet.PROPID_OBJECT_NAME,
                    BACnet.PROPID_OBJECT_TYPE,
                    BACnet.PROPID_PROPERTY_LIST,
                    BACnet.PROPID_PRESENT_VALUE,
                    BACnet.PROPID_STATUS_FLAGS,
                    BACnet.PROPID_EVENT_STATE,
                    BACnet.PROPID_OUT_OF_SERVICE,
                    BACnet.PROPID_PRIORITY_ARRAY,
                    BACnet.PROPID_RELINQUISH_DEFAULT,
                    BACnet.PROPID_POLARITY
            };

    @Override
    public int[] getRequiredPropids() {
        return requiredPropidArray;
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case BACnet.PROPID_PRESENT_VALUE: {
                if (getPresentValue() == null)
                    p.encodeNull(-1);
                else
                    p.encodeEnumerated(-1, getPresentValue());
                break;
            }
            case BACnet.PROPID_PRIORITY_ARRAY: {
                // Index 0 asks for the array length, always 16; -1 encodes all sixteen slots in
                // order; 1 to 16 select one slot, and any other index is refused as
                // unknown-property.
                if (index == 0)
                    p.encodeUnsigned(-1, 16);//fixed size array for now
                else if (index == -1) {
                    for (Integer v : priority_array) {
                        if (v == null)
                            p.encodeNull(-1);
                        else
                            p.encodeEnumerated(-1, v);
                    }
                } else {
                    if (index < 1 || index > priority_array.length)
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, getObjid(), propid, index, -1);
                    Integer v = priority_array[index - 1];//list start at 1
                    if (v == null)
                        p.encodeNull(-1);
                    else
                        p.encodeEnumerated(-1, v);
                }
                break;
            }
            case BACnet.PROPID_RELINQUISH_DEFAULT: {
                if (relinquish_default == null)
                    p.encodeNull(-1);
                else
                    p.encodeEnumerated(-1, relinquish_default);
                break;
            }
            default:
                super.encodeProperty(p, propid, index);
        }
    }

    @Override
    public Integer getPresentValue() {
        if (getLocked())
            return getLockedValue();
        for (Integer v : priority_array) {
            if (v != null)
                return v;
        }
        return relinquish_default;
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch (propid) {
            case BACnet.PROPID_PRESENT_VALUE: {
                // Example: a write of 1 with no priority lands in priority_array[15]; a restore
                // also passes -1 and so lands there too.
                if (priority == -1) // no priority given: use the lowest
                    priority = 16;
                if (priority < 1 || priority > priority_array.length)
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, getObjid(), propid, index, -1);

                Integer pv = null;
                // A null tag (tag type 0) relinquishes the slot. This path notifies no listener
                // and leaves the base present_value field unchanged.
                if (p.isTagType((byte) 0))
                    p.decodeNull(-1);
                else
                    pv = p.decodeEnumerated(-1);
                priority_array[priority - 1] = pv;
                break;
            }
            case BACnet.PROPID_RELINQUISH_DEFAULT:
                // A null write is decoded but leaves the current default in place, so
                // relinquish_default never becomes null through this path.
                if (p.isTagType((byte) 0))
                    p.decodeNull(-1);
                else
                    relinquish_default = p.decodeEnumerated(-1);
                break;
            default:
                super.decodeProperty(p, propid, index, priority);
                break;
        }
    }
}
