/*
 * Adapts a BACnet equipment node to the site builder tree. The icons are shared statics, chosen at
 * call time by whether the node is a phantom, and the typical-property handlers are a shared
 * static map. hasFlagSet combines a fixed base set with flags computed from the node's definition,
 * its modeled-device control and its phantom state. A reference to the node gets a separate,
 * smaller set through hasFlagSetForReferenceNode. The property editor is assembled around a
 * ControlProgramField built first, and replication always uses the equipment replication editor.
 */
package com.callazo.green.config.foundation.nodes.bacnet;

import com.callazo.green.config.foundation.nodes.AbstractSiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.bacnet.EquipmentBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.bacnet.ControlProgramField;
import com.callazo.green.config.foundation.properties.typical.BACnetObjectIDTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.BACnetObjectNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ChangeReasonTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.DefinitionTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ProgramNumberTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ProtocolTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ViewsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.config.foundation.services.replication.BasicReplicationEditor;
import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.config.foundation.services.replication.editors.EquipmentReplicationPropertyEditor;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class EquipmentBACnetNode extends AbstractSiteBuilderNode<CoreBACnetEquipmentNode,EquipmentBACnetPropertiesEditor> {
    /**
     * Loaded once at class load and shared by all instances, so every non-phantom equipment node
     * shows the same icons.
     */
    private static final ImageIcon treeNodeImage = ConfigIconContainer.getNodeIcon((short)207, false);
    private static final ImageIcon disabledTreeNodeImage = ConfigIconContainer.getNodeIcon((short)207, true);

    /**
     * Phantom variants, looked up by name; the image getters switch to these whenever
     * coreNode.isPhantom() is true.
     */
    private static final ImageIcon phantomTreeNodeImage = ConfigIconContainer.getIcon("PHANTOMEQUIPMENT", false);
    private static final ImageIcon phantomDisabledTreeNodeImage = ConfigIconContainer.getIcon("PHANTOMEQUIPMENT", true);

    private static final EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    static {

        Map<TypicalProperty, TypicalPropertyValueHandler> map = new HashMap<>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        // Address is served by the program-number handler here, whereas the router device node
        // uses the MAC address handler.
        map.put(TypicalProperty.Address, ProgramNumberTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Views, ViewsTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Type, DefinitionTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.BacnetObjectName, BACnetObjectNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.BacnetID, BACnetObjectIDTypicalPropertyValueHandler.INSTANCE);
        // Of the three node kinds in this package, only equipment registers the Views and
        // ChangeReason handlers.
        map.put(TypicalProperty.ChangeReason, ChangeReasonTypicalPropertyValueHandler.INSTANCE);

        typicalPropertyValueHandlerMap = new EnumMap<>(map);
    }

    /**
     * Flags every equipment node has; hasFlagSet returns true for any of these before it tries any
     * computed check.
     */
    private static final EnumSet<SiteBuilderNodeFlag> baseFlags = EnumSet.of(SiteBuilderNodeFlag.CanDelete,
            SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.CanCutOrCopy,
            SiteBuilderNodeFlag.CanReplicate,
            SiteBuilderNodeFlag.CanReloadDefinition,
            SiteBuilderNodeFlag.CanSetToDefault,
            SiteBuilderNodeFlag.CanPerformGlobalPointCount,
            SiteBuilderNodeFlag.CanPerformLocalPointCount,
            SiteBuilderNodeFlag.MayExistInOppositeTree,
            SiteBuilderNodeFlag.CanExportPointCount,
            SiteBuilderNodeFlag.CanImportPointCount,
            SiteBuilderNodeFlag.CanExportLibrary
    );

    /**
     * Flags for a reference to this node. hasFlagSetForReferenceNode allows only these three, so a
     * reference can be edited or detached but not deleted or copied.
     */
    private static final EnumSet<SiteBuilderNodeFlag> referenceFlags = EnumSet.of(SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.MayExistInOppositeTree,
            SiteBuilderNodeFlag.CanDetach
    );

    public EquipmentBACnetNode(CoreBACnetEquipmentNode coreNode) {
        super(coreNode);
    }

    @Override
    public EquipmentBACnetPropertiesEditor createEditor(CoreNode actualEditedNode,
                                                        CoreNode targetCoreNode,
                                                        boolean isNewNode,
                                                        PropertiesEditorSessionManager sessionManager, boolean isEditable,
                                                        PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
                                                        AffectedNodes affectedNodes) {
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        ChangeDefinitionEditor.SetControlProgramInteraction setControlProgramInteraction = createPropertyEditorInteraction.getSetControlProgramInteraction();

        // The control-program field is created first because the editor takes it as a constructor
        // argument. It uses the session of targetCoreNode, not that of actualEditedNode.
        ControlProgramField controlProgramField = new ControlProgramField(targetCoreNode.getSession(), isNewNode, isEditable, affectedNodes, setControlProgramInteraction);
        // targetCoreNode is cast to CoreBACnetEquipmentNode, so any other node type throws
        // ClassCastException here. actualEditedNode is passed to the editor as a separate
        // argument.
        return new EquipmentBACnetPropertiesEditor(controlProgramField, actualEditedNode, (CoreBACnetEquipmentNode) targetCoreNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, affectedNodes);
    }

    @Override
    public ImageIcon getTreeNodeImage() {
        if (coreNode.isPhantom())
            return phantomTreeNodeImage;
        return treeNodeImage;
    }

    @Override
    public ImageIcon getDisabledTreeNodeImage() {
        if (coreNode.isPhantom())
            return phantomDisabledTreeNodeImage;
        return disabledTreeNodeImage;
    }

    @Override
    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap() {
        return typicalPropertyValueHandlerMap;
    }

    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag) {
        if (baseFlags.contains(flag))
            return true;

        // Both link flags need the node to have the DEFINITION attribute and
        // controlsModeledDevice() to be true. For example, a node with a definition whose
        // controlsModeledDevice() is false gets false for both links.
        if (SiteBuilderNodeFlag.CanGoToDownloadLink == flag || SiteBuilderNodeFlag.CanGoToControlLink == flag)
            return coreNode.hasAttribute(CoreNode.DEFINITION) && coreNode.controlsModeledDevice();

        // Phantom nodes cannot rebuild JSPs; any flag not matched by the checks above answers
        // false.
        if (SiteBuilderNodeFlag.CanRebuildJSPs == flag)
            return !coreNode.isPhantom();

        return false;
    }

    @Override
    public boolean hasFlagSetForReferenceNode(SiteBuilderNodeFlag flag) {
        return referenceFlags.contains(flag);
    }

    @Override
    public BasicReplicationEditor createReplicationEditor(ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        // No addressing checks are made here: every equipment node gets the same replication
        // editor, and null is never returned.
        return new EquipmentReplicationPropertyEditor(coreNode, replicationInteraction);
    }
}
