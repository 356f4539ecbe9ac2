/*
 * Carries the three outcome lists of a device import: matches against existing devices typed by T,
 * newly added devices, and T nodes flagged for deletion. Added devices always use
 * AddedDeviceAddressingNode rather than T.
 */
package com.callazo.green.config.foundation.addressing.mobile.importing;

import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.nodes.AddedDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;

import java.util.List;

/**
 * Get the results of an import to be used to generate an information message for the user.
 */
public class ImportedInfo<T extends SimpleDeviceAddressingNode> {

    private final List<ImportedDeviceInfo<T>> existingDevices;
    private final List<ImportedDeviceInfo<AddedDeviceAddressingNode>> addedDevices;
    private final List<T> devicesMarkedForDelete;

    public ImportedInfo() {
        // List.of() gives immutable empty lists, so an empty result never has null lists and
        // cannot be appended to.
        this(List.of(), List.of(), List.of());
    }

    public ImportedInfo(List<ImportedDeviceInfo<T>> existingDevices, List<ImportedDeviceInfo<AddedDeviceAddressingNode>> addedDevices, List<T> devicesMarkedForDelete) {
        // References are stored as passed, not copied, so later changes to the caller's lists show
        // through the getters.
        this.existingDevices = existingDevices;
        this.addedDevices = addedDevices;
        this.devicesMarkedForDelete = devicesMarkedForDelete;
    }

    public List<ImportedDeviceInfo<T>> getExistingDevices() {
        return existingDevices;
    }

    public List<ImportedDeviceInfo<AddedDeviceAddressingNode>> getAddedDevices() {
        return addedDevices;
    }

    public List<T> getDevicesMarkedForDelete() {
        return devicesMarkedForDelete;
    }

}
