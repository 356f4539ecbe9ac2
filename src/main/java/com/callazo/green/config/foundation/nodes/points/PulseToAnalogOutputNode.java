/*
 * Ties a CoreNode-backed point node to PulseToAnalogOutputPropertiesEditor, which supplies the
 * editor type that the generic base class expects from createEditor.
 */
package com.callazo.green.config.foundation.nodes.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.points.PulseToAnalogOutputPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.core.data.CoreNode;

public class PulseToAnalogOutputNode extends AbstractSiteBuilderPointNode<CoreNode, PulseToAnalogOutputPropertiesEditor>
{
    public PulseToAnalogOutputNode(CoreNode coreNode)
    {
        super(coreNode);
    }

    /**
     * Each call builds a separate editor for actualEditedNode. Only the reference-name interaction
     * is taken from the interaction bundle. The session manager, flags and affected nodes go to
     * the editor unchanged, with isNewNode placed after isEditable in the constructor call.
     */
    public PulseToAnalogOutputPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction, AffectedNodes affectedNodes)
    {
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        return new PulseToAnalogOutputPropertiesEditor(actualEditedNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, affectedNodes);
    }

}
