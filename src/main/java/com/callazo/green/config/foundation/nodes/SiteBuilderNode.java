package com.callazo.green.config.foundation.nodes;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.services.replication.BasicReplicationEditor;
import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

import javax.swing.ImageIcon;

/**
 * The interface for the site builder node itself. The implemented classes correspond to the various types of nodes amongst which 
 * SingleDeviceNode is an example. This is to combine all information about a corenode amongst various other nodes in one place.
 * This helps create generalized editors, so everything can be handled in one place : the SiteBuilderNode implemented classes.
 *
 */
public interface SiteBuilderNode<MyNodeType extends CoreNode, MyEditor extends PropertiesCoreNodeEditor> {
    /**
     * The edited node and target node may differ when the node is reached through a reference.
     */
    MyEditor createEditor(CoreNode actualEditedNode,
                          CoreNode targetCoreNode,
                          boolean isNewNode,
                          PropertiesEditorSessionManager sessionManager,
	                      boolean isEditable,
                          PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
                          AffectedNodes affectedNodes);

    ImageIcon getTreeNodeImage();

    ImageIcon getDisabledTreeNodeImage();

    List<SiteBuilderNode> getChildren();

    CoreNode getCoreNode();

    CoreNode getTargetCoreNode();

    String getDisplayName();

    boolean hasFlagSet(SiteBuilderNodeFlag flag);

    /**
     * Flags granted when this node is reached through a reference, which may differ from its own
     * flags.
     */
    boolean hasFlagSetForReferenceNode(SiteBuilderNodeFlag flag);

    boolean isInTree(int treeType);

    boolean isInCategory(int category);

    /**
     * Get the value for the specified typical property from the coreNode.
     * (If you want the property from the targetCoreNode, get the targetCoreNode from the siteBuilder node and then get the value
     * for the typical property.)
     * @param typicalProperty
     * @return value for the property, null if this property is invalid for the given node
     */
    String getTypicalPropertyValue(TypicalProperty typicalProperty);

    BasicReplicationEditor createReplicationEditor(ReplicateNodeService.ReplicationInteraction replicationInteraction);

    /**
     * @return true if the node is valid
     */
    default boolean validate() {
        return true;
    }
}
