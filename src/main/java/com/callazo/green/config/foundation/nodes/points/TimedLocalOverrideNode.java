/*
 * Pairs a CoreNode-backed point node with TimedLocalOverridePropertiesEditor, so the generic base
 * class gets that editor type back from createEditor.
 */
package com.callazo.green.config.foundation.nodes.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.points.TimedLocalOverridePropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.core.data.CoreNode;

public class TimedLocalOverrideNode extends AbstractSiteBuilderPointNode<CoreNode, TimedLocalOverridePropertiesEditor>
{
    public TimedLocalOverrideNode(CoreNode coreNode)
    {
        super(coreNode);
    }

    /**
     * Creates a new editor for actualEditedNode each time. It first reads the reference-name
     * interaction from the interaction bundle, then passes it with the session manager, editable
     * and new-node flags, and the affected-node set.
     */
    public TimedLocalOverridePropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction, AffectedNodes affectedNodes)
    {
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        return new TimedLocalOverridePropertiesEditor(actualEditedNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, affectedNodes);
    }

}
