package com.callazo.logicbuilder.foundation.displayedfields.hardcoded;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

/**
 * This provides the necessary information for initializing a displayed field.
 * IMPLEMENTED FOR EACH TYPE OF DISPLAYED FIELD THAT IS HARD CODED
 * (which is passed in as an argument). 
 * <P>
 * Method {@link #initialize(PropertyDisplayedFieldEditor, PropertyInfo, Path, EditorType, Object, PropertyDisplayedFieldPiece, DisplayedFieldRule)}
 * MUST be called to set up the field.
 * <P>
 * This is a NON-primatized interface. e.g. the value is a string (not generic) and the rule doesn't hold a value
 * (only methods to reference it)
 */
public interface HardCodedPropertyDisplayedField extends DisplayedField {
	/**
	 * Configure the DisplayedField to be a hard coded primitive displayed field.
	 * <P>
	 * Any implementers should fully finish creating the field with this called first in the initialization.
	 * <P>
	 * For passing information to the composite, {@link #setDisplayedFieldUIInteraction(com.callazo.logicbuilder.foundation.displayedfields.DisplayedField.DisplayedFieldUIInteraction)}
	 * is setup to be overloaded.
	 * @param composite  the composite editor that displays this field
	 * @param defaultPropertyDisplay the default property for pulling out the descriptive and other tag info
	 * @param pathInCore  the path of the property this field represents
	 * @param editorType  the editor type that the composite would like this field to use
	 * @param editorHint  an editor type dependent value (see {@link EditorType} for the hint object)
	 *        for how to draw the editor, may be null
	 * @param primitiveDisplay the primitive field that this is going to render information about
	 * @param rule  the DisplayedFieldRule that is rendered into
	 */
	public void initialize(
			PropertyDisplayedFieldEditor composite, PropertyInfo defaultPropertyDisplay, Path pathInCore,
			EditorType editorType, Object editorHint, 
			PropertyDisplayedFieldPiece primitiveDisplay, DisplayedFieldRule rule);
}
