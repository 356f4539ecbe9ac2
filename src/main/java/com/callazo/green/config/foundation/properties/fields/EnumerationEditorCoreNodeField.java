/*
 * Contract for core node fields picked from a list of choices. setValue takes either a choice or
 * text, the text form returning a choice, and canEnterAnyValue tells whether values beyond the
 * list are allowed.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.List;

public interface EnumerationEditorCoreNodeField<E extends EnumerationEditorField.EnumerationChoice, NodeTypeBeingEdited extends CoreNode> extends EditorCoreNodeField<NodeTypeBeingEdited>
{
    public List<E> getChoices();

    public boolean canEnterAnyValue();

    public void setValue(E choiceToSelect);

	public E setValue(String valueToSet);

    public E getChoice(String choice);

    public E getCurrentChoice();
}
