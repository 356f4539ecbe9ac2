/*
 * Test data link that answers canned BACnet requests. initializeMappings stores each request byte
 * array with its response in the inherited mapping, keyed by createKey of the request, together
 * with addresses built from ids 99 and 3. Packets and addresses it creates are BACnetPacket and
 * BACnetAddress objects, and send and start pass straight to DataLinkTest.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.DataLinkTest;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;

public  class BACnetDataLinkTest extends DataLinkTest implements BACnetDataLink
{
	Address myAddress = new BACnetAddress(0, null);
	byte[][] requests;
	byte[][] responses;

    protected Packet createPacket(byte[] buffer, int len)
    {
        return new BACnetPacket(buffer, len);
    }

    public void send(BACnetPacket p)
    {
        super.send(p);
    }

    public void start(String name, BACnetProtocol unused) throws CommException
    {
        super.start(name);
    }

    public boolean isHalfRouter()
    {
        return false;
    }

    /**
     * The id is cast to a single byte, so 3 and 99 give one-byte MACs, and 256 would give the same
     * MAC as 0.
     */
    protected Address createAddress(int id)
	{
		byte[] mac = new byte[1];
		mac[0] = (byte)id;
		Address addr = new BACnetAddress(0, mac, null);
		return addr;
	}
	public void DL_CONNECT_request() {}
	public void DL_DISCONNECT_request() {}

	public void initializeMappings(Object[] req, Object[] resp)
	{
		// Both arrays must really hold byte[] elements, and resp must be at least as long as req,
		// or the cast or the loop throws.
		requests = (byte[][])req;
		responses = (byte[][])resp;
		DataInformation di = null;
		Address target = createAddress(3);
		Address myAddress = createAddress(99);
		for (int i=0; i<req.length; i++)
		{
			di = new DataInformation(this, myAddress, target, requests[i], responses[i]);
			mapping.put(createKey(requests[i]), di);
		}
	}
}
