/*
 * CMnetDataLinkTest is a test data link that answers fixed requests with canned responses through
 * DataLinkTest's mapping. initializeMappings pairs each request with the response at the same
 * index, keyed by the request bytes, with every pair running from address 99 to address 3.
 * Addresses are one-byte CMnetAddresses made from an id.
 */
package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.cmnet.CMnetDataLink;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.DataLinkTest;
import com.callazo.green.commbase.Packet;

public class CMnetDataLinkTest extends DataLinkTest implements CMnetDataLink {
    String[] requests;
    String[] responses;
    
    public void start(String name) {
        super.start(name);
    }
        
    /**
     * createAddress
     *
     * @param id
     * @return Address
     */
    protected Address createAddress(int id) {
        byte[] mac = new byte[1];  // hard-code for now to make key simple -- for testing only.
        // The id is cast to a byte, so 259 wraps to 3 and collides with the target address.
        mac[0] = (byte) id;
        Address addr = new CMnetAddress("", mac);
        return addr;
    }
    
    /**
     * createPacket
     *
     * @param existingBuffer byte[]
     * @param length int
     * @return Packet
     */
    protected Packet createPacket(byte[] existingBuffer, int length) {
        return new CMnetPacket(existingBuffer, length);
    }
        
    public void initializeMappings(Object[] req, Object[] resp) {
        // Both arrays must really be String[], and responses must be at least as long as requests.
        requests = (String[]) req;
        responses = (String[]) resp;
        DataInformation di = null;
        Address target = createAddress(3);  // hard-coded here due to limitations of the method signature.
        Address myAddress = createAddress(99);
        for (int i = 0; i < requests.length; i++) {
            di = new DataInformation(this, myAddress, target, requests[i].getBytes(), responses[i].getBytes());
            mapping.put(DataLinkTest.createKey(requests[i].getBytes()), di);
        }
    }
    
     protected String debugDump(Packet p) {
        StringBuffer sb = new StringBuffer();
        sb.append(new String(p.getData()));

        return sb.toString();
    }

    public void send(CMnetPacket p) {
        super.send(p);
    }
}
