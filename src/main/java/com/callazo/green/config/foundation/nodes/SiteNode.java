/*
 * Wraps the site core node for the site builder. Tree icons come from an injected
 * SiteNodeIconStrategy, which the factory picks per session. One static table maps the reference
 * name, notations and address typical properties to their value handlers, and all instances share
 * it. MyNodeInfo describes how new sites are created and adjusts each site right after creation.
 * Capability flags depend on the tree the node sits in.
 */
package com.callazo.green.config.foundation.nodes;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.foundation.nodes.strategy.SiteNodeIconStrategy;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.SitePropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.device.DownloadOptionsField;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.TreeType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class SiteNode extends AbstractSiteBuilderNode<CoreSiteNode, SitePropertiesEditor> {
    /**
     * Describes node type 105, the same code the factory sends to createSiteNode, and applies the
     * post-creation defaults to each new site.
     */
    public static final NodeInfo nodeInfo = new MyNodeInfo();

    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    static {
        // The entries are first collected in a HashMap and then copied into an EnumMap. The copy
        // works because the map is not empty here: the EnumMap constructor rejects an empty map
        // that is not itself an EnumMap.
        Map<TypicalProperty,TypicalPropertyValueHandler> map = new HashMap<TypicalProperty,TypicalPropertyValueHandler>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Address, new SiteAddressTypicalPropertyValueHandler());
        typicalPropertyValueHandlerMap = new EnumMap<TypicalProperty, TypicalPropertyValueHandler>(map);
    }

    /**
     * Set once in the constructor. The factory passes either the CCN or the standard strategy, so
     * both image getters delegate to it.
     */
    private final SiteNodeIconStrategy siteNodeIconStrategy;

    public SiteNode(CoreSiteNode coreNode, SiteNodeIconStrategy siteNodeIconStrategy) {
        super(coreNode);
        this.siteNodeIconStrategy = siteNodeIconStrategy;
    }

    @Override
    public ImageIcon getTreeNodeImage() {
        return siteNodeIconStrategy.getTreeNodeImage(coreNode);
    }

    @Override
    public ImageIcon getDisabledTreeNodeImage() {
        return siteNodeIconStrategy.getDisabledTreeNodeImage(coreNode);
    }

    @Override
    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap() {
        // Returns the shared static map itself, not a copy, so every SiteNode sees the same three
        // handlers.
        return typicalPropertyValueHandlerMap;
    }

    @Override
    @SuppressWarnings("unchecked")
    public SitePropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode,
                                             PropertiesEditorSessionManager sessionManager, boolean isEditable,
                                             PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
                                             AffectedNodes affectedNodes) {
        // The reference name and download option interactions are both taken from the same
        // creation interaction object and passed into the site editor.
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        DownloadOptionsField.SetDownloadOptionInteraction downloadOptionInteraction = createPropertyEditorInteraction.getSiteDownloadOptionInteraction();
        // Unlike the system and source tree nodes, the editor is built on targetCoreNode cast to
        // CoreSiteNode, and actualEditedNode is not used.
        return new SitePropertiesEditor((CoreSiteNode) targetCoreNode, isNewNode, sessionManager, isEditable, referenceNameInteraction, affectedNodes, downloadOptionInteraction);
    }

    private static class MyNodeInfo extends NodeInfo.BasicNodeInfo {
        private MyNodeInfo() {
            // The second argument is a definition path under /defs, used together with type code
            // 105.
            super((short) 105, "/defs/master/generic/new_site");
        }

        public void postCreationProcessing(final CoreNode newlyCreatedNode) {
            CoreSiteNode addedNode = (CoreSiteNode) newlyCreatedNode;
            try {
                // A CJException here is printed and then ignored, so the download option step
                // below still runs.
                addedNode.setGroupCacheToNone();
            } catch (CJException e) {
                e.printStackTrace();
            }
            // The full-source download option is written only when the SourceDownloadDefault
            // feature is supported. A rejected value is silently skipped, leaving the attribute as
            // it was.
            if (Feature.SourceDownloadDefault.isSupported()){
                try {
                    addedNode.setAttribute(CoreNode.DOWNLOAD_OPTIONS, CoreHWDevice.DownloadOptionSetting.FULL_SOURCE.toString());
                } catch (CJDataValueException ignore) {
                }
            }
        }
    }

    private static class SiteAddressTypicalPropertyValueHandler implements TypicalPropertyValueHandler {
        public String getValue(CoreNode targetNode) {
            // The Address typical property of a site is its SITE_NUMBER attribute, read straight
            // from the core node.
            return targetNode.getAttribute(CoreNodeConstants.SITE_NUMBER);
        }
    }

    /**
     * Used only for sites in the NET tree.
     */
    private static EnumSet<SiteBuilderNodeFlag> networkFlags = EnumSet.of(
            SiteBuilderNodeFlag.CanDelete,
            SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.CanCutOrCopy,
            SiteBuilderNodeFlag.CanPerformPointCount
    );

    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag) {
        // Only a site in the NET tree gets any flags. For example, CanEdit returns true there, but
        // false for a site in any other tree, where every flag is off.
        int treeType = coreNode.getTreeType();
        if (treeType == TreeType.NET)
            return networkFlags.contains(flag);

        return false;
    }
}
