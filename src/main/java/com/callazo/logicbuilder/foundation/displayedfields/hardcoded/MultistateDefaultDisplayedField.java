package com.callazo.logicbuilder.foundation.displayedfields.hardcoded;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateTextDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateTextEditor;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

/**
 * Class used for representing a multistate default value in a hardcoded way in the editor,
 * validated against the state text of the editor.
 * It is assumed that the property being represented is a value (integer) representing the default value.
 */
public class MultistateDefaultDisplayedField extends PropertyDisplayedField implements HardCodedPropertyDisplayedField {

	//Need to use the structural definition path to be able to use value names both in the Definition and DrawingGadget
	/**
	 * The path to the state text value
	 */
	private Path  STATE_TEXT_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bmsvpx1']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/ARRAY[@reference-name='state_text']", "value");
	/**
	 * The path to the state text value (method in order to be overriden if necessary). 
	 */
	protected Path getStateTextPath() {
		// Subclasses override this getter rather than the field, because validate reads the path
		// only through this method.
		return STATE_TEXT_PATH;
	}
	
	/**
	 * Hack for testing.
	 */
	public static boolean testHackDoNotValidate = false;
	
	/**
	 * Becomes false after the first time this field is registered with the editor for
	 * post-validation, so it is registered at most once.
	 */
	private boolean addPostValidationDisplayedField = true;
	
	
	@Override
	public void initialize(
			PropertyDisplayedFieldEditor composite, PropertyInfo toTiePropertyToo, Path pathInCore,
			EditorType editorType, Object editorHint, 
			PropertyDisplayedFieldPiece primitiveDisplay, DisplayedFieldRule rule) {
		super.initialize(composite, toTiePropertyToo, pathInCore, editorType, editorHint, primitiveDisplay, rule);
	}

	/**
	 * Verifies that the current value corresponds to a state text value in our state text space.
	 */
	@Override
	public DisplayedFieldError validate() {
		// Validates the stored value and formats errors for this field's own editor type.
		return validate(getValue(), getEditorType());
	}
	
	//TODO: this is a real bad hack here to need to do a casting
	@Override
	public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
		if(testHackDoNotValidate) {
			return null;
		}
		
		int value;
		try {
			// The value must be a whole number. An empty string or a decimal such as "2.5" is
			// rejected here with a fixed message.
			value = Integer.parseInt(potentialValue);
		} catch(NumberFormatException e) {
			return new DisplayedFieldError() {
				public String getMessage(LanguageInfo languageInfo) {
					return "Not a legal number";
				}
			};
		}
	
		//TODO: we need to use the multistate primatized displayed field, and not the regular property one
		final MultistateTextDisplayedField multistateDisplayedField = 
				(MultistateTextDisplayedField)((PropertyDisplayedFieldEditor)getDisplayedFieldEditor()).getPropertyDisplayedField(getStateTextPath());
		
		// When the state text field is not available yet, the value cannot be checked. The field
		// registers itself so the editor validates it again later.
		if(multistateDisplayedField == null || multistateDisplayedField.getMultistateTextEditor() == null) { 
			//If it can't find the multistate value, link it to the editor so when we see a change we force a re-validation
			final PropertyDisplayedFieldEditor pde = (PropertyDisplayedFieldEditor)getDisplayedFieldEditor();
			if(addPostValidationDisplayedField && pde instanceof MicroblockInstanceDisplayedFieldEditor) {
				addPostValidationDisplayedField = false;  //Only do this once
				((MicroblockInstanceDisplayedFieldEditor)pde).addPostValidationDisplayedField(this); //Changes to this affect validation
				// Reports no error for now. The real check happens on the later re-validation.
				return null;
			}
		} else {		
			// The value is 1-based and the state text lookup is 0-based. A value of 1 reads state
			// text 0, and a value of 0 reads index -1.
			final MultistateTextEditor.StateText value2 = multistateDisplayedField.getMultistateTextEditor().getStateText(value - 1);
			if(value2 == null) {
				return new DisplayedFieldError() {
					public String getMessage(LanguageInfo languageInfo) {
						// The message reports the editor's size as the upper bound. For example,
						// with 3 states it reads "between 0 and 3".
						return "Does not correspond to a state text value. Must be between 0 and " + multistateDisplayedField.getMultistateTextEditor().getSize();
					}
				};
			}
			return null;
		}	
	
	// Also reached when the state text is missing and the field is already registered, or when the
	// editor is not a microblock instance editor. No error is reported in either case.
	return null;
		
	}

	@Override
	public DisplayedFieldError validateFieldStandAlone() {
		return validate(getValue(), getEditorType());
	}
	
	
	@Override
	public String toString() {
		return "MultistateDefaultDisplayedField";
	}

}
