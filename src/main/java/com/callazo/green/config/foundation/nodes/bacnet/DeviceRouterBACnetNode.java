/*
 * Adapts a BACnet hardware device record to the site builder tree. It supplies the node's icons,
 * the fixed set of actions the tree may offer, the handlers for typical-property values, and
 * factories for its property editor and replication editor. Both editor factories work from the
 * wrapped coreNode. validate reuses createEditor with read-only session objects and reads the
 * resulting error level. The replication editor is picked by testing the device's addressing in a
 * fixed order, and the first test that matches decides the editor.
 */
package com.callazo.green.config.foundation.nodes.bacnet;

import com.callazo.green.config.foundation.nodes.AbstractSiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.ReadOnlyCreatePropertyEditorInteraction;
import com.callazo.green.config.foundation.properties.ReadOnlyPropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.BaseDeviceBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceRouterBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.config.foundation.properties.fields.device.DownloadOptionsField;
import com.callazo.green.config.foundation.properties.typical.BACnetObjectIDTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.BACnetObjectNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.BBMDTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.DefinitionTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.MACAddressTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ProtocolTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.foundation.services.replication.BasicReplicationEditor;
import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.config.foundation.services.replication.editors.DeviceOnIPNetworkReplicationPropertyEditor;
import com.callazo.green.config.foundation.services.replication.editors.DeviceOnNonIPNetworkReplicationPropertyEditor;
import com.callazo.green.config.foundation.services.replication.editors.DeviceOnVMacNetworkReplicationPropertyEditor;
import com.callazo.green.config.foundation.services.replication.editors.DeviceUsingDynamicAddressReplicationPropertyEditor;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class DeviceRouterBACnetNode extends AbstractSiteBuilderNode<CoreBACnetHWDevice, DeviceRouterBACnetPropertiesEditor> {
    /**
     * Handler for each typical property, built once when the class loads and shared by every
     * instance. getTypicalPropertyValueHandlerMap hands every caller this same map object.
     */
    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    static {

        // Entries are gathered in a HashMap and then copied into an EnumMap. The EnumMap iterates
        // in TypicalProperty declaration order, not in the order of the puts. Its copy constructor
        // needs a non-empty source map, which the eight puts below provide.
        Map<TypicalProperty, TypicalPropertyValueHandler> map = new HashMap<>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        // For this device node, Address is served by the MAC address handler.
        map.put(TypicalProperty.Address, MACAddressTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);

        map.put(TypicalProperty.Type, DefinitionTypicalPropertyValueHandler.INSTANCE);

        map.put(TypicalProperty.BBMD, BBMDTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.BacnetObjectName, BACnetObjectNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.BacnetID, BACnetObjectIDTypicalPropertyValueHandler.INSTANCE);

        typicalPropertyValueHandlerMap = new EnumMap<>(map);
    }

    /**
     * Actions this node allows. hasFlagSet answers true for exactly these six flags and false for
     * every other flag.
     */
    private static EnumSet<SiteBuilderNodeFlag> flags = EnumSet.of(SiteBuilderNodeFlag.CanDelete,
            SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.CanCutOrCopy,
            SiteBuilderNodeFlag.CanReplicate,
            SiteBuilderNodeFlag.CanGetModuleStatus,
            SiteBuilderNodeFlag.CanPerformPointCount);

    public DeviceRouterBACnetNode(CoreBACnetHWDevice coreNode) {
        super(coreNode);
    }

    /**
     * Filled on the first getTreeNodeImage call and reused afterwards, so ConfigIconContainer is
     * asked once per instance.
     */
    private ImageIcon treeNodeImage;

    @Override
    public ImageIcon getTreeNodeImage() {
        if (treeNodeImage == null)
            treeNodeImage = ConfigIconContainer.getNodeIcon(coreNode, false);
        return treeNodeImage;
    }

    /**
     * Cached in the same lazy way as treeNodeImage, but the icon is requested with true to get the
     * disabled variant.
     */
    private ImageIcon disabledTreeNodeImage;

    @Override
    public ImageIcon getDisabledTreeNodeImage() {
        if (disabledTreeNodeImage == null)
            disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(coreNode, true);
        return disabledTreeNodeImage;
    }

    @Override
    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap() {
        return typicalPropertyValueHandlerMap;
    }

    /**
     * Builds the device editor from the wrapped coreNode. The reference-name, device-type and
     * download-option callbacks are taken from the interaction object and passed in alongside the
     * session manager and the editable and new-node flags.
     */
    @Override
    public DeviceRouterBACnetPropertiesEditor createEditor(CoreNode actualEditedNode,
                                                        CoreNode targetCoreNode,
                                                        boolean isNewNode,
                                                        PropertiesEditorSessionManager sessionManager,
                                                        boolean isEditable,
                                                        PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
                                                        AffectedNodes affectedNodes) {
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        AbstractDeviceTypeField.DeviceTypeInteraction typeInteraction = createPropertyEditorInteraction.getDeviceTypeInteraction();
        DownloadOptionsField.SetDownloadOptionInteraction downloadOptionInteraction = createPropertyEditorInteraction.getDownloadOptionInteraction();
        return new DeviceRouterBACnetPropertiesEditor(coreNode,
                sessionManager,
                isEditable,
                isNewNode,
                referenceNameInteraction,
                typeInteraction,
                affectedNodes,
                downloadOptionInteraction
        );
    }


    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag) {
        return flags.contains(flag);
    }

    private Boolean cachedIsValidState;

     @Override
    public BasicReplicationEditor createReplicationEditor(ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        // The checks run in this order and the first match wins. For example, a device that uses a
        // dynamic address gets the dynamic-address editor even if it is also on an IP network.
        if (BaseDeviceBACnetPropertiesEditor.isUsingDynamicAddress(coreNode)) {
            return new DeviceUsingDynamicAddressReplicationPropertyEditor(coreNode, replicationInteraction);
        }

        if (BaseDeviceBACnetPropertiesEditor.isOnAnIPNetwork(coreNode)) {
            return new DeviceOnIPNetworkReplicationPropertyEditor(coreNode, replicationInteraction);
        }

        // IPv6 and BACnet SC devices both get the VMAC network replication editor, but only if
        // neither of the checks above matched.
        if ((BaseDeviceBACnetPropertiesEditor.isOnAnIPv6Network(coreNode))
                || (BaseDeviceBACnetPropertiesEditor.isOnAnBacnetSCNetwork(coreNode))) {
            return new DeviceOnVMacNetworkReplicationPropertyEditor(coreNode, replicationInteraction);
        }

        // Ethernet devices are refused: the error message goes to the interaction and null is
        // returned, so callers must handle a null editor.
        if (BaseDeviceBACnetPropertiesEditor.isOnAnEthernetNetwork(coreNode)) {
            replicationInteraction.reportError("You cannot replicate Ethernet devices.");
            return null;
        }

        // Any device not matched above falls through to the non-IP network editor.
        return new DeviceOnNonIPNetworkReplicationPropertyEditor(coreNode, replicationInteraction);
    }

    /**
     * Builds a full editor for this node as an existing (isNewNode false), editable node. It uses
     * a read-only session manager, a read-only interaction and an empty AffectedNodes. The node
     * counts as valid unless the editor's most severe error is Fatal, so lesser error levels still
     * pass.
     */
    @Override
    public boolean validate() {
        PropertiesCoreNodeEditor editor = createEditor(coreNode, coreNode, false, new ReadOnlyPropertiesEditorSessionManager(), true, new ReadOnlyCreatePropertyEditorInteraction(), new AffectedNodes());
        return editor.getMostSevereError() != ErrorLevel.Fatal;
    }
}
