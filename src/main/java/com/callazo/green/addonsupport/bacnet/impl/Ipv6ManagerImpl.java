/*
 * Exposes the BACnet/IPv6 virtual-MAC features of a connection's data link. Each public method
 * first calls getDatalink, which yields an IPv6 link only when the held DataLink is a
 * StandardDatalinkWrapper around a BACnetDataLinkIPv6. Otherwise the methods return 0 or an empty
 * list. When a link is found, the work goes to a new Ipv6ClientHelper built for that call, and its
 * results are converted into add-on data types.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.addonsupport.bacnet.NoDeviceCommunicationException;
import com.callazo.green.addonsupport.bacnet.api.Ipv6Manager;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLink;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetVmacEntry;
import com.callazo.green.addonsupport.bacnet.impl.connection.StandardDatalinkWrapper;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIPv6;
import com.callazo.green.comm.bacnet.protocol.BACnetVirtualMACAddress;
import com.callazo.green.comm.bacnet.protocol.Ipv6ClientHelper;
import com.callazo.green.commbase.api.CommException;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Ipv6ManagerImpl implements Ipv6Manager {
    private final DataLink dataLink;

    public Ipv6ManagerImpl(DataLink dataLink) {
        this.dataLink = dataLink;
    }

    @Override
    public int virtualAddressResolution(byte[] raw_ipv6_address) throws NoDeviceCommunicationException {
        Optional<BACnetDataLinkIPv6> optDataLink = getDatalink();
        if(optDataLink.isPresent()) {
            BACnetDataLinkIPv6 bacnetDataLink = optDataLink.get();
            try {
                return (new Ipv6ClientHelper(bacnetDataLink)).virtualAddressResolution(raw_ipv6_address);
            } catch (CommException e) {
                throw new NoDeviceCommunicationException("Could not get virtual address resolution. " + e.getMessage());
            }
        }
        return 0;
    }

    @Override
    public List<BACnetVmacEntry> getVMacTableEntries() {

        List<BACnetVmacEntry> entries = Collections.emptyList();
        // A one-element array lets the anonymous Consumer store the helper's result, because a
        // captured local variable must be effectively final. It starts empty, so a non-IPv6 link
        // gives an empty result list.
        final List<BACnetVirtualMACAddress>[] pentries = new List[1];
        pentries[0] = Collections.emptyList();
        getDatalink().ifPresent(new Consumer<BACnetDataLinkIPv6>() {
            @Override
            public void accept(BACnetDataLinkIPv6 baCnetDataLinkIPv6) {
                Ipv6ClientHelper helper = new Ipv6ClientHelper(baCnetDataLinkIPv6);
                pentries[0] = helper.getVMACEntries();
            }
        });
        // Each virtual MAC integer is turned into address bytes by MACAddressFactory and paired
        // with the native MAC bytes, both wrapped as octet strings.
        entries = pentries[0].stream().map(new Function<BACnetVirtualMACAddress, BACnetVmacEntry>() {
            @Override
            public BACnetVmacEntry apply(BACnetVirtualMACAddress baCnetVirtualMACAddress) {
                int vmac_int = baCnetVirtualMACAddress.getVirtualMACAddress();
                MACAddress address = MACAddressFactory.createVMACAddress(vmac_int);
                byte[] native_bytes = baCnetVirtualMACAddress.getNativeMACAddress();
                BACnetVmacEntry entry = new BACnetVmacEntry(new BACnetOctetString(address.getBytes()), new BACnetOctetString(native_bytes));
                return entry;
            }
        }).collect(Collectors.toList());
        return entries;
    }

    private Optional<BACnetDataLinkIPv6> getDatalink() {
        // Both checks must pass: the wrapper type first, then the IPv6 type of the datalink it
        // wraps.
        if (!(dataLink instanceof StandardDatalinkWrapper)) return Optional.empty();
        BACnetDataLink bacnetDataLink = ((StandardDatalinkWrapper) dataLink).getDatalink();
        if (bacnetDataLink instanceof BACnetDataLinkIPv6) {
            return Optional.of((BACnetDataLinkIPv6) bacnetDataLink);
        } else {
            return Optional.empty();
        }
    }
}
