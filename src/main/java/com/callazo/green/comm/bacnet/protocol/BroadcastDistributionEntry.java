/*
 * Holds one broadcast distribution table entry: a name, an IPv4 address, a UDP port, a mask, and
 * the address and port joined into the six bytes that BVLC packets carry. The constructors and
 * setAddress keep the joined form in step with address and port.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.common.CJIO;

public class BroadcastDistributionEntry {
    int port;
    String name;
    byte[] addr, broadcast, addressAndPort;

    /**
     * Takes the address with its two port bytes already appended. For a.b.c.d followed by 0xBA
     * 0xC0, addressAndPort keeps all six bytes and addr the first four, and the port comes from
     * CJCommUtility, which is also passed 47808, the standard BACnet/IP port.
     */
    public BroadcastDistributionEntry(String name, byte[] addr, byte[] broadcast)
    {
        this.name = name;
        this.addressAndPort = new byte[addr.length];
        this.addr = new byte[addr.length-2];
        System.arraycopy(addr, 0, this.addressAndPort, 0, addr.length);
        this.broadcast = broadcast;
        this.port = CJCommUtility.getPortFromIPAddress(addr, 47808);
        System.arraycopy(addr, 0, this.addr, 0, addr.length - 2);
    }

    public BroadcastDistributionEntry(int port, String name, byte[] addr, byte[] broadcast) {

        this.port = port;
        this.name = name;
        this.addr = addr;
        this.broadcast = broadcast;
        this.addressAndPort = combineAddressAndPort(addr, port);
    }

    /*
     * When supplied with an IP address, this method returns a byte array with the passed port
     * appended to the supplied resolved address. This is required for the BDT because the IP address
     * and port number must be read/written to/from the packet as one 6 byte unit.
     */
    private byte[] combineAddressAndPort(byte[] newAddr, int newPort) {
        // The port goes high byte first: 47808 is 0xBAC0, giving 0xBA then 0xC0 after the address
        // bytes.
        byte[] p = new byte[2];
        p[0] = (byte) (newPort >>> 8);
        p[1] = (byte) newPort;

        byte[] newAddressAndPort = new byte[newAddr.length + p.length];
        System.arraycopy(newAddr, 0, newAddressAndPort, 0, newAddr.length);
        System.arraycopy(p, 0, newAddressAndPort, newAddr.length, p.length);
        return newAddressAndPort;
    }

    public byte[] getAddressAndPort() {
        return addressAndPort;
    }

    public byte[] getAddress() {
        return addr;
    }

    /**
     * The joined form is rebuilt with the current port, so both fields stay consistent.
     */
    public void setAddress(byte[] _addr) {
        addr = _addr;
        addressAndPort = combineAddressAndPort(addr, port);
    }

    public int getPort() {
        return port;
    }

    public byte[] getMask() {
        return broadcast;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Compares against address plus port, so otherMac must include the two port bytes too; two
     * nulls count as equal.
     */
    public boolean isMacComponentEqual(byte[] otherMac) {
        if (this.addressAndPort == null && otherMac == null)
            return true;
        if (this.addressAndPort == null || otherMac == null)
            return false;
        if (this.addressAndPort.length != otherMac.length)
            return false;
        for (int i = 0; i < this.addressAndPort.length; i++) {
            if (this.addressAndPort[i] != otherMac[i])
                return false;
        }
        return true;
    }

    public String toString() {
        StringBuilder s = new StringBuilder();
        if (this.getAddressAndPort() != null)
            s.append(CJIO.byteArrayToString(this.getAddressAndPort()));
        s.append(" ");
        if (this.getMask() != null)
            s.append(CJIO.byteArrayToString(this.getMask()));
        return s.toString();
    }
}
