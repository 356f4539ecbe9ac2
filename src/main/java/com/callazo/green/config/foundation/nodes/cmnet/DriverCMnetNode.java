/*
 * Adapts a CMnet equipment core node into a site-builder tree node for a driver. It supplies the
 * node's tree icons, a table of value handlers for its typical properties, a fixed set of
 * permitted actions, and the properties editor used to change it. The handler table and the flag
 * set are static and shared by every instance. The two icons are looked up per instance from the
 * wrapped core node on first request and then cached. Editing goes through createEditor, which
 * takes its interactions from the supplied CreatePropertyEditorInteraction.
 */
package com.callazo.green.config.foundation.nodes.cmnet;

import com.callazo.green.config.foundation.nodes.AbstractSiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.cmnet.DriverCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.typical.CMnetDeviceAddressTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.DefinitionTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ProtocolTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreCMnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * The SiteBuilderNode for creating and editing a CMnet Driver.
 *
 */
public class DriverCMnetNode extends AbstractSiteBuilderNode<CoreCMnetEquipmentNode ,DriverCMnetPropertiesEditor>
{
    /**
     * Stays null until getTreeNodeImage first runs. The icon depends on this instance's core node,
     * so it is cached per object rather than shared like the handler map.
     */
    private ImageIcon treeNodeImage = null;
    private ImageIcon disabledTreeNodeImage = null;

    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    /**
     * Runs once at class load. The HashMap is copied into an EnumMap, which keeps the entries in
     * TypicalProperty declaration order. The EnumMap copy constructor rejects an empty non-EnumMap
     * source, but that cannot happen here because five keys are always put.
     */
    static
    {
        Map<TypicalProperty, TypicalPropertyValueHandler> hashMap = new HashMap<TypicalProperty, TypicalPropertyValueHandler>();
        hashMap.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        hashMap.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        // Address and Type map to the CMnet device-address and definition handlers, the same pair
        // EquipmentCMnetNode uses.
        hashMap.put(TypicalProperty.Address, CMnetDeviceAddressTypicalPropertyValueHandler.INSTANCE);
        hashMap.put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);
        hashMap.put(TypicalProperty.Type, DefinitionTypicalPropertyValueHandler.INSTANCE);
        typicalPropertyValueHandlerMap = new EnumMap<TypicalProperty, TypicalPropertyValueHandler>(hashMap);
    }

    public DriverCMnetNode(CoreCMnetEquipmentNode coreNode)
    {
        super(coreNode);
    }

    @Override
    public ImageIcon getTreeNodeImage()
    {
        // If getNodeIcon returns null, the check succeeds again on the next call, so the lookup
        // repeats until it yields an icon.
        if (treeNodeImage == null) treeNodeImage = ConfigIconContainer.getNodeIcon(coreNode, false);
        return treeNodeImage;
    }

    @Override
    public ImageIcon getDisabledTreeNodeImage()
    {
        if (disabledTreeNodeImage == null) disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(coreNode, true);
        return disabledTreeNodeImage;
    }

    @Override
    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap()
    {
        // Returns the shared static map itself, so any change made through it is seen by every
        // DriverCMnetNode.
        return typicalPropertyValueHandlerMap;
    }

    @Override
    public DriverCMnetPropertiesEditor createEditor(
            CoreNode actualEditedNode,
            CoreNode targetCoreNode,
            boolean isNewNode,
            PropertiesEditorSessionManager sessionManager,
            boolean isEditable,
            PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
            AffectedNodes affectedNodes)
    {
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        ChangeDefinitionEditor.SetControlProgramInteraction controlProgramInteraction = createPropertyEditorInteraction.getSetControlProgramInteraction();


        // The editor is built around this node's own coreNode, so actualEditedNode and
        // targetCoreNode are not handed on to it.
        return new DriverCMnetPropertiesEditor(coreNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, controlProgramInteraction, affectedNodes);
    }

    private static EnumSet<SiteBuilderNodeFlag> flags = EnumSet.of(
            SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.CanReloadDefinition,
            SiteBuilderNodeFlag.IsImmovable
    );
    /**
     * Returns true only for CanEdit, CanReloadDefinition and IsImmovable. Any other flag, such as
     * CanDelete or CanCutOrCopy, reports false for a driver node.
     */
    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag)
    {
        return flags.contains(flag);
    }
}
