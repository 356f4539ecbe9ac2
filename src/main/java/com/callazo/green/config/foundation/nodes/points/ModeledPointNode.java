/*
 * Binds a CoreNode-backed point node to the ModeledPointPropertiesEditor type, so the generic base
 * class can ask this node for the properties editor of a modeled point.
 */
package com.callazo.green.config.foundation.nodes.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.points.ModeledPointPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.core.data.CoreNode;

public class ModeledPointNode extends AbstractSiteBuilderPointNode<CoreNode, ModeledPointPropertiesEditor>
{
    public ModeledPointNode(CoreNode coreNode)
    {
        super(coreNode);
    }

    /**
     * Returns a new editor on every call for actualEditedNode. It takes the reference-name
     * interaction from the interaction bundle and passes it on with the session manager, the
     * editable and new-node flags, and the affected-node set.
     */
    public ModeledPointPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction, AffectedNodes affectedNodes)
    {
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        return new ModeledPointPropertiesEditor(actualEditedNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, affectedNodes);
    }

}
