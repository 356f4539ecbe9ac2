/*
 * Builds a network's display info from its name, number and media type. A BACnet/SC network that
 * allows an IP proxy is shown as BACnet/IP when the device definition lacks SC support. All other
 * media types pass through unchanged.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet.multiport.factory;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.NetworkDisplayInfo;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.DeviceDefinition;

public class NetworkDisplayInfoFactory
{
    public NetworkDisplayInfo create(CoreNode deviceNode, CoreNetwork coreNetwork)
    {
        MediaType mediaType = coreNetwork.getMediaType();
        if (mediaType == MediaType.BACNET_SC && coreNetwork.isAllowScWithIpProxy())
        {
            try
            {
                // This assumes deviceNode is a CoreHWDevice. A CoreNotFoundException from the
                // definition lookup leaves the media type as BACnet/SC.
                final DeviceDefinition deviceDefinition = ((CoreHWDevice) deviceNode).getDeviceDefinition();
                if (!deviceDefinition.isSCNetworkSupport())
                {
                    mediaType = MediaType.BACNET_IP;
                }
            } catch (CoreNotFoundException e)
            {
                // keep the network's own media type
            }
        }

        return new NetworkDisplayInfo(coreNetwork.getDisplayName(), coreNetwork.getNetworkNumber(), mediaType);
    }
}
