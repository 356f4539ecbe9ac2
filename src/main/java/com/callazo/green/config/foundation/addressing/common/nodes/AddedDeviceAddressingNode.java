/*
 * Holds a device that has been added to the geographic tree as a leaf node of type Device with no
 * reference name and no children; it adds a display-name path, serial number, trimmed model and
 * address on top of the shared geographic fields.
 */
package com.callazo.green.config.foundation.addressing.common.nodes;

import com.callazo.green.config.foundation.addressing.common.nodes.address.Address;

import java.util.List;

public class AddedDeviceAddressingNode extends GeoAddressingNode
{
    private final List<String> displayNamePath;

    private final String serialNumber;

    private final String model;

    private final Address address;

    public AddedDeviceAddressingNode(String displayName,
                                     List<String> displayNamePath,
                                     String referenceNamePath,
                                     String serialNumber,
                                     String model,
                                     Address address)
    {
        // The reference name is passed as null and referenceNamePath becomes the inherited full
        // path, so getReferenceName returns null and getFullPath returns that path.
        super(AddressingNodeType.Device, displayName, null, referenceNamePath, List.of());
        this.displayNamePath = displayNamePath;
        this.serialNumber = serialNumber;
        // Trimming here is what lets hasModel treat a whitespace-only model as absent: "  " is
        // stored as "" and hasModel then returns false.
        this.model = model == null ? null : model.trim();
        this.address = address;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public String getModel()
    {
        return model;
    }

    public boolean hasModel()
    {
        return model != null && !model.equals("");
    }

    public Address getAddress()
    {
        return address;
    }

    public List<String> getDisplayNamePath()
    {
        return displayNamePath;
    }
}
