/*
 * Adapts a CMnet equipment core node into a site-builder tree node. It supplies fixed tree icons,
 * a six-entry table of value handlers for its typical properties, and a properties editor. It also
 * keeps two flag sets: one for the node itself and one for when it appears as a reference. All of
 * these lookups are static, built once during class initialisation, and shared by every instance.
 * createEditor gives the editor both the node actually being edited and the target node cast to
 * CoreCMnetEquipmentNode.
 */
package com.callazo.green.config.foundation.nodes.cmnet;

import com.callazo.green.config.foundation.nodes.AbstractSiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.cmnet.EquipmentCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.typical.CMnetDeviceAddressTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.DefinitionTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ProtocolTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ViewsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreCMnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class EquipmentCMnetNode extends AbstractSiteBuilderNode<CoreCMnetEquipmentNode ,EquipmentCMnetPropertiesEditor>
{
    /**
     * Both icons are resolved once at class initialisation from the fixed argument 207, so every
     * instance returns the same two objects whatever its core node. An exception thrown by
     * getNodeIcon here would stop the class from initialising.
     */
    private static final ImageIcon treeNodeImage = ConfigIconContainer.getNodeIcon(207, false);
    private static final ImageIcon disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(207, true);

    private static final EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;
    /**
     * Built the same way as the table in DriverCMnetNode, plus a Views entry. This gives six
     * handlers, iterated in TypicalProperty order by the EnumMap.
     */
    static
    {
        Map<TypicalProperty, TypicalPropertyValueHandler> hashMap = new HashMap<TypicalProperty, TypicalPropertyValueHandler>();
        hashMap.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        hashMap.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        hashMap.put(TypicalProperty.Address, CMnetDeviceAddressTypicalPropertyValueHandler.INSTANCE);
        hashMap.put(TypicalProperty.Views, ViewsTypicalPropertyValueHandler.INSTANCE);
        hashMap.put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);
        hashMap.put(TypicalProperty.Type, DefinitionTypicalPropertyValueHandler.INSTANCE);
        typicalPropertyValueHandlerMap = new EnumMap<TypicalProperty, TypicalPropertyValueHandler>(hashMap);
    }

    public EquipmentCMnetNode(CoreCMnetEquipmentNode coreNode)
    {
        super(coreNode);
    }

    @Override
    public ImageIcon getTreeNodeImage()
    {
        return treeNodeImage;
    }

    @Override
    public ImageIcon getDisabledTreeNodeImage()
    {
        return disabledTreeNodeImage;
    }

    @Override
    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap()
    {
        // Returns the shared static map itself, so a change made through it is visible to every
        // EquipmentCMnetNode.
        return typicalPropertyValueHandlerMap;
    }

    @Override
    public EquipmentCMnetPropertiesEditor createEditor(CoreNode actualEditedNode,
                                                       CoreNode targetCoreNode,
                                                       boolean isNewNode,
                                                       PropertiesEditorSessionManager sessionManager,
                                                       boolean isEditable,
                                                       PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
                                                       AffectedNodes affectedNodes)
    {
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        ChangeDefinitionEditor.SetControlProgramInteraction controlProgramInteraction = createPropertyEditorInteraction.getSetControlProgramInteraction();

        // The cast throws ClassCastException if targetCoreNode is some other CoreNode subtype,
        // while a null target passes the cast unchanged. The argument order differs from the
        // driver editor: here the control-program interaction comes third, before the session
        // manager.
        return new EquipmentCMnetPropertiesEditor(actualEditedNode, (CoreCMnetEquipmentNode)targetCoreNode, controlProgramInteraction, sessionManager, isEditable, isNewNode, referenceNameInteraction, affectedNodes);
    }

    /**
     * Flags for the node itself. CanDelete, CanCutOrCopy, CanReplicate, CanReloadDefinition,
     * CanRebuildJSPs, CanSetToDefault and the point-count and library actions appear only here,
     * not in the reference set.
     */
    private static final EnumSet<SiteBuilderNodeFlag> nonReferenceFlags = EnumSet.of(
            SiteBuilderNodeFlag.CanDelete,
            SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.CanCutOrCopy,
            SiteBuilderNodeFlag.CanReplicate,
            SiteBuilderNodeFlag.CanReloadDefinition,
            SiteBuilderNodeFlag.CanRebuildJSPs,
            SiteBuilderNodeFlag.CanSetToDefault,
            SiteBuilderNodeFlag.MayExistInOppositeTree,
            SiteBuilderNodeFlag.CanExportPointCount,
            SiteBuilderNodeFlag.CanImportPointCount,
            SiteBuilderNodeFlag.CanExportLibrary
    );
    /**
     * Flags for a reference to this node: only CanEdit, MayExistInOppositeTree and CanDetach.
     * CanDetach is the one flag absent from the non-reference set.
     */
    private static final EnumSet<SiteBuilderNodeFlag> referenceFlags = EnumSet.of(
            SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.MayExistInOppositeTree,
            SiteBuilderNodeFlag.CanDetach);

    /**
     * Consults only nonReferenceFlags. A caller wanting the answer for a reference node must use
     * hasFlagSetForReferenceNode, since the two sets differ.
     */
    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag)
    {
        return nonReferenceFlags.contains(flag);
    }

    @Override
    public boolean hasFlagSetForReferenceNode(SiteBuilderNodeFlag flag)
    {
        // For example, CanDelete returns false here but true from hasFlagSet, and CanDetach
        // returns true here but false there.
        return referenceFlags.contains(flag);
    }

}
