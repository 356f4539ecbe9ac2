/*
 * Offers half-router Type choices from the half-router definition list, dropping those that lack
 * the network support the current media type needs. Only SC and IPv6 impose a requirement here; IP
 * and other media keep every resolvable entry.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.config.foundation.DefinitionLord;
import com.callazo.green.config.foundation.DeviceDefinitionChoice;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.DeviceDefinition;

import java.util.ArrayList;
import java.util.List;

public class DeviceTypeBACnetDeviceHalfRouterField extends AbstractDeviceTypeField {

    public DeviceTypeBACnetDeviceHalfRouterField(DeviceTypeInteraction deviceTypeInteraction, boolean enabled, boolean newNode,
                                                 AffectedNodes affectedNodes) {
        super(deviceTypeInteraction, enabled, newNode, affectedNodes);
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.half_router;
    }

    @Override
    public String getFieldName() {
        return "Type";
    }

    @Override
    protected List<DeviceDefinitionChoice> getDefinitionChoices() {
        // Returns an empty new list rather than null when the source list is null.
        List<DeviceDefinitionChoice> results = new ArrayList<>();

        List<DeviceDefinitionChoice> ipRouters = DefinitionLord.getBacnetDeviceHalfRouters();
        if (ipRouters == null) {
            return results;
        }

        for (DeviceDefinitionChoice router : ipRouters){
            if (isOkToAdd(router)){
                 results.add(router);
            }
        }

        return results;
    }

    /**
     * Differs from the device field in two ways. A definition that cannot be found by path is
     * kept, because the catch returns true. There is also no option to allow IP-only definitions
     * on SC. Example: on an SC network a definition lacking SC support is dropped, while on IP it
     * is kept.
     */
    private boolean isOkToAdd(DeviceDefinitionChoice router) {
        try {
            DeviceDefinition deviceDefinition = DeviceDefinition.getDefinitionByPath(router.getCoreNode().getPath());
            if (mediaType == MediaType.BACNET_SC && !deviceDefinition.isSCNetworkSupport()) {
                return false;
            }
            if (mediaType == MediaType.BACNET_IPV6 && !deviceDefinition.isIpv6NetworkSupport()) {
                return false;
            }
        } catch (CoreNotFoundException e) {
            return true;
        }
        return true;
    }
}
