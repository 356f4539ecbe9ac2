/*
 * Adapts a BACnet hardware device record into a half-router site-builder tree node. It has the
 * same flags, editor wiring, validation rule and typical-property handlers as the plain BACnet
 * device node, but uses its own properties editor type. Its icons are fixed: the static
 * initializer loads both once from a constant icon number rather than from the node's core, and
 * every instance returns the same pair. createReplicationEditor chooses an editor from the
 * device's addressing in a fixed order. Any device that is not dynamically addressed, not on IP
 * and not on Ethernet gets the non-IP editor.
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
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceHalfRouterBACnetPropertiesEditor;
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

public class DeviceHalfRouterBACnetNode extends AbstractSiteBuilderNode<CoreBACnetHWDevice, DeviceHalfRouterBACnetPropertiesEditor> {

    /**
     * Static and shared by all instances; both are set once in the static block below, so the
     * getters never consult coreNode.
     */
    private static ImageIcon treeNodeImage;
    private static ImageIcon disabledTreeNodeImage;

    public DeviceHalfRouterBACnetNode(CoreBACnetHWDevice bacNetHardwareDeviceNodeCore) {
        super(bacNetHardwareDeviceNodeCore);
    }

    @Override
    public ImageIcon getTreeNodeImage() {
        // Returns the class-wide icon with no null check or lookup, so the result is whatever the
        // static initializer loaded.
        return treeNodeImage;
    }

    @Override
    public ImageIcon getDisabledTreeNodeImage() {
        return disabledTreeNodeImage;
    }

    @Override
    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap() {
        return typicalPropertyValueHandlerMap;
    }

    // ============================================================ Editing

    @Override
    public DeviceHalfRouterBACnetPropertiesEditor createEditor(
            CoreNode actualEditedNode,
            CoreNode targetCoreNode,
            boolean isNewNode,
            PropertiesEditorSessionManager sessionManager,
            boolean isEditable,
            PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
            AffectedNodes affectedNodes) {

        // Each callback comes from the supplied interaction object, and the editor is built over
        // this node's coreNode.
        final ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        final AbstractDeviceTypeField.DeviceTypeInteraction typeInteraction = createPropertyEditorInteraction.getDeviceTypeInteraction();
        final DownloadOptionsField.SetDownloadOptionInteraction downloadOptionInteraction = createPropertyEditorInteraction.getDownloadOptionInteraction();

        return new DeviceHalfRouterBACnetPropertiesEditor(
                coreNode,
                sessionManager,
                isEditable,
                isNewNode,
                referenceNameInteraction,
                typeInteraction,
                affectedNodes,
                downloadOptionInteraction
        );
    }

    /**
     * Permitted actions, identical to the plain device node; hasFlagSet reports false for any flag
     * outside these six.
     */
    private static EnumSet<SiteBuilderNodeFlag> flags = EnumSet.of(
            SiteBuilderNodeFlag.CanDelete,
            SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.CanCutOrCopy,
            SiteBuilderNodeFlag.CanReplicate,
            SiteBuilderNodeFlag.CanGetModuleStatus,
            SiteBuilderNodeFlag.CanPerformPointCount);

    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public BasicReplicationEditor createReplicationEditor(ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        // Dynamic addressing is tested first, so a dynamically addressed device on an IP network
        // gets the dynamic-address editor.
        if (BaseDeviceBACnetPropertiesEditor.isUsingDynamicAddress(coreNode)) {
            return new DeviceUsingDynamicAddressReplicationPropertyEditor(coreNode, replicationInteraction);
        } else if (BaseDeviceBACnetPropertiesEditor.isOnAnIPNetwork(coreNode)) {
            return new DeviceOnIPNetworkReplicationPropertyEditor(coreNode, replicationInteraction);
        } else if (BaseDeviceBACnetPropertiesEditor.isOnAnEthernetNetwork(coreNode)) {
            // Replication is refused for Ethernet devices: the error is reported and null
            // returned, which callers must handle.
            replicationInteraction.reportError("You cannot replicate Ethernet devices.");
            return null;
        }
        // Every device that reaches this line, whatever its network, gets the non-IP network
        // editor.
        return new DeviceOnNonIPNetworkReplicationPropertyEditor(coreNode, replicationInteraction);
    }

    @Override
    public boolean validate() {
        // Builds a non-new editor over this node's own core, with read-only session and
        // interaction objects, purely to read its error level.
        PropertiesCoreNodeEditor editor = createEditor(coreNode, coreNode, false, new ReadOnlyPropertiesEditorSessionManager(),
                true, new ReadOnlyCreatePropertyEditorInteraction(), new AffectedNodes());

        //noinspection RedundantIfStatement
        if (editor.getMostSevereError() == ErrorLevel.Fatal) {
            // Only Fatal fails; warnings and other lower levels let validation pass.
            return false;
        }

        return true;
    }

    // ============================================================ Icons and Typicals

    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    static {
        // A static block has no coreNode to pass, so the icons are fetched by the fixed number
        // 237; the normal and disabled variants differ only in the boolean argument.
        treeNodeImage = ConfigIconContainer.getNodeIcon(237, false);
        disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(237, true);

        // The same eight property-to-handler pairs as the plain device node, copied from a HashMap
        // into an EnumMap keyed by the enum.
        Map<TypicalProperty, TypicalPropertyValueHandler> map = new HashMap<>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Address, MACAddressTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Type, DefinitionTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.BBMD, BBMDTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.BacnetObjectName, BACnetObjectNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.BacnetID, BACnetObjectIDTypicalPropertyValueHandler.INSTANCE);
        typicalPropertyValueHandlerMap = new EnumMap<>(map);
    }
}
