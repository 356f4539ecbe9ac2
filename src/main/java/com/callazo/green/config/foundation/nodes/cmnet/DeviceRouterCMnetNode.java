/*
 * Presents a CMnet router device as a site-builder tree node, covering its icons, allowed actions,
 * property handlers and router-specific properties editor. Tree icons are cached on each instance
 * and derived from that device's own record the first time they are requested. Flags and
 * typical-property handlers live in static fields shared across all router nodes. validate works
 * by calling createEditor against the node itself with read-only helpers and passing unless the
 * editor's most severe error is Fatal.
 */
package com.callazo.green.config.foundation.nodes.cmnet;

import com.callazo.green.config.foundation.nodes.AbstractSiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.ReadOnlyCreatePropertyEditorInteraction;
import com.callazo.green.config.foundation.properties.ReadOnlyPropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.DeviceRouterCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.config.foundation.properties.typical.CMnetDeviceAddressTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.DefinitionTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ProtocolTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * A class that represents a CMnet Device Router node.
 */

public class DeviceRouterCMnetNode extends AbstractSiteBuilderNode<CoreCMnetHWDevice, DeviceRouterCMnetPropertiesEditor> {

    /**
     * Lazily filled per node, since the icon lookup takes the specific device record rather than a
     * fixed type code.
     */
    private ImageIcon treeNodeImage;
    private ImageIcon disabledTreeNodeImage;

    /**
     * Address is resolved through the CMnet device-address handler and Type through the definition
     * handler.
     */
    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    /**
     * Router nodes may be deleted, edited, cut or copied, replicated and queried for module
     * status; nothing else is permitted.
     */
    private static EnumSet<SiteBuilderNodeFlag> flags = EnumSet.of(
            SiteBuilderNodeFlag.CanDelete,
            SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.CanCutOrCopy,
            SiteBuilderNodeFlag.CanReplicate,
            SiteBuilderNodeFlag.CanGetModuleStatus
    );

    static {
        // Built as a HashMap and copied afterwards, so the EnumMap constructor is never given an
        // empty non-enum map.
        Map<TypicalProperty, TypicalPropertyValueHandler> map = new HashMap<TypicalProperty, TypicalPropertyValueHandler>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Address, CMnetDeviceAddressTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Type, DefinitionTypicalPropertyValueHandler.INSTANCE);
        // The EnumMap keeps entries in TypicalProperty declaration order for anyone iterating
        // them.
        typicalPropertyValueHandlerMap = new EnumMap<TypicalProperty, TypicalPropertyValueHandler>(map);
    }

    public DeviceRouterCMnetNode(CoreCMnetHWDevice coreNode) {
        super(coreNode);
    }

    @Override
    public ImageIcon getTreeNodeImage() {
        // The first call performs the lookup and stores it; every later call returns the stored
        // icon even if the record has changed.
        if (treeNodeImage == null) {
            treeNodeImage = ConfigIconContainer.getNodeIcon(coreNode, false);
        }
        return treeNodeImage;
    }

    @Override
    public ImageIcon getDisabledTreeNodeImage() {
        // Resolved separately from the normal icon with the disabled flag set, and cached the same
        // way.
        if (disabledTreeNodeImage == null) {
            disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(coreNode, true);
        }
        return disabledTreeNodeImage;
    }

    @Override
    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap() {
        // Callers get the shared static instance, so edits to it reach every router node.
        return typicalPropertyValueHandlerMap;
    }

    @Override
    public DeviceRouterCMnetPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager,
                                               boolean isEditable, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction, AffectedNodes affectedNodes) {
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        AbstractDeviceTypeField.DeviceTypeInteraction typeInteraction = createPropertyEditorInteraction.getDeviceTypeInteraction();

        // The editor wraps this node's core record and takes the reference-name and device-type
        // interactions supplied by the caller.
        return new DeviceRouterCMnetPropertiesEditor(coreNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, typeInteraction, affectedNodes);
    }

    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public boolean validate() {
        // A fresh AffectedNodes plus read-only session and interaction objects keep this check
        // apart from any open edit; the node is passed as both edited and target, not new,
        // editable.
        PropertiesCoreNodeEditor editor = createEditor(coreNode, coreNode, false, new ReadOnlyPropertiesEditorSessionManager(), true, new ReadOnlyCreatePropertyEditorInteraction(), new AffectedNodes());
        // Warnings and non-fatal errors still pass; only ErrorLevel.Fatal makes validation return
        // false.
        return editor.getMostSevereError() != ErrorLevel.Fatal;
    }
}
