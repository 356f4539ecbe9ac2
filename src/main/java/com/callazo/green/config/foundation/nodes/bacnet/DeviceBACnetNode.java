/*
 * Adapts a BACnet hardware device record (CoreBACnetHWDevice) into a site-builder tree node that
 * supplies icons, permitted actions, a properties editor, a replication editor and handlers for
 * typical properties. The properties editor built by createEditor is reused by validate. validate
 * builds one over the node's own core with read-only session and interaction objects, and fails
 * only when that editor's most severe error is Fatal. createReplicationEditor chooses an editor
 * from the device's addressing, testing the cases in a fixed order. The flag set and the
 * typical-handler map are static and shared by every instance.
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
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceBACnetPropertiesEditor;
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

public class DeviceBACnetNode extends AbstractSiteBuilderNode<CoreBACnetHWDevice, DeviceBACnetPropertiesEditor> {

    /**
     * Both icons are loaded on first request and then cached per instance; null means not loaded
     * yet.
     */
    private ImageIcon treeNodeImage;
    private ImageIcon disabledTreeNodeImage;

    public DeviceBACnetNode(CoreBACnetHWDevice bacNetHardwareDeviceNodeCore) {
        super(bacNetHardwareDeviceNodeCore);
    }

    @Override
    public ImageIcon getTreeNodeImage() {
        // Lazy load: the icon is looked up from this node's core once and reused, so later changes
        // to the core do not change the returned icon.
        if (treeNodeImage == null) {
            treeNodeImage = ConfigIconContainer.getNodeIcon(coreNode, false);
        }
        return treeNodeImage;
    }

    @Override
    public ImageIcon getDisabledTreeNodeImage() {
        // Same lazy pattern, asking for the disabled variant (second argument true) of the same
        // core's icon.
        if (disabledTreeNodeImage == null) {
            disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(coreNode, true);
        }
        return disabledTreeNodeImage;
    }

    @Override
    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap() {
        // Returns the static map field itself rather than a copy, so a caller that mutates it
        // changes it for every instance of this class.
        return typicalPropertyValueHandlerMap;
    }

    // ============================================================ Editing

    @Override
    public DeviceBACnetPropertiesEditor createEditor(
            CoreNode actualEditedNode,
            CoreNode targetCoreNode,
            boolean isNewNode,
            PropertiesEditorSessionManager sessionManager,
            boolean isEditable,
            PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
            AffectedNodes affectedNodes) {

        // The three interaction callbacks are pulled from the supplied interaction object, and the
        // editor is always built over this node's own coreNode.
        final ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        final AbstractDeviceTypeField.DeviceTypeInteraction typeInteraction = createPropertyEditorInteraction.getDeviceTypeInteraction();
        final DownloadOptionsField.SetDownloadOptionInteraction downloadOptionInteraction = createPropertyEditorInteraction.getDownloadOptionInteraction();

        return new DeviceBACnetPropertiesEditor(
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
     * Actions this node type allows; hasFlagSet answers only from this fixed set of six, so any
     * other flag reports false.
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
        // Order matters: dynamic addressing is tested before network type, so a dynamically
        // addressed device that is also on an IP network gets the dynamic-address editor, not the
        // IP one.
        if (BaseDeviceBACnetPropertiesEditor.isUsingDynamicAddress(coreNode)) {
            return new DeviceUsingDynamicAddressReplicationPropertyEditor(coreNode, replicationInteraction);
        } else if (BaseDeviceBACnetPropertiesEditor.isOnAnIPNetwork(coreNode)) {
            return new DeviceOnIPNetworkReplicationPropertyEditor(coreNode, replicationInteraction);
        } else if (BaseDeviceBACnetPropertiesEditor.isOnAnIPv6Network(coreNode) ||
                BaseDeviceBACnetPropertiesEditor.isOnAnBacnetSCNetwork(coreNode)) {
            // IPv6 and BACnet SC devices share the VMAC-network editor.
            return new DeviceOnVMacNetworkReplicationPropertyEditor(coreNode, replicationInteraction);
        } else if (BaseDeviceBACnetPropertiesEditor.isOnAnEthernetNetwork(coreNode)) {
            // Ethernet devices cannot be replicated: the error goes out through the interaction
            // and null is returned, so callers must handle a null editor.
            replicationInteraction.reportError("You cannot replicate Ethernet devices.");
            return null;
        }
        // A device that matches none of the tests above falls through to the non-IP network
        // editor.
        return new DeviceOnNonIPNetworkReplicationPropertyEditor(coreNode, replicationInteraction);
    }

    @Override
    public boolean validate() {
        // Validation reuses the full editor. The node's own core is passed as both the edited and
        // the target node, marked as an existing node, with fresh read-only session and
        // interaction objects and a new AffectedNodes.
        PropertiesCoreNodeEditor editor = createEditor(coreNode, coreNode, false, new ReadOnlyPropertiesEditorSessionManager(),
                true, new ReadOnlyCreatePropertyEditorInteraction(), new AffectedNodes());

        //noinspection RedundantIfStatement
        if (editor.getMostSevereError() == ErrorLevel.Fatal) {
            // Only a Fatal error fails validation; any lower severity still returns true.
            return false;
        }

        return true;
    }

    // ============================================================ Typicals

    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    static {
        // Entries are collected in a HashMap and then copied into an EnumMap keyed by the enum;
        // each property maps to a singleton handler INSTANCE.
        Map<TypicalProperty, TypicalPropertyValueHandler> map = new HashMap<>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Address, MACAddressTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);
        // The Type property is served by the definition handler, just as Address is served by the
        // MAC-address handler.
        map.put(TypicalProperty.Type, DefinitionTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.BBMD, BBMDTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.BacnetObjectName, BACnetObjectNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.BacnetID, BACnetObjectIDTypicalPropertyValueHandler.INSTANCE);
        typicalPropertyValueHandlerMap = new EnumMap<>(map);
    }
}
