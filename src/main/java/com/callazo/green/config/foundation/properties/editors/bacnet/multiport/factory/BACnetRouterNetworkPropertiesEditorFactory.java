/*
 * Assembles a router network properties editor for one device and network. It first derives the
 * network's display info, then looks up the ports the driver supports for that info's media type.
 * From these it builds the port label, address and UDP port fields and hands them, with a new
 * PortValidator, to the editor.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet.multiport.factory;

import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.BACnetRouterNetworkPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.DeviceNonIPAddressFieldEx;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.NetworkDisplayInfo;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.PortLabelField;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.PortValidator;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.UDPPortNumberField;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.utility.DriverInfo;

import java.util.Map;

public class BACnetRouterNetworkPropertiesEditorFactory
{
    private NetworkDisplayInfoFactory infoFactory;
    private DriverInfo driverInfo;

    public BACnetRouterNetworkPropertiesEditorFactory(NetworkDisplayInfoFactory infoFactory, DriverInfo driverInfo)
    {
        this.infoFactory = infoFactory;
        this.driverInfo = driverInfo;
    }

    public BACnetRouterNetworkPropertiesEditor create(CoreNode deviceNode, CoreNetwork coreNetwork, boolean isEnabled)
    {
        // The display info is computed first because its media type, which may have been switched
        // from BACnet/SC to BACnet/IP, selects the supported ports.
        final NetworkDisplayInfo networkDisplayInfo = infoFactory.create(deviceNode, coreNetwork);

        final Map<InstanceOverrideParameter, String> supportedPorts = driverInfo.getSupportedPortsByMediaType(networkDisplayInfo.getMediaType());
        // With fewer than two supported ports, PortLabelField disables itself regardless of
        // isEnabled.
        final PortLabelField portLabelField = new PortLabelField(isEnabled, supportedPorts);

        // The address field takes its enabled state from the MAC flag, and the UDP port field is
        // enabled only when the display info reports BACnet/IP.
        final DeviceNonIPAddressFieldEx addressEditorField = new DeviceNonIPAddressFieldEx(networkDisplayInfo.isMACEnabled(), networkDisplayInfo.isMSTP());
        final UDPPortNumberField udpPortNumberField = new UDPPortNumberField(networkDisplayInfo.isBACnetIP(), "UDP Port");

        // PortValidator holds no state, so a new instance per editor is enough.
        return new BACnetRouterNetworkPropertiesEditor(networkDisplayInfo, deviceNode, coreNetwork, portLabelField, addressEditorField, udpPortNumberField, new PortValidator());
    }

}
