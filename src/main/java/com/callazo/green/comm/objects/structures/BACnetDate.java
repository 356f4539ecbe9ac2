/*
 * Wraps a date content object and converts it to and from the ASN date bytes the buffer handles;
 * the byte-array constructor lets other structures build a date from bytes they have already
 * decoded, without passing a context.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.objects.primitives.AbstractEncodable;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDateContent;

public class BACnetDate extends AbstractEncodable
{
    CJDateContent date = new CJDateContent();

    public BACnetDate()
    {
        super();
    }

    public BACnetDate(int context, boolean writable)
    {
        super(context, writable);
    }

    public BACnetDate(byte[] asn)
    {
        this.date = new CJDateContent();
        date.fromASN(asn);
    }

    public CJDateContent getDate()
    {
        return date;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException
    {
        buf.encodeDate(getContext(), date.toASN(),4);
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
        // Decoding replaces the date object and does not fill the existing one, so a reference
        // taken earlier from getDate keeps the old value.
        byte[] asn = buf.decodeDate(getContext());
        date = new CJDateContent();
        date.fromASN(asn);
    }

    public void setDate(CJDateContent date)
    {
        this.date = date;
    }

    @Override
    public String toString()
    {
        return "DATE:"+date.toString();
    }

}
