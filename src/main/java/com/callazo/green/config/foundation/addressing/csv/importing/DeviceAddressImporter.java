/*
 * Drives the import of device addresses read from CSV in three steps. It wraps each node in an
 * ImportedDeviceInfo, validates the wrapped list, then writes the chosen entries to the database.
 * Validation and the per-device import are delegated to the import assistant. Each device gets its
 * own data session from the session factory, so one device's failure does not undo another's
 * committed change. Outcomes go into the shared ImportResults and errors onto each info object.
 */
package com.callazo.green.config.foundation.addressing.csv.importing;

import com.callazo.green.config.foundation.addressing.common.importing.AddressingNodeImportAssistant;
import com.callazo.green.config.foundation.addressing.common.importing.DataSession;
import com.callazo.green.config.foundation.addressing.common.importing.DataSessionFactory;
import com.callazo.green.config.foundation.addressing.common.importing.ErrorType;
import com.callazo.green.config.foundation.addressing.common.importing.ImportResults;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfoFactory;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.core.data.CoreDatabaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class DeviceAddressImporter {
    private final ImportedDeviceInfoFactory importedDeviceInfoFactory;
    private final AddressingNodeImportAssistant<SimpleDeviceAddressingNode> importAssistant;
    private final DataSessionFactory dataSessionFactory;

    public DeviceAddressImporter(ImportedDeviceInfoFactory importedDeviceInfoFactory,
                                 AddressingNodeImportAssistant<SimpleDeviceAddressingNode> importAssistant,
                                 DataSessionFactory dataSessionFactory) {
        this.importedDeviceInfoFactory = importedDeviceInfoFactory;
        this.importAssistant = importAssistant;
        this.dataSessionFactory = dataSessionFactory;
    }

    public List<ImportedDeviceInfo<SimpleDeviceAddressingNode>> beginImport(List<SimpleDeviceAddressingNode> deviceNodes) {
        // The returned list keeps the input order, with one info per node, and is not yet
        // validated.
        List<ImportedDeviceInfo<SimpleDeviceAddressingNode>> devices = convertToImportedDevices(deviceNodes);
        return devices;
    }

    public void validate(List<ImportedDeviceInfo<SimpleDeviceAddressingNode>> devices) {
        // Errors from an earlier pass are cleared first, so validating the same list again does
        // not pile up old messages.
        devices.forEach(ImportedDeviceInfo::clearValidationErrors);

        importAssistant.validate(devices);
        // Marking runs after validate so that it sees the errors from this pass.
        importAssistant.markValidDevicesForImport(devices);
    }

    @NotNull
    private List<ImportedDeviceInfo<SimpleDeviceAddressingNode>> convertToImportedDevices(List<SimpleDeviceAddressingNode> deviceNodes) {
        List<ImportedDeviceInfo<SimpleDeviceAddressingNode>> devices = new ArrayList<>();
        for (SimpleDeviceAddressingNode device : deviceNodes) {
            ImportedDeviceInfo<SimpleDeviceAddressingNode> deviceInfo = importedDeviceInfoFactory.create(device);
            devices.add(deviceInfo);
        }
        return devices;
    }

    public void importDevices(List<ImportedDeviceInfo<SimpleDeviceAddressingNode>> devicesToImport,
                              Consumer<String> statusFeedback,
                              ImportResults<SimpleDeviceAddressingNode> results) {
        for (ImportedDeviceInfo<SimpleDeviceAddressingNode> info : devicesToImport) {
            // The display name is reported before the device is processed, so the caller can show
            // progress.
            statusFeedback.accept(info.getAddressingNode().getDisplayName());
            try {
                DataSession dataSession = dataSessionFactory.create();
                // The change is committed only when importAddress returns true; on false the
                // session is closed without a commit and the device counts as a failure.
                if (importAssistant.importAddress(info, dataSession)) {
                    dataSession.commit();
                    results.addSuccess(info);
                } else {
                    results.addFailure(info);
                }
                dataSession.close();
            } catch(CoreDatabaseException e) {
                info.addError("Internal error: " + e.getMessage(), ErrorType.Unknown);
                results.addFailure(info);
            }
        }
    }
}
