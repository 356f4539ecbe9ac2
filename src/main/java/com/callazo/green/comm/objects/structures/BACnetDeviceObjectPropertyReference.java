/*
 * Encodes and decodes a reference to one property of one object, optionally naming an array index
 * and the owning device, as the tagged sequence outlined in encodeProperty. The optional fields
 * use -1 as their absent marker: the array index defaults to -1, and the device id defaults to a
 * device identifier built with instance -1.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.objects.primitives.AbstractEncodable;
import com.callazo.green.commbase.api.CommException;

public class BACnetDeviceObjectPropertyReference extends AbstractEncodable
{
    int objid;
    int propid;
    int array_index = -1;
    int devid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, -1);

    public BACnetDeviceObjectPropertyReference()
    {
        super();
    }

    public BACnetDeviceObjectPropertyReference(int context, boolean writable)
    {
        super(context, writable);
    }

    public BACnetDeviceObjectPropertyReference(int objid, int propid, int index, int devid)
    {
        this.objid = objid;
        this.propid = propid;
        this.array_index = index;
        this.devid = devid;
    }

    public int getObjectId()
    {
        return objid;
    }
    public int getPropertyId()
    {
        return propid;
    }
    public int getDeviceId()
    {
        return devid;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException
    {
        /*
        DeviceObjectPropertyReference ::= Sequence{
                objectIdentifier        BACnetObjectIdentifier          - Tag 0
                propertyIdentifier      BACnetPropertyIdentifier        - Tag 1
                propertyArrayIndex      Unsigned OPTIONAL               - Tag 2
                deviceIdentifier        BACnetObjIdentifier OPTIONAL    - Tag 3
        }
         */
        buf.encodeObjectId(0,objid);
        // The property id goes out as an enumerated value under tag 1, and decodeProperty reads it
        // back with the matching enumerated call.
        buf.encodeEnumerated(1,propid);

        if(array_index != -1)
            buf.encodeUnsigned(2,array_index);

        // The device tag is left out when the whole id is -1 or its instance part reads as -1, so
        // a reference that names no particular device carries no tag 3.
        if(devid != -1 && BACnet.getObjidInstance(devid) != -1)
            buf.encodeObjectId(3,devid);
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
        objid = buf.decodeObjectId(0);
        propid = buf.decodeEnumerated(1);
        // Each optional tag is read only when the next tag matches; otherwise the field keeps its
        // current value, such as the -1 default on a fresh instance.
        if(buf.isContext(2))
            array_index = buf.decodeUnsigned(2);
        if(buf.isContext(3))
            devid = buf.decodeObjectId(3);
    }

    @Override
    public String toString()
    {
        return "DeviceObjectPropertyReference:[{"+BACnet.intToDisplayString(devid)+","+BACnet.intToDisplayString(objid)+","+propid+","+array_index+"}]";
    }
}
