package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextMatchingResults;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextSearchCriteria;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SearchableEditorField;

import java.util.EnumSet;

/**
 * This class should be used as super class for implementations that edit text values
 * attached to a CoreNode.
 * <br><br>
 * Note that you your sub class constructors must call {@link AbstractTextEditorField#AbstractTextEditorField(boolean, boolean)}
 * so that this class knows if the field is editable, and whether nulls should be converted to empty strings.
 *
 * @param <C> CoreNode type being edited.
 * @see AbstractTextEditorField for more details as to the base functionality of this class.
 */
public abstract class AbstractTextEditorCoreNodeField<C extends CoreNode> extends AbstractTextEditorField implements EditorCoreNodeField<C>, SearchableEditorField<BasicTextMatchingResults, BasicTextSearchCriteria>
{


    /**
     * Constructor that allows the text field to indicate that it is enabled.  Setting this to true doesn't necessarily
     * enable the field.  There are other conditions that could disable the field.
     * <br><br>
     * Nulls that are set to this value will automatically be converted to blanks.
     *
     * @param isEnabled Will be enabled if true and the save can be completed.
     */
    protected AbstractTextEditorCoreNodeField(boolean isEnabled)
    {
        // This form always turns null into an empty string; use the two-argument form to keep
        // nulls.
        super(isEnabled, true);
    }

    /**
     * Constructor that allows the text field to indicate that it is enabled.  Setting this to true doesn't necessarily
     * enable the field.  There are other conditions that could disable the field.
     *
     * @param isEnabled          True if line is enabled.
     * @param convertNullToBlank Set to true to convert nulls to empty strings.
     */
    protected AbstractTextEditorCoreNodeField(boolean isEnabled, boolean convertNullToBlank)
    {
        super(isEnabled, convertNullToBlank);
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types)
    {
        // Text fields are classed as Other for type-restricted searches.
        return types.contains(CoreEditorFieldTypes.Other);
    }

    @Override
    public String toString()
    {
        return getFieldName() + ": '" + getValue() + "' " + dumpErrorForDebugPurposes();
    }

    @Override
	public BasicTextMatchingResults matches(BasicTextSearchCriteria searchCriteria)
	{
		// getValue is passed as the search text; with null-to-blank off it may be null.
		if (searchCriteria.shouldSearch(this) && searchCriteria.isTextuallyAMatch(getValue()))
			return new BasicTextMatchingResults(getFieldName(), getValue());
		else
			return null;
	}
}
