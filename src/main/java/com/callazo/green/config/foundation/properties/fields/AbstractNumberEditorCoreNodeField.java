package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractNumberEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextMatchingResults;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextSearchCriteria;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SearchableEditorField;

import java.util.EnumSet;

/**
 * This class should be used as super class for implementations that edit number values
 * attached to a CoreNode.  Be aware that this this is simply {@link AbstractNumberEditorField} with an additional
 * initialize option that accepts int values directly.
 *
 * @param <C> CoreNode type being edited.
 * @see AbstractNumberEditorField for more details about this class.
 */
public abstract class AbstractNumberEditorCoreNodeField<C extends CoreNode> extends AbstractNumberEditorField implements EditorCoreNodeField<C>, SearchableEditorField<BasicTextMatchingResults, BasicTextSearchCriteria>
{
    /**
     * Constructor that accepts value that establishes if the number field is enabled.
     *
     * @param isEnabled Will be enabled if true and the save can be completed.
     */
    protected AbstractNumberEditorCoreNodeField(boolean isEnabled)
    {
        super(isEnabled);
    }

    /**
     * Initializes the field from an int value.
     *
     * @param value The int value.
     * @param propertiesEditor The editor this field belongs to.
     */
    public void initialize(int value, PropertiesEditor propertiesEditor)
    {
        // The int is turned into decimal text, e.g. -42 becomes "-42", and handled like any typed
        // value.
        super.initialize(Integer.toString(value), propertiesEditor);
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types)
    {
        // Number fields are classed as Other for type-restricted searches.
        return types.contains(CoreEditorFieldTypes.Other);
    }

    @Override
	public BasicTextMatchingResults matches(BasicTextSearchCriteria searchCriteria)
	{
		// Matching runs against the text form of the number, so 120 matches a search for "12" only
		// if the criteria accept partial text.
		if (searchCriteria.shouldSearch(this) && searchCriteria.isTextuallyAMatch(getValue()))
			return new BasicTextMatchingResults(getFieldName(), getValue());
		else
			return null;
	}
}
