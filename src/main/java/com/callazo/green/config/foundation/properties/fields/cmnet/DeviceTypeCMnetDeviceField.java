/*
 * Supplies the CMnet device definitions as the choices for the inherited CMnet definition picker,
 * and labels the field "Type".
 */
package com.callazo.green.config.foundation.properties.fields.cmnet;

import com.callazo.green.config.foundation.DefinitionLord;
import com.callazo.green.config.foundation.DeviceDefinitionChoice;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;

import java.util.List;

public class DeviceTypeCMnetDeviceField extends AbstractCMnetDeviceTypeField
{
    public DeviceTypeCMnetDeviceField(AbstractDeviceTypeField.DeviceTypeInteraction interaction, boolean isEnabled, boolean isNewNode, AffectedNodes affectedNodes)
    {
        super(interaction, isEnabled, isNewNode, affectedNodes);
    }

    @Override
    public String getFieldName()
    {
        return "Type";
    }

    @Override
    protected List<DeviceDefinitionChoice> getDefinitionChoices()
    {
        // The order of this list decides which entry a new node gets as its default.
        return DefinitionLord.getCMnetDevices();
    }
}
