/*
 * Writes a small job of one root, site, network and device to a job file and reads it back,
 * checking fields at each level. A second test shows the export version matters. A device
 * addressed by device instance fails to write with VERSION_1 but writes with VERSION_2, and a
 * reader built without a version reads that file back.
 */
package com.callazo.green.config.foundation.addressing.mobile;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.config.foundation.addressing.common.nodes.DeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.NetworkAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.RootAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.SiteAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.address.Address;
import com.callazo.green.config.foundation.addressing.common.nodes.address.AddressType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The addressing job file for the mobile tool: a zip holding mobile.json with the sites, networks
 * and devices to address; it reads back the same.
 */
class JobFileReaderWriterTest {

    /**
     * Only the address changes between the two tests. The names, paths and the network's port, an
     * Optional holding "47808", stay the same, so each test can compare known values.
     */
    private static RootAddressingNode job(Address address) {
        DeviceAddressingNode device = new DeviceAddressingNode("AHU 1", "ahu_1", "#site/net/ahu_1", "SN-1", true, false,
                "model-x", false, address, List.of(), List.of("#site/area/ahu_1_eq"), List.of());
        NetworkAddressingNode network = new NetworkAddressingNode("IP network", "ip_net", 1600, MediaType.BACNET_IP,
                List.of(device), Optional.of("47808"));
        SiteAddressingNode site = new SiteAddressingNode("Site", "site", 1, List.of(network));
        // The date is a fixed instant so the job is the same on every run; the last two lists are
        // left empty.
        return new RootAddressingNode("Test system", new Date(1_700_000_000_000L), "operator", List.of(site), List.of(), List.of());
    }

    @Test
    void aJobWrittenToAFileReadsBackTheSame(@TempDir File dir) throws Exception {
        // The "out" folder does not exist yet, so the write has to create it for the read below to
        // succeed.
        File file = new File(dir, "out/site." + JobFileReaderWriter.EXTENSION_SANS_DOT);
        JobFileReaderWriter job = new JobFileReaderWriter();
        // 1234 comes back as the device instance, and the first and last address strings come back
        // as the value and the default gateway.
        job.write(file, job(new Address(AddressType.Ipv4, false, 1234, "192.168.1.20", "255.255.255.0", "192.168.1.1")));

        RootAddressingNode root = job.read(file);

        assertEquals("Test system", root.getSystemName());
        assertEquals("operator", root.getExportedBy());
        NetworkAddressingNode network = root.getSites().get(0).getNetworks().get(0);
        assertEquals(MediaType.BACNET_IP, network.getMediaType());
        // The port survives the round trip as the same Optional string.
        assertEquals(Optional.of("47808"), network.getPort());
        DeviceAddressingNode device = network.getDevices().get(0);
        assertEquals("#site/net/ahu_1", device.getFullPath());
        assertEquals("SN-1", device.getSerialNumber());
        assertEquals("192.168.1.20", device.getAddress().getValue());
        assertEquals("192.168.1.1", device.getAddress().getDefaultGateway());
        assertEquals(1234, device.getAddress().getDeviceInstance());
    }

    @Test
    void devicesFoundByDeviceInstanceNeedTheSecondVersion(@TempDir File dir) throws Exception {
        // With type DeviceInstance the value is "dynamic" rather than an IP address, and the
        // instance 77 is what the read-back check compares.
        RootAddressingNode dynamic = job(new Address(AddressType.DeviceInstance, false, 77, "dynamic", "255.255.255.0", "0.0.0.0"));
        // VERSION_1 rejects this address type with a RuntimeException during the write.
        assertThrows(RuntimeException.class, () -> new JobFileReaderWriter(MobileExportVersion.VERSION_1).write(new File(dir, "v1.job"), dynamic));

        File file = new File(dir, "v2.job");
        new JobFileReaderWriter(MobileExportVersion.VERSION_2).write(file, dynamic);
        // The reader built without a version opens the version 2 file, so reading does not need
        // the version given up front.
        Address read = new JobFileReaderWriter().read(file).getSites().get(0).getNetworks().get(0).getDevices().get(0).getAddress();
        assertEquals(AddressType.DeviceInstance, read.getType());
        assertEquals(77, read.getDeviceInstance());
    }
}
