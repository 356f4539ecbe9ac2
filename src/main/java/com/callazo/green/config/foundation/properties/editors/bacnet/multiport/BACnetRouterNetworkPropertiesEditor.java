/*
 * Holds the edit state for one network attached to a router device, with three fields (port label,
 * non-IP address, UDP port) and a NetworkDisplayInfo carrying name, network number and media type.
 * The constructor reads starting values from the original device and network nodes and adds the
 * fields to the editor. The three comparison methods pass this editor's and another editor's media
 * type and port values to the PortValidator, and return false when an editor is compared with
 * itself. save maps the original nodes to their counterparts in the work session and writes each
 * field into them. The port identifier lives on the device node when that device sits directly
 * under this network, and on the network node otherwise.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet.multiport;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class BACnetRouterNetworkPropertiesEditor extends BasicPropertiesEditor {
    private PortLabelField portLabelField;
    private DeviceNonIPAddressFieldEx addressEditorField;
    private UDPPortNumberField udpPortNumberField;
    private PortValidator portValidator;
    private NetworkDisplayInfo networkDisplayInfo;
    /**
     * These nodes come from the source session, and save writes only to their counterparts in the
     * work session, never to these objects.
     */
    private CoreNetwork originalNetworkNode;
    private CoreNode originalDeviceNode;

    public BACnetRouterNetworkPropertiesEditor(NetworkDisplayInfo networkDisplayInfo, CoreNode originalDeviceNode, CoreNetwork originalNetworkNode,
                                               PortLabelField portLabelField, DeviceNonIPAddressFieldEx addressEditorField,
                                               UDPPortNumberField udpPortNumberField, PortValidator portValidator) {
        super(true);

        this.networkDisplayInfo = networkDisplayInfo;
        this.originalNetworkNode = originalNetworkNode;
        this.originalDeviceNode = originalDeviceNode;
        this.portLabelField = portLabelField;
        this.addressEditorField = addressEditorField;
        this.udpPortNumberField = udpPortNumberField;
        this.portValidator = portValidator;

        // The same node-choice rule is used here and in save, so the port identifier is read from
        // the node it is later written to.
        final CoreNode useNode = getPortIdentifierNode(originalNetworkNode, originalDeviceNode);
        // Falls back to 1 when the chosen node has no port identifier attribute.
        int portIdentifier = useNode.getIntAttribute(CoreNode.PORT_IDENTIFIER, 1);

        portLabelField.initialize(portIdentifier, this);
        // getAddress replaces a blank MAC address with the lowest address allowed for the media
        // type, so the field never starts empty.
        addressEditorField.initialize(addressEditorField.getAddress(originalNetworkNode), this);
        udpPortNumberField.initialize(originalNetworkNode.getUDPPort(), this);

        add(portLabelField);
        add(addressEditorField);
        add(udpPortNumberField);
    }

    public String getDisplayName() {
        return networkDisplayInfo.getDisplayName();
    }

    public int getNetworkNumber() {
        return networkDisplayInfo.getNetworkNumber();
    }

    public MediaType getMediaType() {
        return networkDisplayInfo.getMediaType();
    }

    /**
     * These setters change the shared NetworkDisplayInfo object, so every holder of that instance
     * sees the new media type or network number.
     */
    public void setMediaType(MediaType mediaType) {
        networkDisplayInfo.setMediaType(mediaType);
    }

    public void setNetworkNumber(int networkNumber) {
        networkDisplayInfo.setNetworkNumber(networkNumber);
    }

    public PortLabelField getPortLabelField() {
        return portLabelField;
    }

    /**
     * Returns the extended address field under its base type.
     */
    public DeviceNonIPAddressField getAddressField() {
        return addressEditorField;
    }

    public UDPPortNumberField getUdpPortField() {
        return udpPortNumberField;
    }

    public String getPortLabel() {
        return portLabelField.getValueOfCurrentChoice();
    }

    public String getUDPPortValue() {
        return udpPortNumberField.getValue();
    }

    public CoreNetwork getNetworkNode() {
        return originalNetworkNode;
    }

    /**
     * Gives an empty string when there is no network node, so callers can compare paths with
     * equalsIgnoreCase without a null check.
     */
    public String getNetworkNodePath() {
        return originalNetworkNode != null ? originalNetworkNode.getPath() : "";
    }

    /**
     * Registers one observer on all three fields, so an edit to any of them notifies the same
     * listener.
     */
    public void addFieldsObserver(EditorField.EditorFieldValueChangeObserver valueChangeObserver) {
        portLabelField.addEditorFieldValueChangeObserver(valueChangeObserver);
        addressEditorField.addEditorFieldValueChangeObserver(valueChangeObserver);
        udpPortNumberField.addEditorFieldValueChangeObserver(valueChangeObserver);
    }

    /**
     * Comparing an editor with itself returns false, so streaming the whole list through this
     * filter never reports an editor as a duplicate of itself.
     */
    public boolean hasSameMediaTypeAndPort(BACnetRouterNetworkPropertiesEditor otherPropertiesEditor) {
        if (this == otherPropertiesEditor) {
            return false;
        }

        return portValidator.hasSameMediaTypeAndPort(getMediaType(), getPortLabel(),
                otherPropertiesEditor.getMediaType(), otherPropertiesEditor.getPortLabel());
    }

    public boolean hasMediaTypeWithSamePhysicalPortAndSamePort(BACnetRouterNetworkPropertiesEditor otherPropertiesEditor) {
        if (this == otherPropertiesEditor) {
            return false;
        }

        return portValidator.hasMediaTypeWithSamePhysicalPortAndSamePort(getMediaType(), getPortLabel(),
                otherPropertiesEditor.getMediaType(), otherPropertiesEditor.getPortLabel());
    }

    public boolean hasSameUDPPort(BACnetRouterNetworkPropertiesEditor otherPropertiesEditor) {
        if (this == otherPropertiesEditor) {
            return false;
        }

        return portValidator.hasSameUDPPort(getMediaType(), getUDPPortValue(),
                otherPropertiesEditor.getMediaType(), otherPropertiesEditor.getUDPPortValue());
    }

    /**
     * Nodes are looked up in the work session before anything is written, and the port label is
     * saved to the node chosen by the same rule the constructor used.
     */
    public void save(CoreDataSession workSession) throws Exception {
        final CoreNetwork networkNode = (CoreNetwork) workSession.getCorrespondingCoreNode(originalNetworkNode);
        final CoreNode deviceNode = workSession.getCorrespondingCoreNode(originalDeviceNode);

        final CoreNode useNode = getPortIdentifierNode(networkNode, deviceNode);

        portLabelField.save(useNode);
        addressEditorField.save(networkNode);
        udpPortNumberField.save(networkNode);
    }

    /**
     * Example: if the device's parent is this network, the port identifier goes on the device; if
     * the device belongs to another network, it goes on this network node.
     */
    private CoreNode getPortIdentifierNode(CoreNetwork networkNode, CoreNode deviceNode) {
        CoreNode useNode = networkNode;
        if (deviceNode.getParent() == networkNode) {
            useNode = deviceNode;
        }
        return useNode;
    }

    /**
     * Joins network number, media type text and port label with no separator, so editors that
     * agree on all three produce the same key and are merged by BACnetRouterNetworks.
     */
    public String generateUniqueKey() { return getNetworkNumber() + getMediaType().toString() + getPortLabel(); }

}
