/*
 * Builds a ready-to-use import wizard from one root data session. That root session backs both the
 * factory that opens a session per imported device and the factory that wraps nodes for import.
 * The import assistant gets a format validator, an address uniqueness validator and a duplicate
 * device validator. A new CSV reader-writer is also created for each wizard.
 */
package com.callazo.green.config.foundation.addressing.csv.importing;

import com.callazo.green.config.foundation.addressing.common.importing.AddressingNodeImportAssistant;
import com.callazo.green.config.foundation.addressing.common.importing.DataSessionFactory;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfoFactory;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.validation.AddressUniquenessValidator;
import com.callazo.green.config.foundation.addressing.common.validation.AddressingFormatValidator;
import com.callazo.green.config.foundation.addressing.common.validation.DuplicateDeviceValidator;
import com.callazo.green.config.foundation.addressing.csv.DeviceAddressCVSReaderWriter;
import com.callazo.green.core.data.CoreDataSession;

public class DeviceAddressImporterWizardFactory {
    public DeviceAddressImporterWizard create(CoreDataSession rootSession) {
        DataSessionFactory dataSessionFactory = new DataSessionFactory(rootSession);
        ImportedDeviceInfoFactory importedDeviceInfoFactory = new ImportedDeviceInfoFactory(rootSession);
        // Each call creates new validator and assistant instances, so two wizards built here share
        // only the root session.
        AddressingNodeImportAssistant<SimpleDeviceAddressingNode> importAssistant = new AddressingNodeImportAssistant<>(new AddressingFormatValidator<>(),
                new AddressUniquenessValidator<>(),
                new DuplicateDeviceValidator<>());
        DeviceAddressImporter importer = new DeviceAddressImporter(importedDeviceInfoFactory,
                importAssistant,
                dataSessionFactory);
        return new DeviceAddressImporterWizard(new DeviceAddressCVSReaderWriter(), importer);
    }
}
