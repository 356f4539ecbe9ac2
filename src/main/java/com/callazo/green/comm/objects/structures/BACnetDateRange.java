/*
 * Writes a start and an end date back to back through each date's own encoder and reads them in
 * the same order with context -1; both dates must be set before encodeProperty is called.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

public class BACnetDateRange
{
    public BACnetDate startDate;
    public BACnetDate endDate;


    public void encodeProperty(ASNBuffer buf) throws CommException
    {
        startDate.encodeProperty(buf);
        endDate.encodeProperty(buf);
    }


    public void decodeProperty(ASNBuffer buf) throws CommException
    {
        byte[] asn = buf.decodeDate(-1);
        startDate = new BACnetDate(asn);

        asn = buf.decodeDate(-1);
        endDate = new BACnetDate(asn);
    }

}
