/*
 * Site-builder tree node for an analog input point. It takes its icons, handler table and edit and
 * delete rules from AbstractSiteBuilderPointNode and only builds its properties editor.
 */
package com.callazo.green.config.foundation.nodes.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.points.AnalogInputPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.core.data.CoreNode;

public class AnalogInputNode extends AbstractSiteBuilderPointNode<CoreNode, AnalogInputPropertiesEditor> {
	public AnalogInputNode(CoreNode coreNode) {
		super(coreNode);
	}

	/**
	 * Takes the reference-name interaction from the supplied factory and passes it to a new
	 * editor, along with the edited node, session manager, editability, new-node flag and affected
	 * nodes. targetCoreNode is not used here.
	 */
	@Override
	public AnalogInputPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction, AffectedNodes affectedNodes) {
		ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction( );
		return new AnalogInputPropertiesEditor(actualEditedNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, affectedNodes);
	}
}
