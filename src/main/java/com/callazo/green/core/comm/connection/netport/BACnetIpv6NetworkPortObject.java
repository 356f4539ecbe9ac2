/*
 * Presents an IPv6 network port as a BACnet object, using the same builder pattern as the IPv4
 * port. The constructor stores the device instance and data link, registers supplier lambdas and
 * writer lambdas, and builds bacnetObjectProperties. When the port is writable, the mode and
 * foreign-device settings get writers that set changesPending. Unlike IPv4, the MAC address set by
 * setIpAddress is a virtual MAC derived from the device instance. The virtual MAC address table
 * property is rebuilt on each read from the data link's table.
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
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.data.BACnetVmacEntry;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressVMACImpl;
import com.callazo.green.addonsupport.bacnet.object.NetworkPortObjectDefinition;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.protocol.BACnetVirtualMACAddress;
import com.callazo.green.commbase.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BACnetIpv6NetworkPortObject extends BACnetIpNetworkPortObject {
    /**
     * Addresses start as 16 zero bytes, and the prefix length starts at 64.
     */
    private BACnetOctetString ipAddress = new BACnetOctetString(new byte[16]);
    private BACnetArray<BACnetOctetString> ipDnsServer = new BACnetArray<>();
    private BACnetUnsigned prefixLength = new BACnetUnsigned(64);
    private BACnetOctetString ipDefaultGateway = new BACnetOctetString(new byte[16]);
    private BACnetOctetString multicastAddress = new BACnetOctetString(new byte[16]);

    /**
     * May be null, in which case the virtual MAC table property reads as an empty list.
     */
    private BACnetDataLink dataLink;
    /**
     * Fixed at construction; it is the only input to the virtual MAC that setIpAddress assigns.
     */
    private final int deviceInstance;

    public BACnetIpv6NetworkPortObject(int instance, String name, int deviceInstance, BACnetDataLink dataLink, boolean isNpoWritable) {
        super(instance, name, BACnetNetworkType.IPv6, isNpoWritable);
        // Both fields are assigned before the properties are defined and built.
        this.deviceInstance = deviceInstance;
        this.dataLink = dataLink;

        defineBACnetIPV6Properties(objectBuilder);
        bacnetObjectProperties = objectBuilder.create();
    }

    private void defineBACnetIPV6Properties(BACnetObjectBuilder builder) {
        if (isNPOWritable()) {
            builder.requiredWritableProperty(NetworkPortObjectDefinition.ipv6Mode, () -> bacnetIpMode, (BACnetAny value) -> {
                BACnetIPMode newMode = (BACnetIPMode) value;
                // BBMD is refused here too, with the field and changesPending left unchanged.
                if (BACnetIPMode.Values.bbmd == newMode.getValue())
                    throw new BACnetException(ErrorClasses.property, ErrorCodes.valueOutOfRange, "BBMD mode is not allowed.");
                bacnetIpMode = newMode;
                changesPending = BACnetBoolean.TRUE;
            });
            builder.requiredWritableProperty(NetworkPortObjectDefinition.fdBbmdAddress, () -> bbmdFDAddress, (BACnetAny value) -> {
                BACnetHostNPort newAddress = (BACnetHostNPort) value;
                bbmdFDAddress = newAddress;
                changesPending = BACnetBoolean.TRUE;
            });
            builder.requiredWritableProperty(NetworkPortObjectDefinition.fdSubscriptionLifetime, () -> fdSubscriptionLifetime, (BACnetAny value) -> {
                BACnetUnsigned newLifetime = (BACnetUnsigned) value;
                fdSubscriptionLifetime = newLifetime;
                changesPending = BACnetBoolean.TRUE;
            });
        }
        else  {
            builder.requiredProperty(NetworkPortObjectDefinition.ipv6Mode, ()  ->  bacnetIpMode);
            builder.requiredProperty(NetworkPortObjectDefinition.fdBbmdAddress, () -> bbmdFDAddress);
            builder.requiredProperty(NetworkPortObjectDefinition.fdSubscriptionLifetime, () -> fdSubscriptionLifetime);
        }
        // The remaining properties are read-only, whatever the writable flag.
        builder.requiredProperty(NetworkPortObjectDefinition.ipv6Address, () -> ipAddress);
        builder.requiredProperty(NetworkPortObjectDefinition.bacnetIpv6UdpPort,() -> bacnetUdpPort);
        builder.requiredProperty(NetworkPortObjectDefinition.ipv6PrefixLength,  () ->  prefixLength);
        builder.requiredProperty(NetworkPortObjectDefinition.ipv6DefaultGateway,  () ->  ipDefaultGateway);
        builder.requiredProperty(NetworkPortObjectDefinition.bacnetIpv6MulticastAddress,  () ->  multicastAddress);
        // Returns the same array instance on each read.
        builder.requiredProperty(NetworkPortObjectDefinition.ipv6DnsServer,  () -> ipDnsServer);
        // A method reference, so the table is rebuilt from the data link on every read rather than
        // cached.
        builder.requiredProperty(NetworkPortObjectDefinition.virtualMacAddressTable, this::getVMACAddressTable);
    }

    public BACnetIPMode.Values getBACnetIpMode(){
        return bacnetIpMode.getValue();
    }

    public void setBACnetIpMode(BACnetIPMode.Values mode) {
        bacnetIpMode = new BACnetIPMode(mode);
    }

    public byte[] getIpAddress() {
        return ipAddress.getValue();
    }

    public void setIpAddress(byte[] address) {
        ipAddress = new BACnetOctetString(address);
        // The MAC depends only on deviceInstance, not on the address argument, so every call sets
        // the same MAC bytes.
        MACAddressVMACImpl vmacAddress = MACAddressVMACImpl.createFrom(deviceInstance);
        setMacAddress(vmacAddress.getBytes());
    }

    public int getPrefixLength() {
        // intValue keeps only the low 32 bits of the BigInteger.
        return prefixLength.getBigInteger().intValue();
    }

    public void setPrefixLength(int length) {
        prefixLength = new BACnetUnsigned(length);
    }

    public byte[] getIpDefaultGateway() {
        return ipDefaultGateway.getValue();
    }

    public void setIpDefaultGateway(byte[] gateway) {
        ipDefaultGateway = new BACnetOctetString(gateway);
    }

    public byte[] getMulticastAddress() {
        return multicastAddress.getValue();
    }

    public void setMulticastAddress(byte[] multicastAddress) {
        // this. is needed because the parameter shadows the field.
        this.multicastAddress = new BACnetOctetString(multicastAddress);
    }

    public void setFDAddress(Address address){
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
        if (o == null || getClass() != o.getClass()) return false;

        BACnetIpv6NetworkPortObject that = (BACnetIpv6NetworkPortObject) o;

        // Same rule as the IPv4 port: port, instance and IP bytes by content, nothing else.
        if (getPort() != that.getPort()) return false;
        if (getInstance() != that.getInstance())return false;
        return Arrays.equals(getIpAddress(), that.getIpAddress());
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares.
        int result = Arrays.hashCode(getIpAddress());
        result = 31 * result + getPort();
        result = 31 * result + getInstance();
        return result;
    }

    @NotNull
    private BACnetList<BACnetVmacEntry> getVMACAddressTable() {
        if (dataLink == null) {
            return new BACnetList<>();
        }
        List<BACnetVirtualMACAddress> listAddresses = dataLink.getVMACAddressTable().getAllVMACEntries();
        Iterator<BACnetVirtualMACAddress> iterator = listAddresses.iterator();
        List<BACnetVmacEntry> vmacAddressEntries = new ArrayList<>();
        while (iterator.hasNext()) {
            BACnetVirtualMACAddress vmacAddress = iterator.next();
            // The virtual MAC is always written as exactly 3 bytes, most significant byte first,
            // whatever the value.
            long vmac = vmacAddress.getVirtualMACAddress();
            byte[] virtualMACAddressAsArray = new byte[] {(byte) (vmac >> 16), (byte) (vmac >> 8), (byte) vmac};
            BACnetOctetString virtualMACAddress = new BACnetOctetString(virtualMACAddressAsArray);
            BACnetOctetString nativeMACAddress = new BACnetOctetString(vmacAddress.getNativeMACAddress());
            BACnetVmacEntry vmacEntry = new BACnetVmacEntry(virtualMACAddress, nativeMACAddress);
            vmacAddressEntries.add(vmacEntry);
        }
        return new BACnetList<>(vmacAddressEntries);
    }
}
