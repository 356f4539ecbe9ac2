/*
 * Holds the state of a CSV address import across its steps. begin reads and validates a file, the
 * caller passes the chosen entries to setConfirmedUpdatedDevices, and performImport imports only
 * those entries. Read devices, confirmed devices and the last results are kept in fields between
 * calls, so the steps must run in that order on one instance.
 */
package com.callazo.green.config.foundation.addressing.csv.importing;

import com.callazo.green.config.foundation.addressing.common.importing.ImportResults;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.csv.DeviceAddressCVSReaderWriter;
import com.callazo.green.config.foundation.addressing.mobile.importing.ImportedInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceAddressImporterWizard {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceAddressImporterWizard.class);
    private final DeviceAddressCVSReaderWriter readerWriter;
    private final DeviceAddressImporter importer;
    /**
     * Starts as an empty list rather than null, so getReadDevices can be used before begin.
     */
    private List<ImportedDeviceInfo<SimpleDeviceAddressingNode>> readDevices = List.of();
    private List<ImportedDeviceInfo<SimpleDeviceAddressingNode>> confirmedUpdatedDevices = new ArrayList<>();
    /**
     * Stays null until performImport has run.
     */
    private ImportResults<SimpleDeviceAddressingNode> results;

    public DeviceAddressImporterWizard(DeviceAddressCVSReaderWriter readerWriter,
                                       DeviceAddressImporter importer) {
        this.readerWriter = readerWriter;
        this.importer = importer;
    }

    public List<ImportedDeviceInfo<SimpleDeviceAddressingNode>> getReadDevices() {
        return readDevices;
    }

    public List<ImportedDeviceInfo<SimpleDeviceAddressingNode>> getConfirmedUpdatedDevices() {
        return confirmedUpdatedDevices;
    }

    public void setConfirmedUpdatedDevices(List<ImportedDeviceInfo<SimpleDeviceAddressingNode>> confirmedUpdatedDevices) {
        this.confirmedUpdatedDevices = confirmedUpdatedDevices;
        // Each confirmed entry is flagged as imported, and the given list itself is stored rather
        // than a copy.
        this.confirmedUpdatedDevices.forEach(d -> d.setImported(true));
    }

    public ImportedInfo<SimpleDeviceAddressingNode> begin(File file) {
        try {
            List<SimpleDeviceAddressingNode> devicesNodes = readerWriter.readFromCsv(file);
            readDevices = importer.beginImport(devicesNodes);
            importer.validate(readDevices);
        } catch (Exception e) {
            LOGGER.error("Reading file", e);
            readDevices = List.of();
        }
        // Only the read devices are passed; the other two lists are always empty here.
        return new ImportedInfo<>(readDevices, List.of(), List.of());
    }

    public ImportResults<SimpleDeviceAddressingNode> performImport(Consumer<String> statusFeedback)   {
        // A new results object is made on each call, so earlier runs do not carry into this one.
        results = new ImportResults<>();

        try {
            if (confirmedUpdatedDevices.isEmpty()) {
                results.setGeneralError("Nothing to import");
            } else {
                importer.importDevices(confirmedUpdatedDevices, statusFeedback, results);
            }
        } catch (Exception e) {
            LOGGER.error("Importing addresses", e);
            results.setGeneralError("Internal error during import: " + e.getMessage());
        }

        return results;
    }

    public ImportResults<SimpleDeviceAddressingNode> getResults() {
        return results;
    }
}
