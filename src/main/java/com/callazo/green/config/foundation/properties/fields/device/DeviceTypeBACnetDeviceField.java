/*
 * Offers a device's Type choices from the BACnet device definitions, keeping only those whose
 * definition supports the current network media type. getDefinitionChoices filters the shared list
 * through isAvailableChoice, which resolves each choice's definition by path and applies
 * isValidMediaType. validate and invalidModelDriverChoice both check the edited node against the
 * chosen type.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.config.foundation.DefinitionLord;
import com.callazo.green.config.foundation.DeviceDefinitionChoice;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

import java.util.ArrayList;
import java.util.List;

public class DeviceTypeBACnetDeviceField extends AbstractDeviceTypeField {
    /**
     * When true, definitions that support only IP are also offered on secure-connect (SC)
     * networks.
     */
    private final boolean allowIpDevicesOnSC;
    private CoreHWDevice editedNode;

    public DeviceTypeBACnetDeviceField(DeviceTypeInteraction deviceTypeInteraction, boolean enabled, boolean newNode,
                                       AffectedNodes affectedNodes, CoreBACnetHWDevice editedNode, boolean allowIpDevicesOnSC) {
        super(deviceTypeInteraction, enabled, newNode, affectedNodes);
        this.allowIpDevicesOnSC = allowIpDevicesOnSC;
        this.editedNode = editedNode;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.device;
    }

    @Override
    public String getFieldName() {
        return "Type";
    }

    /**
     * Always returns a new list, which is empty when the source list is null.
     */
    @Override
    protected List<DeviceDefinitionChoice> getDefinitionChoices() {
        List<DeviceDefinitionChoice> results = new ArrayList<>();

        List<DeviceDefinitionChoice> ipRouters = DefinitionLord.getBacnetDevices();
        if (ipRouters == null) {
            return results;
        }

        for (DeviceDefinitionChoice router : ipRouters){
            if (isAvailableChoice(router)){
                 results.add(router);
            }
        }

        return results;
    }

    /**
     * A choice whose definition cannot be found by path is left out of the list.
     */
    private boolean isAvailableChoice(DeviceDefinitionChoice definition) {
        try {
            DeviceDefinition dd = DeviceDefinition.getDefinitionByPath(definition.getCoreNode().getPath());
            return isValidMediaType(dd, mediaType, allowIpDevicesOnSC);
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * IP needs IP support, IPv6 needs IPv6 support, and SC needs SC support or, with the flag set,
     * IP support. Any other media type, null included, accepts everything. Example: an IP-only
     * definition on SC returns false when the flag is off and true when it is on.
     */
    public static boolean isValidMediaType(DeviceDefinition dd, MediaType mediaType, boolean allowIpDevicesOnSC) {
        if (mediaType == MediaType.BACNET_IP) {
            return dd.isIpNetworkSupport();
        } else if (mediaType == MediaType.BACNET_SC) {
            return dd.isSCNetworkSupport() || (allowIpDevicesOnSC && dd.isIpNetworkSupport());
        } else if (mediaType == MediaType.BACNET_IPV6) {
            return dd.isIpv6NetworkSupport();
        }
        return true;
    }

    @Override
    protected EditorFieldError validate() {
        // The base result survives only on the second path, where the chosen model still matches
        // the edited node.
        EditorFieldError error = super.validate();

        String choiceModelName = getModelName(getCurrentChoice());

        // After a model change, the chosen model name and the node's current driver definition
        // name are checked instead, and the base error is dropped.
        if (!choiceModelMatchesEditModel(editedNode)){
            return validateDeviceNetwork(editedNode, choiceModelName, editedNode.getDriver().getDefinitionName(), true);
        }

        return validateDeviceNetwork(editedNode, error, false);
    }


    @Override
    protected boolean invalidModelDriverChoice(DeviceTypeChoice deviceTypeChoice, String driverDefinitionPath) {
        // Delegates to the shared network check, using the device variant of that check.
        return validateNetworkDeviceTypeChoice(editedNode, deviceTypeChoice, driverDefinitionPath, false);
    }
}
