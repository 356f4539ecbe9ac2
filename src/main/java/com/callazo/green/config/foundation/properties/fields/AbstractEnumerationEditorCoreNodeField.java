package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractEnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextMatchingResults;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextSearchCriteria;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SearchableEditorField;

import java.util.EnumSet;

/**
 * This class should be used as super class by EnumerationEditorCoreNodeField implementations that edit
 * values attached to a CoreNode.
 * <br><br>
 * Note that you your sub class constructor must call {@link AbstractEnumerationEditorField#AbstractEnumerationEditorField(boolean)}
 * so that this field knows if it's editable or not.
 * @param <ChoiceObject> the type that is added to combo box
 * @param <InternalValue> the type that is to be converted to internal usage (or for saving of attributes, typically a string or int)
 * @param <NodeTypeBeingEdited> CoreNode type being edited.
 */
public abstract class AbstractEnumerationEditorCoreNodeField<InternalValue, ChoiceObject extends EnumerationEditorField.EnumerationChoice<InternalValue>, NodeTypeBeingEdited extends CoreNode> extends AbstractEnumerationEditorField<InternalValue, ChoiceObject> implements EnumerationEditorCoreNodeField<ChoiceObject, NodeTypeBeingEdited>, SearchableEditorField<BasicTextMatchingResults, BasicTextSearchCriteria>
{

    /**
     * Constructor that establishes if the enumerated field is enabled or not.
     *
     * @param isEnabled Will be enabled if true and the save can be completed and the node being edited is not
     *                  read-only.
     */
    protected AbstractEnumerationEditorCoreNodeField(boolean isEnabled)
    {
        super(isEnabled);
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types)
    {
        // Enumeration fields answer only searches for the Other field type unless a subclass
        // overrides this, as control program fields do.
        return types.contains(CoreEditorFieldTypes.Other);
    }
    
    @Override
    public String toString()
    {
        return getFieldName() + ": '" + getValueOfCurrentChoice() + "' " + dumpErrorForDebugPurposes();
    }

    @Override
	public BasicTextMatchingResults matches(BasicTextSearchCriteria searchCriteria)
	{
        // With no choice selected the field never matches a search, even an empty one.
        ChoiceObject currentChoice = getCurrentChoice();

        if (currentChoice == null)
            return null;

		// Matching uses the choice's display text from toString, not its internal value.
		String textValue = currentChoice.toString();
		if (searchCriteria.shouldSearch(this) && searchCriteria.isTextuallyAMatch(textValue))
			return new BasicTextMatchingResults(getFieldName(), textValue);
		else
			return null;
	}
}
