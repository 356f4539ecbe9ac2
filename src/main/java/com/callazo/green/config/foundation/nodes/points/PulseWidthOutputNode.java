/*
 * Connects a CoreNode-backed point node to PulseWidthOutputPropertiesEditor, fixing the editor
 * type that the generic base class expects this node's createEditor to return.
 */
package com.callazo.green.config.foundation.nodes.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.points.PulseWidthOutputPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.core.data.CoreNode;

public class PulseWidthOutputNode extends AbstractSiteBuilderPointNode<CoreNode, PulseWidthOutputPropertiesEditor>
{
    public PulseWidthOutputNode(CoreNode coreNode)
    {
        super(coreNode);
    }

    /**
     * Builds a new editor for actualEditedNode on every call. The reference-name interaction is
     * pulled from the interaction bundle before construction, and the session manager, editable
     * flag, new-node flag and affected nodes are forwarded in the order the constructor takes
     * them.
     */
    public PulseWidthOutputPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction, AffectedNodes affectedNodes)
    {
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        return new PulseWidthOutputPropertiesEditor(actualEditedNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, affectedNodes);
    }

}
