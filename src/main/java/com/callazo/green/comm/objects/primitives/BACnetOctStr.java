/*
 * Carries an octet string as a Java String, defaulting to empty, and converts it through the
 * buffer's string-based octet string methods under its context tag.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

public class BACnetOctStr extends AbstractEncodable
{
    private String value;

    public BACnetOctStr()
    {
        super();
        value = "";
    }

    public BACnetOctStr(int context, boolean writable)
    {
        super(context, writable);
        value = "";
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException
    {
        // A null value is sent as a null tag; any non-empty string gets one trailing space
        // appended, so "AB" is sent as "AB ".
        if(value == null)
            buf.encodeNull(getContext());
        else
            buf.encodeOctetStringFromString(getContext(),value.isEmpty()?value:value+" ");
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
        this.value = buf.decodeOctetStringIntoString(getContext());
        // Strips one trailing space, so "AB " comes back as "AB"; a string received without that
        // space is kept as it is, and a null result stays null.
        if(value != null && value.endsWith(" "))
            value = value.substring(0,value.length()-1);
    }

    @Override
    public String toString()
    {
        return "OCTSTR:"+value;
    }
}
