/*
 * Holds the state of a multi-step import of device addresses from a job file and runs the import
 * at the end. begin reads the file, has AddressingNodeImporter sort it into added, existing and
 * delete-marked devices, and validates the new and deleted ones. The caller then passes the
 * devices the user confirmed through the three setters, and finally calls performImport, which
 * deletes and then imports them and returns the collected ImportResults. Lists are held by
 * reference, so later changes to a list passed in or got back are seen here.
 */
package com.callazo.green.config.foundation.addressing.mobile.importing;

import com.callazo.green.config.foundation.addressing.common.importing.DeletedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.importing.ImportResults;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.nodes.DeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.RootAddressingNode;
import com.callazo.green.config.foundation.addressing.mobile.JobFileReaderWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceAddressImporterWizard {
    private final static Logger LOGGER = LoggerFactory.getLogger(DeviceAddressImporterWizard.class);


    private final JobFileReaderWriter readerWriter;
    private final AddressingNodeImporter importer;

    /**
     * The confirmed lists start empty, so calling performImport before any setter reports "Nothing
     * to import".
     */
    private List<ImportedDeviceInfo<DeviceAddressingNode>> confirmedAddedDevices = new ArrayList<>();
    private List<ImportedDeviceInfo<DeviceAddressingNode>> confirmedUpdatedDevices = new ArrayList<>();
    private List<DeletedDeviceInfo<DeviceAddressingNode>> confirmedDeletedDevices = new ArrayList<>();

    /**
     * Starts as an empty ImportedInfo and is replaced by begin; setConfirmedAddedDevices validates
     * against its existing devices, so calling that setter before begin uses this empty initial
     * value.
     */
    private ImportedInfo<DeviceAddressingNode> readDevicesInfo = new ImportedInfo<>();
    private List<DeletedDeviceInfo<DeviceAddressingNode>> readDeletedDevices = new ArrayList<>();

    /**
     * Null until performImport runs; getResults returns it as is.
     */
    private ImportResults<DeviceAddressingNode> results;

    public DeviceAddressImporterWizard(JobFileReaderWriter readerWriter,
                                       AddressingNodeImporter importer) {
        this.readerWriter = readerWriter;
        this.importer = importer;
    }

    /**
     * A failure in reading or validation propagates, and readDevicesInfo may then already hold the
     * new info while readDeletedDevices keeps its old value.
     */
    public ImportedInfo<DeviceAddressingNode> begin(File file) throws Exception {
        RootAddressingNode rootAddressingNode = readerWriter.read(file);
        readDevicesInfo = importer.beginImport(rootAddressingNode);
        // New devices are validated in the list itself with nothing returned, while validated
        // deletions come back as a separate list.
        importer.validateNewDevices(readDevicesInfo.getAddedDevices());
        readDeletedDevices = importer.validateDeletedDevices(readDevicesInfo.getDevicesMarkedForDelete());
        return readDevicesInfo;
    }


    public ImportedInfo<DeviceAddressingNode> getReadImportedDevices() {
        return readDevicesInfo;
    }

    public List<DeletedDeviceInfo<DeviceAddressingNode>> getReadDeletedDevices() {
        return readDeletedDevices;
    }

    public List<DeletedDeviceInfo<DeviceAddressingNode>> getConfirmedDeletedDevices() {
        return confirmedDeletedDevices;
    }

    /**
     * Deleted devices are stored without being marked imported, unlike in the other two setters.
     */
    public void setConfirmedDeletedDevices(List<DeletedDeviceInfo<DeviceAddressingNode>> confirmedDeletedDevices) {
        this.confirmedDeletedDevices = confirmedDeletedDevices;
    }

    public List<ImportedDeviceInfo<DeviceAddressingNode>> getConfirmedUpdatedDevices() {
        return confirmedUpdatedDevices;
    }

    /**
     * Each device in the list is marked imported as the list is stored.
     */
    public void setConfirmedUpdatedDevices(List<ImportedDeviceInfo<DeviceAddressingNode>> confirmedUpdatedDevices) {
        this.confirmedUpdatedDevices = confirmedUpdatedDevices;
        markIsImported(confirmedUpdatedDevices);
    }

    public List<ImportedDeviceInfo<DeviceAddressingNode>> getConfirmedAddedDevices() {
        return confirmedAddedDevices;
    }

    public void setConfirmedAddedDevices(List<ImportedDeviceInfo<DeviceAddressingNode>> confirmedAddedDevices) {
        this.confirmedAddedDevices = confirmedAddedDevices;
        markIsImported(confirmedAddedDevices);

        // Added devices are checked against the existing devices read by begin, after they are
        // marked imported.
        importer.validate(readDevicesInfo.getExistingDevices(), confirmedAddedDevices);
    }

    private void markIsImported(List<ImportedDeviceInfo<DeviceAddressingNode>> devices) {
        devices.forEach(d->d.setImported(true));
    }

    /**
     * A new ImportResults replaces one from any earlier run; the two flags and statusFeedback go
     * to the importer unchanged.
     */
    public ImportResults<DeviceAddressingNode> performImport(boolean importAddresses, boolean importDisplayName, Consumer<String> statusFeedback) {
        results = new ImportResults<>();

        try {
            if (confirmedDeletedDevices.isEmpty() && confirmedUpdatedDevices.isEmpty() && confirmedAddedDevices.isEmpty()) {
                results.setGeneralError("Nothing to import");
            } else {
                // Deletions run before updates and additions.
                importer.deleteDevices(confirmedDeletedDevices, results, statusFeedback);
                importer.importDevices(confirmedUpdatedDevices, confirmedAddedDevices, importAddresses, importDisplayName, statusFeedback, results);
            }
        }
        catch (Exception e) {
            LOGGER.error("Importing addresses", e);
            results.setGeneralError("Internal error during import: " + e.getMessage());
        }
        return results;
    }

    public ImportResults<DeviceAddressingNode> getResults() {
        return results;
    }
}
