/*
 * Builds an imported device for an added node whose Ethernet address has a null value, and runs
 * the new-device address check on it. The test expects the device to be flagged invalid for
 * address errors, with a single message about the hex format.
 */
package com.callazo.green.config.foundation.addressing.common.validation;

import com.callazo.green.config.foundation.addressing.common.importing.ErrorType;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.nodes.AddedDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.address.Address;
import com.callazo.green.config.foundation.addressing.common.nodes.address.AddressType;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The address of a device to be added by an import is checked by its address type, each failure
 * recorded on the device as an address error.
 */
class AddressingFormatValidatorTest {

    @Test
    void anEthernetDeviceWithoutAnAddressGetsAnAddressError() {
        // The address is built with a null value, so the check has nothing to parse as six hex
        // pairs.
        ImportedDeviceInfo<AddedDeviceAddressingNode> device = new ImportedDeviceInfo<>(new AddedDeviceAddressingNode(
                "VAV 3", List.of("Site", "VAV 3"), "#site/vav_3", "S123", "model",
                new Address(null, AddressType.Ethernet)), null, null, true);

        new AddressingFormatValidator<SimpleDeviceAddressingNode>().validateNewDeviceAddress(device);

        assertFalse(device.isValid(ErrorType.Address));
        // The list must hold exactly this one message; any second error would make the lists
        // unequal.
        assertEquals(List.of("A valid address requires six 2-digit hex elements (XX-XX-XX-XX-XX-XX)."), device.getErrorMessages());
    }
}
