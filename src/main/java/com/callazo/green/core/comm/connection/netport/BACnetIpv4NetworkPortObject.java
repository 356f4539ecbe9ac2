/*
 * Presents an IPv4 network port as a BACnet object. The constructor registers each property with
 * the inherited objectBuilder as a supplier lambda and then builds bacnetObjectProperties, so a
 * read returns whatever field value is current at that moment. When the port is writable, the
 * mode, foreign-device address and lifetime also get writer lambdas that replace the field and set
 * changesPending; otherwise they are read-only. The DNS and DHCP properties return fixed empty or
 * zero values. setIpAddress also derives the inherited MAC address from the IP and the current UDP
 * port. Equality and hashing use the IP address, UDP port and instance.
 */
package com.callazo.green.core.comm.connection.netport;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectBuilder;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetHostNPort;
import com.callazo.green.addonsupport.bacnet.data.BACnetIPMode;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.object.NetworkPortPropertyDefinitions;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CJCommUtility;

import java.util.Arrays;

public class BACnetIpv4NetworkPortObject extends BACnetIpNetworkPortObject {
    /**
     * All three start as four zero bytes until a setter replaces them.
     */
    private BACnetOctetString ipAddress = new BACnetOctetString(new byte[4]);
    private BACnetOctetString ipSubnetMask = new BACnetOctetString(new byte[4]);
    private BACnetOctetString ipDefaultGateway = new BACnetOctetString(new byte[4]);

    public BACnetIpv4NetworkPortObject(int instance, String name, boolean isNPOWritable) {
        super(instance, name, BACnetNetworkType.IPv4, isNPOWritable);

        // Properties are defined before create() so that the built property set includes them.
        defineBACnetIPV4Properties(objectBuilder);
        bacnetObjectProperties = objectBuilder.create();
    }
    private void defineBACnetIPV4Properties(BACnetObjectBuilder builder) {
        // The suppliers read the field at call time, so values set later by the setters below show
        // up in reads without rebuilding.
        builder.requiredProperty(NetworkPortPropertyDefinitions.ipAddress, () -> ipAddress);
        builder.requiredProperty(NetworkPortPropertyDefinitions.bacnetIpUdpPort,() -> bacnetUdpPort);
        builder.requiredProperty(NetworkPortPropertyDefinitions.ipSubnetMask,  () ->  ipSubnetMask);
        builder.requiredProperty(NetworkPortPropertyDefinitions.ipDefaultGateway,  () ->  ipDefaultGateway);
        if(isNPOWritable()) {
            builder.requiredWritableProperty(NetworkPortPropertyDefinitions.bacnetIpMode , ()  ->  bacnetIpMode, (BACnetAny value) -> {
                BACnetIPMode newMode = (BACnetIPMode)value;
                // BBMD is rejected with a property/value-out-of-range error before any assignment,
                // so the field and changesPending stay as they were; all other modes are accepted.
                if(BACnetIPMode.Values.bbmd == newMode.getValue()) throw new BACnetException(ErrorClasses.property, ErrorCodes.valueOutOfRange, "BBMD mode is not allowed.");
                bacnetIpMode = newMode;
                changesPending = BACnetBoolean.TRUE;
            });
            builder.requiredWritableProperty(NetworkPortPropertyDefinitions.fdBbmdAddress, () -> bbmdFDAddress, (BACnetAny value) -> {
                // The value is stored as cast, with no check of its contents; like the other
                // writers, it marks changesPending.
                BACnetHostNPort newAddress = (BACnetHostNPort) value;
                bbmdFDAddress = newAddress;
                changesPending = BACnetBoolean.TRUE;
            });
            builder.requiredWritableProperty(NetworkPortPropertyDefinitions.fdSubscriptionLifetime, () -> fdSubscriptionLifetime, (BACnetAny value) -> {
                BACnetUnsigned newLifetime = (BACnetUnsigned) value;
                fdSubscriptionLifetime = newLifetime;
                changesPending = BACnetBoolean.TRUE;
            });
        }
        else  {
            builder.requiredProperty(NetworkPortPropertyDefinitions.bacnetIpMode , ()  ->  bacnetIpMode);
            builder.requiredProperty(NetworkPortPropertyDefinitions.fdBbmdAddress, () -> bbmdFDAddress);
            builder.requiredProperty(NetworkPortPropertyDefinitions.fdSubscriptionLifetime, () -> fdSubscriptionLifetime);
        }
        // Each read builds a new empty array; the DHCP properties that follow report DHCP
        // disabled, zero lease times and an all-zero server address.
        builder.requiredProperty((PropertyDefinition) NetworkPortPropertyDefinitions.ipDnsServer,  () ->  new BACnetArray<BACnetOctetString>());
        builder.requiredProperty(NetworkPortPropertyDefinitions.ipDhcpEnable,  () ->  BACnetBoolean.FALSE);
        builder.requiredProperty(NetworkPortPropertyDefinitions.ipDhcpLeaseTime,  () ->  new BACnetUnsigned(0));
        builder.requiredProperty(NetworkPortPropertyDefinitions.ipDhcpLeaseTimeRemaining,  () ->  new BACnetUnsigned(0));
        builder.requiredProperty(NetworkPortPropertyDefinitions.ipDhcpServer,  () ->  new BACnetOctetString(new byte[4]));
    }

    public BACnetIPMode.Values getBACnetIpMode(){
        return bacnetIpMode.getValue();
    }

    /**
     * Unlike the writer lambdas, the setters here leave changesPending unchanged.
     */
    public void setBACnetIpMode(BACnetIPMode.Values mode) {
        bacnetIpMode = new BACnetIPMode(mode);
    }

    public byte[] getIpAddress() {
        return ipAddress.getValue();
    }

    public void setIpAddress(byte[] address) {
        ipAddress = new BACnetOctetString(address);
        // The MAC uses the UDP port as it is at this call; a later setPort does not change it, so
        // set the port first.
        setMacAddress(CJCommUtility.addPortToIPAddress(address, bacnetUdpPort.asInt()));
    }

    public byte[] getIpSubnetMask() {
        return ipSubnetMask.getValue();
    }

    public void setIpSubnetMask(byte[] subnet) {
        ipSubnetMask = new BACnetOctetString(subnet);
    }

    public byte[] getIpDefaultGateway() {
        return ipDefaultGateway.getValue();
    }

    public void setIpDefaultGateway(byte[] gateway) {
        ipDefaultGateway = new BACnetOctetString(gateway);
    }

    public void setFDAddress(Address address){
        // A null address resets the FD host to empty with port 0.
        bbmdFDAddress = createBACnetAddress(address);
    }

    public void setFDAddress(String host){
        bbmdFDAddress = createBACnetHost(host);
    }

    public void setFdSubscriptionLifetime(int lifetime){
        fdSubscriptionLifetime = new BACnetUnsigned(lifetime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means an instance is never equal to an instance of a subclass.
        if (o == null || getClass() != o.getClass()) return false;

        BACnetIpv4NetworkPortObject that = (BACnetIpv4NetworkPortObject) o;

        // Only port, instance and IP bytes are compared; the IP bytes are compared by content. The
        // mask, gateway, mode and FD settings do not affect equality.
        if (getPort() != that.getPort()) return false;
        if (getInstance() != that.getInstance())return false;
        return Arrays.equals(getIpAddress(), that.getIpAddress());
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, so equal objects hash alike.
        int result = Arrays.hashCode(getIpAddress());
        result = 31 * result + getPort();
        result = 31 * result + getInstance();
        return result;
    }
}
