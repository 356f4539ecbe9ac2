/*
 * Encodes and decodes a reference to an object together with an optional device identifier, using
 * context tag 0 for the device and tag 1 for the object. The device id defaults to a device-type
 * identifier built with instance -1, and the encoder omits tag 0 when the id or its instance part
 * is -1.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.objects.primitives.AbstractEncodable;
import com.callazo.green.commbase.api.CommException;

public class BACnetDeviceObjectReference extends AbstractEncodable
{
    int devid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, -1);
    int objid;

    public BACnetDeviceObjectReference()
    {
        super();
    }

    public BACnetDeviceObjectReference(int context, boolean writable)
    {
        super(context, writable);
    }

    /**
     * Takes the device id first, in the same order the tags are written.
     */
    public BACnetDeviceObjectReference(int devid, int objid)
    {
        this.devid = devid;
        this.objid = objid;
    }

    public int getDeviceId()
    {
        return devid;
    }

    public int getObjectId()
    {
        return objid;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException
    {
        /*
        BACnetDeviceObjectReference ::= Sequence{
                deviceIdentifier    BACnetObjectIdentifier optional - Tag 0
                objectIdentifier    BACnetObjectIdentifier          - Tag 1
        }
         */

        // Tag 0 is written before tag 1, in the order of the schema above.
        if(devid != -1 && BACnet.getObjidInstance(devid) != -1)
            buf.encodeObjectId(0, devid);
        buf.encodeObjectId(1, objid);
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
        // Reads the optional tag 0 first, matching the encoder, then the object id.
        if(buf.isContext(0))
            devid = buf.decodeObjectId(0);
        // Tag 1 is required, so the object id is read unconditionally; when tag 0 is absent, devid
        // keeps its earlier value, which is the default on a fresh instance.
        objid = buf.decodeObjectId(1);
    }

    @Override
    public String toString()
    {
        return "DeviceObjectPropertyReference:[{"+BACnet.intToDisplayString(devid)+","+BACnet.intToDisplayString(objid)+",";
    }
}
