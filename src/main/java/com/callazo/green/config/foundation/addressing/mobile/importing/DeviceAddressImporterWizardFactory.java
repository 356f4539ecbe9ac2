/*
 * Builds a DeviceAddressImporterWizard and the helpers it needs around one root data session. The
 * same rootSession feeds the data-session factory, the driver locator, the imported-device-info
 * factory and the importer itself, so all of them read and change the same data.
 */
package com.callazo.green.config.foundation.addressing.mobile.importing;

import com.callazo.green.config.foundation.addressing.common.importing.AddressingNodeImportAssistant;
import com.callazo.green.config.foundation.addressing.common.importing.DataSessionFactory;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfoFactory;
import com.callazo.green.config.foundation.addressing.common.nodes.DeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.LocalAddressingSupport;
import com.callazo.green.config.foundation.addressing.common.validation.AddressUniquenessValidator;
import com.callazo.green.config.foundation.addressing.common.validation.AddressingFormatValidator;
import com.callazo.green.config.foundation.addressing.common.validation.DuplicateDeviceValidator;
import com.callazo.green.config.foundation.addressing.mobile.JobFileReaderWriter;
import com.callazo.green.core.data.CoreDataSession;

public class DeviceAddressImporterWizardFactory {

    public DeviceAddressImporterWizard create(CoreDataSession rootSession, boolean prefersGlobalReferenceNames) {
        DataSessionFactory dataSessionFactory = new DataSessionFactory(rootSession);
        DriverLocator driverLocator = DriverLocatorFactory.create(rootSession);

        // One assistant validates new devices for address format, address uniqueness and
        // duplicates.
        AddressingNodeImportAssistant<DeviceAddressingNode> importAssistant = new AddressingNodeImportAssistant<>(new AddressingFormatValidator<>(), new AddressUniquenessValidator<>(), new DuplicateDeviceValidator<>());

        // Within this factory, the reference-name preference reaches node creation only through
        // DeviceAdder.
        DeviceAdder deviceAdder = new DeviceAdder(prefersGlobalReferenceNames);

        // Each call to create builds new instances of every object constructed here, and the
        // importer receives them along with rootSession.
        AddressingNodeImporter importer = new AddressingNodeImporter(new ImportedDeviceInfoFactory(rootSession),
                importAssistant, new LocalAddressingSupport(), driverLocator, dataSessionFactory, deviceAdder, rootSession);
        return new DeviceAddressImporterWizard(new JobFileReaderWriter(), importer);
    }
}
