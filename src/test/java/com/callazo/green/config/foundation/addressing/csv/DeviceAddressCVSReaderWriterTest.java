/*
 * Round-trips device addressing through DeviceAddressCVSReaderWriter. One test writes two IPv4
 * devices to a file in a folder that does not yet exist and reads them back field by field. The
 * other feeds text straight in through a Reader to show how headers and short rows are handled.
 */
package com.callazo.green.config.foundation.addressing.csv;

import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.address.Address;
import com.callazo.green.config.foundation.addressing.common.nodes.address.AddressType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.StringReader;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Device addressing exported to a CSV file reads back the same; columns are found by header name.
 */
class DeviceAddressCVSReaderWriterTest {

    @Test
    void devicesWrittenToAFileReadBackTheSame(@TempDir File dir) throws Exception {
        DeviceAddressCVSReaderWriter csv = new DeviceAddressCVSReaderWriter();
        File file = new File(dir, "nested/devices" + DeviceAddressCVSReaderWriter.EXTENSION);
        // The first display name holds a comma and double quotes, which the file must keep intact
        // for the read to return the same string. The second device has an empty mask and an empty
        // gateway.
        csv.writeToCsv(file, List.of(
                new SimpleDeviceAddressingNode("AHU 1, \"north\" wing", "#site/area/ahu_1",
                        new Address(AddressType.Ipv4, false, "192.168.1.20", "255.255.255.0", "192.168.1.1")),
                new SimpleDeviceAddressingNode("VAV 2", "#site/area/vav_2",
                        new Address(AddressType.Ipv4, false, "192.168.1.21", "", ""))));

        List<SimpleDeviceAddressingNode> read = csv.readFromCsv(file);

        assertEquals(2, read.size());
        SimpleDeviceAddressingNode first = read.get(0);
        assertEquals("AHU 1, \"north\" wing", first.getDisplayName());
        assertEquals("#site/area/ahu_1", first.getFullPath());
        assertEquals("192.168.1.20", first.getAddress().getValue());
        assertEquals("255.255.255.0", first.getAddress().getSubnetMask());
        assertEquals("192.168.1.1", first.getAddress().getDefaultGateway());
        assertEquals(AddressType.Ipv4, first.getAddress().getType());
        assertEquals("192.168.1.21", read.get(1).getAddress().getValue());
        // An empty gateway written out reads back as an empty string, while a column absent from
        // the input reads back as null, as the next test shows.
        assertEquals("", read.get(1).getAddress().getDefaultGateway());
    }

    @Test
    void columnsAreFoundByHeaderNameInAnyOrderAndAbsentOnesAreNull() throws Exception {
        // " ADDRESS " is still found despite its spaces and capitals, and " Boiler " comes back
        // trimmed. The second row has only an address, so its display name is null.
        List<SimpleDeviceAddressingNode> read = new DeviceAddressCVSReaderWriter().readFromCsv(new StringReader(
                " ADDRESS ,Display Name\r\n10.0.0.5, Boiler \r\n10.0.0.6\r\n"));

        assertEquals(2, read.size());
        assertEquals("Boiler", read.get(0).getDisplayName());
        assertEquals("10.0.0.5", read.get(0).getAddress().getValue());
        assertNull(read.get(0).getFullPath());
        assertNull(read.get(0).getAddress().getSubnetMask());
        assertNull(read.get(1).getDisplayName());
        // Empty input gives an empty list rather than an error.
        assertTrue(new DeviceAddressCVSReaderWriter().readFromCsv(new StringReader("")).isEmpty());
    }
}
