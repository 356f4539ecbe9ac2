package com.callazo.green.comm.bacnet.service;

/**
 * Container for one property of one object: the request arguments of a read, write, add or
 * remove list element service (property id, array index, write priority) and, in the buffer, the
 * value written or the value read back.
 */
public class BACnetPropertyContainer extends BACnetContainer
{
    private int propid;
    /**
     * -1 means none for both index and priority; getEncodedSize and toString test for exactly -1.
     */
    private int index = -1;
    private int priority = -1;

    /**
     * @param sdevid device id as text (e.g. "DEV:1234")
     * @param sobjid object id as text
     * @param propid property identifier
     * @param index array index, -1 for none
     * @param priority write priority 1-16, -1 for none
     */
    public BACnetPropertyContainer(String sdevid, String sobjid, int propid, int index, int priority)
    {
        super(sdevid, sobjid);
        this.propid = propid;
        this.index = index;
        this.priority = priority;
    }

    public BACnetPropertyContainer(int devid, int objid, int propid, int index, int priority)
    {
        // Numeric ids are set directly, with no text to parse.
        setDevid(devid);
        setObjid(objid);
        this.propid = propid;
        this.index = index;
        this.priority = priority;
    }

    public int getPropertyId()
    {
        return propid;
    }

    public void setPropertyId(int propid)
    {
        this.propid = propid;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    /**
     * Octets this property takes in a WritePropertyMultiple request: the property id tag (up to
     * 5), the index (up to 5), the opening and closing tags of the value, the value, and the
     * priority (2).
     */
    public int getEncodedSize()
    {
        // Example: index 3, a 4-octet value and priority 8 give 5 + 2 + 5 + 4 + 2 = 18. This is an
        // upper bound, since the id and index may take fewer than 5 octets.
        int size = 5 + 2;
        if (index != -1) size += 5;
        if (getBuffer() != null) size += getBuffer().getBufferSize();
        if (priority != -1) size += 2;
        return size;
    }

    public String toString()
    {
        return whoIs() + " Prop=" + propid + (index != -1 ? "[" + index + "]" : "")
                + (priority != -1 ? " Priority=" + priority : "");
    }
}
