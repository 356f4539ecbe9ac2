/*
 * Binds a core node's display name to a searchable text field: initialize copies the name in, save
 * writes the field's text back through setDisplayName unless an error is pending, and matches
 * reports the name to a text search.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.advanced.DisplayNameField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextMatchingResults;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextSearchCriteria;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SearchableEditorField;

import java.util.EnumSet;

public class DisplayNameCoreNodeField extends DisplayNameField implements TextEditorCoreNodeField<CoreNode>, SearchableEditorField<BasicTextMatchingResults, BasicTextSearchCriteria> {
    public DisplayNameCoreNodeField(boolean enabled)
    {
        super(enabled);
    }

	@Override
	public String getFieldName()
    {
        return "Display Name";
    }

    @Override
	public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        String displayName = coreNode.getDisplayName();
		initialize(displayName, propertiesEditor);
    }

    @Override
	public EditorFieldError save(CoreNode saveToNode)
    {
		// With a pending error nothing is written and that error is returned, leaving the node's
		// name as it was.
		if (error == null)
		{
			String displayName = getValue();
			saveToNode.setDisplayName(displayName);
		}

		return error;
    }

    @Override
	public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types)
    {
        // Selected whenever the requested set of field types includes DisplayName.
        return types.contains(CoreEditorFieldTypes.DisplayName);
    }

	@Override
	public BasicTextMatchingResults matches(BasicTextSearchCriteria searchCriteria)
	{
		// Returns the field name and current text only when the criteria cover this field and the
		// text matches; otherwise null.
		if (searchCriteria.shouldSearch(this) && searchCriteria.isTextuallyAMatch(getValue()))
		{
			return new BasicTextMatchingResults(getFieldName(), getValue());
		}
		else
		{
			return null;
		}
	}
}
