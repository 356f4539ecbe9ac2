package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties to write to one object in a WritePropertyMultiple request: a list of
 * BACnetPropertyContainers of that object, each holding its value in its buffer.
 */
public class BACnetObjectPropertyContainer extends BACnetContainer
{
    private final List<BACnetPropertyContainer> valuePairs = new ArrayList<BACnetPropertyContainer>();

    public BACnetObjectPropertyContainer(String sdevid, String sobjid)
    {
        super(sdevid, sobjid);
    }

    /**
     * Adds a property of this object.
     * @throws CJException when the property belongs to another object
     */
    public void addValuePair(BACnetPropertyContainer pc) throws CJException
    {
        // Only the object id is compared; the device id is not checked.
        if (pc.getObjid() != getObjid())
            throw new CJException("Property of " + BACnet.intToDisplayString(pc.getObjid())
                    + " cannot be written with object " + BACnet.intToDisplayString(getObjid()));
        valuePairs.add(pc);
    }

    public List<BACnetPropertyContainer> getValuePairList()
    {
        return valuePairs;
    }

    /**
     * @return the octets the properties take in a WritePropertyMultiple request
     */
    public int getPropertySize()
    {
        int size = 0;
        // This sums each property's upper-bound estimate, so the total may exceed the real
        // encoding. With no properties it is 0.
        for (BACnetPropertyContainer pc : valuePairs)
            size += pc.getEncodedSize();
        return size;
    }

    public String toString()
    {
        return whoIs() + " " + valuePairs.size() + " properties";
    }
}
