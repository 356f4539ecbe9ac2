/*
 * Binds the text of a core node's program/description child to a searchable description field.
 * initialize loads the text only when the node has a program child, save writes it back at the
 * same path while no error is set, and matches reports the field's text to a search.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.advanced.DescriptionField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextMatchingResults;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextSearchCriteria;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SearchableEditorField;

import java.util.EnumSet;

public class DescriptionCoreNodeField extends DescriptionField implements TextEditorCoreNodeField<CoreNode>, SearchableEditorField<BasicTextMatchingResults, BasicTextSearchCriteria> {
    public DescriptionCoreNodeField(boolean enabled)
    {
        super(enabled);
    }

      public String getFieldName()
    {
        return "Description";
    }

    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
		// Without a program child the text initializer is not called and the field keeps its
		// base-class state.
		if (coreNode.hasChild("program"))
		{
			String description = coreNode.getExpectedChild("program").getExpectedChild("description").getValueString();


			initialize(description, propertiesEditor);
		}
    }

    public EditorFieldError save(CoreNode saveToNode)
    {
		// With a pending error nothing is written and that error is returned; a failing write is
		// printed and the returned error stays as it was.
		if (error == null)
		{
			String description = getValue();

			try
			{
				saveToNode.getExpectedChild("program").getExpectedChild("description").setValueString(description);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return error;
    }

    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types)
    {
        return types.contains(CoreEditorFieldTypes.Description);
    }

	public BasicTextMatchingResults matches(BasicTextSearchCriteria searchCriteria)
	{
		// A hit needs both that the criteria cover this field and that its current text matches;
		// otherwise null.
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
