/*
 * Holds the IP settings shared by the IPv4 and IPv6 network port objects: IP mode, UDP port, the
 * foreign-device BBMD host and port, and the subscription lifetime. Getters turn the BACnet data
 * wrappers into plain Java values. The two protected factory methods build the host-and-port
 * value, one from a communication Address and one from a host string. Both fall back to an empty
 * host with port 0 on null. Fields are protected so subclass property lambdas can read and replace
 * them directly.
 */
package com.callazo.green.core.comm.connection.netport;

import com.callazo.green.addonsupport.bacnet.data.BACnetHostAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetHostNPort;
import com.callazo.green.addonsupport.bacnet.data.BACnetIPMode;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CJCommUtility;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public abstract class BACnetIpNetworkPortObject extends BACnetNetworkPortObject{
    protected BACnetIPMode bacnetIpMode = new BACnetIPMode(BACnetIPMode.Values.normal);
    /**
     * 47808 is the standard BACnet/IP UDP port; the factory methods below also use it as the
     * default port.
     */
    protected BACnetUnsigned bacnetUdpPort = new BACnetUnsigned(47808);
    /**
     * Runs during field initialization, before any subclass constructor body; a null argument
     * touches no instance state and yields an empty host with port 0, so the FD getters have an
     * object to read before any setter runs.
     */
    protected BACnetHostNPort bbmdFDAddress = createBACnetAddress(null);
    protected BACnetUnsigned fdSubscriptionLifetime = new BACnetUnsigned(0);


    public BACnetIpNetworkPortObject(int instance, String name, BACnetNetworkType networkType) {
        this(instance, name, networkType, false);
    }
    public BACnetIpNetworkPortObject(int instance, String name, BACnetNetworkType networkType, boolean isNPOWritable) {
        super(instance, name, networkType, isNPOWritable);
    }

    public int getPort() {
        return bacnetUdpPort.asInt();
    }

    public void setPort(int port) {
        bacnetUdpPort = new BACnetUnsigned(port);
    }

    public int getBACnetIPMode() {
        return bacnetIpMode.getValueNumber();
    }

    public int getFDSubscriptionLifetime() {
        return fdSubscriptionLifetime.getBigInteger().intValue();
    }
    /**
     * Reports which host form, IP octets or name, the stored value holds, which tells whether
     * getFDAddress or getFDHostName matches it.
     */
    public BACnetHostAddress.Choice getFDHostChoice() {
        return bbmdFDAddress.getHostAddress().getChoice();
    }
    public byte[] getFDAddress() {
        return bbmdFDAddress.getHostAddress().getHostIpAddress().getValue();
    }

    public String getFDHostName() {
        return bbmdFDAddress.getHostAddress().getHostName().getValue();
    }

    public int getFDAddressPort() {
        return bbmdFDAddress.getHostPort().asInt();
    }

    @NotNull
    protected BACnetHostNPort createBACnetAddress(Address address) {
        if (address == null) {
            return new BACnetHostNPort(new BACnetHostAddress(), new BACnetUnsigned(0));
        }
        // The MAC bytes give both parts: the IP comes from getAddressFromMac, and the port is read
        // from the same bytes, with 47808 if none is found.
        byte[] mac = address.getMacAddress();
        byte[] ipAddress = getAddressFromMac(mac);
        int ipPort = CJCommUtility.getPortFromIPAddress(mac, 47808);
        BACnetHostAddress hostAddressObject = new BACnetHostAddress(new BACnetOctetString(ipAddress));
        BACnetUnsigned portObject = new BACnetUnsigned(ipPort);
        return new BACnetHostNPort(hostAddressObject, portObject);
    }

    @NotNull
    protected BACnetHostNPort createBACnetHost(String host) {
        if (host == null) {
            return new BACnetHostNPort(new BACnetHostAddress(), new BACnetUnsigned(0));
        }
        // The whole host string is stored as the name, and only the port is parsed out of it, with
        // 47808 as the default.
        int ipPort = CJCommUtility.getPortFromIPAddress(host, 47808);
        BACnetHostAddress hostAddressObject = new BACnetHostAddress(new BACnetString(host));
        BACnetUnsigned portObject = new BACnetUnsigned(ipPort);
        return new BACnetHostNPort(hostAddressObject, portObject);
    }

    /**
     * A 6-byte MAC is taken as 4 IPv4 bytes followed by a 2-byte port, so only the first 4 are
     * copied; any other length is returned as the same array, not a copy.
     */
    private byte[] getAddressFromMac(byte[] mac) {
        if(mac.length == 6) { // IPv4 address followed by port
            return Arrays.copyOf(mac, 4);
        }
        return mac;
    }
}
