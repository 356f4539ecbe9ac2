package com.callazo.green.comm.bacnet.protocol;

/**
 * The WritePropertyMultiple-Error of a device: the error and the first write that failed (object,
 * property and array index, -1 for none).
 */
public class WritePropertyMultipleException extends BACnetErrorException
{
    private final int objid;
    private final int propid;
    private final int index;

    public WritePropertyMultipleException(int reason, int objid, int propid, int index)
    {
        // The array index is shown only when it is not -1: property 85 at index 3 reads "property
        // 85[3]", with no index just "property 85".
        super(reason, "Write property multiple failed at " + BACnet.intToDisplayString(objid)
                + " property " + propid + (index != -1 ? "[" + index + "]" : ""));
        this.objid = objid;
        this.propid = propid;
        this.index = index;
    }

    public int getObjid()
    {
        return objid;
    }

    public int getPropid()
    {
        return propid;
    }

    public int getIndex()
    {
        return index;
    }
}
