/*
 * Converts device addressing nodes to and from Excel-style CSV text using Apache Commons CSV.
 * Writing emits one header row of five fixed column titles, then one row per device in list order.
 * Reading takes the first record as the header and maps each title, lowercased and trimmed, to its
 * column position in a Columns holder. It then builds one node from each later record, so columns
 * may appear in any order and unknown columns are ignored.
 */
package com.callazo.green.config.foundation.addressing.csv;

import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.address.Address;
import com.callazo.green.config.foundation.addressing.common.nodes.address.AddressType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

public class DeviceAddressCVSReaderWriter {
    public static final String EXTENSION_SANS_DOT = "csv";
    public static final String EXTENSION = "." + EXTENSION_SANS_DOT;

    public void writeToCsv(File file, List<SimpleDeviceAddressingNode> devices) throws IOException {
        // getParentFile is null for a bare file name; then no folders are made and the file is
        // written relative to the working directory.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // An existing file is overwritten, and closing the FileWriter at the end of the try block
        // flushes the rows to disk.
        try(FileWriter fileWriter = new FileWriter(file, StandardCharsets.UTF_8)) {
            writeToCsv(fileWriter, devices);
        }
    }

    public void writeToCsv(Writer writer, List<SimpleDeviceAddressingNode> devices) throws IOException {
        // The printer is not closed here; the caller owns the writer.
        CSVPrinter printer = new CSVPrinter(writer, CSVFormat.EXCEL);
        // The header must come first because readFromCsv treats record 0 as column titles, and
        // this lets a written file be read back.
        writeHeader(printer);

        for (SimpleDeviceAddressingNode device : devices) {
            writeDevice(printer, device);
        }
    }

    private void writeHeader(CSVPrinter printer) throws IOException {
        printer.printRecord("Display Name", "Full Path", "Address", "Subnet Mask", "Default Gateway");
    }

    private void writeDevice(CSVPrinter printer, SimpleDeviceAddressingNode device) throws IOException {
        Address address = device.getAddress();
        printer.printRecord(device.getDisplayName(),
                device.getFullPath(),
                address.getValue(),
                address.getSubnetMask(),
                address.getDefaultGateway());
    }

    public List<SimpleDeviceAddressingNode> readFromCsv(File file) throws IOException {
        try(FileReader rawReader = new FileReader(file, StandardCharsets.UTF_8); BufferedReader bufferedReader = new BufferedReader(rawReader)) {
            return readFromCsv(bufferedReader);
        }
    }

    public List<SimpleDeviceAddressingNode> readFromCsv(Reader reader) throws IOException {
        List<SimpleDeviceAddressingNode> devices = new ArrayList<>();
        CSVParser parser = new CSVParser(reader, CSVFormat.EXCEL);
        // getRecords loads every record into memory at once; empty input gives an empty list, and
        // the method then returns no devices.
        List<CSVRecord> rows = parser.getRecords();
        if (!rows.isEmpty()) {
            Columns columns = readHeader(rows.get(0));
            // Starts at 1 to skip the header row, so a file holding only a header yields an empty
            // list.
            for (int index = 1; index < rows.size(); index++) {
                CSVRecord row = rows.get(index);
                SimpleDeviceAddressingNode device = readRow(row, columns);
                devices.add(device);
            }
        }
        return devices;
    }

    private Columns readHeader(CSVRecord header) {
        if (header == null) {
            return null;
        }

        Map<String, Integer> columnMap = new HashMap<>();
        for (int index = 0; index < header.size(); index++) {
            String name = header.get(index);
            // Keys are lowercased and trimmed so " Full Path " matches "full path"; if two titles
            // normalise to the same key, the later column index replaces the earlier one.
            columnMap.put(name.toLowerCase().trim(), index);
        }

        // A title that is not found maps to -1, which Columns.get turns into null for every row;
        // for example, a file with no Default Gateway column yields null gateways.
        return new Columns(columnMap.getOrDefault("display name", -1),
                columnMap.getOrDefault("full path", -1),
                columnMap.getOrDefault("address", -1),
                columnMap.getOrDefault("subnet mask", -1),
                columnMap.getOrDefault("default gateway", -1));
    }

    private SimpleDeviceAddressingNode readRow(CSVRecord row, Columns columns) {
        // Every imported address is built as Ipv4 with the flag false, and the index stored as
        // macAddress is the one found under the "subnet mask" title.
        Address address = new Address(AddressType.Ipv4,
                false,
                columns.get(row, columns.address),
                columns.get(row, columns.macAddress),
                columns.get(row, columns.defaultGateway));
        return new SimpleDeviceAddressingNode(columns.get(row, columns.displayName),
                columns.get(row, columns.fullPath),
                address);
    }

    /**
     * Holds the column index for each known title as found in the header row, or -1 when the title
     * is absent.
     */
    private static class Columns {
        private final int displayName;
        private final int fullPath;
        private final int address;
        private final int macAddress;
        private final int defaultGateway;

        public Columns(int displayName, int fullPath, int address, int macAddress, int defaultGateway) {
            this.displayName = displayName;
            this.fullPath = fullPath;
            this.address = address;
            this.macAddress = macAddress;
            this.defaultGateway = defaultGateway;
        }

        public String get(CSVRecord row, int index) {
            if (index < 0 || index > row.size() - 1) {
                return null;
            }
            String trimmed = row.get(index).trim();
            if (trimmed.startsWith("\"")) {
                trimmed = trimmed.substring(1);
            }
            if (trimmed.endsWith("\"")) {
                trimmed = trimmed.substring(0, trimmed.length() - 1);
            }

            return trimmed;
        }
    }
}
