package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.commontree.TreeProperties;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.advanced.DisplayNameField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

import java.util.EnumSet;

public class CustomSourceTreeNameField extends DisplayNameField implements TextEditorCoreNodeField<CoreNode>
{
	private TreeProperties treeProperties;

	public CustomSourceTreeNameField(boolean isEnabled)
	{
		super(isEnabled);
	}

	@Override
	public String getFieldName() {
		return "Custom Source Tree Name";
	}

	@Override
	public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
	{
		// Missing properties are replaced by defaults built from the node's tree type; the save
		// method writes them out later.
		treeProperties = TreeProperties.readCustomSourceTreeProperties(coreNode);

		// If this node doesn't have an associated tree node, just create one now.  We'll create the
		// underlying attributes in a later call to save().
		if (treeProperties == null)
			treeProperties = TreeProperties.createDefaultUserDefinedSourceTreeProperties(coreNode.getTreeType());

		String value = treeProperties.getDisplayName();
		super.initialize(value, propertiesEditor);

	}

	@Override
	public EditorFieldError save(CoreNode saveToNode)
	{
		// Can't modify custom source tree names unless this is a custom source tree
		if (!TreeType.isUserDefineable(saveToNode.getTreeType()))
			return null;

		treeProperties.setDisplayName(getValue());
		// Saving goes through the target node's session, which may differ from the node used in
		// initialize.
		treeProperties.save(saveToNode.getSession());
		return null;
	}

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types)
    {
        return types.contains(CoreEditorFieldTypes.Other);
    }
}
