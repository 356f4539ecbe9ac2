/*
 * Validates a numeric property field against a minimum and a maximum read from two other property
 * paths, with a third boolean path switching the check on or off. The constructor supplies default
 * paths through initializePaths, which a subclass may replace. Validation runs when this field's
 * value is set and during stand-alone validation. A listener also re-runs it whenever any of the
 * three referenced properties changes in the editor. Bound and switch values come from the
 * editor's displayed field for each path when one exists, and otherwise from the editor's
 * evaluator.
 */
package com.callazo.logicbuilder.foundation.displayedfields.hardcoded;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.SpecificTextDisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class ValueWithMinimumMaximumDisplayedField extends PropertyDisplayedField implements HardCodedPropertyDisplayedField
{
	/**
	 * These paths are compared with equals in the change listener and read by getValue and
	 * isEnabled; a null minimum or maximum path turns validation off, and a null enable path means
	 * the check is always on.
	 */
	private Path pathToMaximum;
	private Path pathToMinimum;
	private Path pathToEnableMinAndMax;

	public ValueWithMinimumMaximumDisplayedField() {
		// Arguments are passed in the order enable, minimum, maximum, matching the parameter order
		// of initializePaths.
		initializePaths(
			new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/BOOL[@reference-name='enable-rnet']", "value"),
			new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$avpcs']/DIR[@reference-name='data']/BAV[@reference-name='structure']/REAL[@reference-name='cs_minimumvalue']", "value"),
			new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$avpcs']/DIR[@reference-name='data']/BAV[@reference-name='structure']/REAL[@reference-name='cs_maximumvalue']", "value")
		);
	}

	/**
	 * This initializes the paths to the property fields that holder the minimum and maximum values and
	 * property field (a boolean) that makes this item enabled or not.
	 * This exists so that a child class can initialize this in a different manner.
	 * @param pathToEnableVminAndMaxSeen  path to property field that indicates whether or not this item is enabled
	 * @param pathToMinimum path to property field that indicates the minimum value
	 * @param pathToMaximum path to property field that indicates the maximum value
	 */
	protected void initializePaths(Path pathToEnableVminAndMaxSeen, Path pathToMinimum, Path pathToMaximum) {
		this.pathToEnableMinAndMax = pathToEnableVminAndMaxSeen;
		this.pathToMinimum = pathToMinimum;
		this.pathToMaximum = pathToMaximum;
	}

	/* (non-Javadoc)
	 * @see com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField#initialize(com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor, com.callazo.logicbuilder.foundation.interfaces.PropertyInfo, com.callazo.logicbuilder.foundation.interfaces.Path, com.callazo.logicbuilder.foundation.displayedfields.EditorType, java.lang.Object, com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece, com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule)
	 */
	@Override
	public void initialize(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, PropertyInfo propertyInfo, Path propertyPath, EditorType editorType, Object editorHint, PropertyDisplayedFieldPiece propertyDisplayedFieldPiece, DisplayedFieldRule displayedFieldRule)
	{
		// Superclass initialization runs first; the listener below then relies on the inherited
		// displayedFieldEditor.
		super.initialize(propertyDisplayedFieldEditor, propertyInfo, propertyPath, editorType, editorHint, propertyDisplayedFieldPiece, displayedFieldRule);

		propertyDisplayedFieldEditor.addPropertyChangeListener(new DisplayedFieldEditor.PropertyChangeListener()
		{
			/* (non-Javadoc)
			 * @see com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor.PropertyChangeListener#propertyChanged(java.lang.Object, com.callazo.logicbuilder.foundation.interfaces.Path, com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier, java.lang.String)
			 */
			public void propertyChanged(Object editedObject, Path propertyPath, ValueSetIdentifier valueSetIdentifier, String newValue)
			{
				// Changes are ignored until the inherited UI interaction is present. After that,
				// only edits to the enable, minimum or maximum paths re-validate this field, so
				// changing a bound re-checks the current value straight away.
				if(propertyPath != null && displayedFieldUIInteraction != null)
				{
					if(propertyPath.equals(pathToMaximum) ||
						propertyPath.equals(pathToMinimum) ||
						propertyPath.equals(pathToEnableMinAndMax) )
							displayedFieldEditor.validate(ValueWithMinimumMaximumDisplayedField.this);
				}
			}
		});
	}

	public DisplayedFieldError setValue(String newValue) {
		// The superclass's own error takes priority; the range check only runs when the base set
		// reports no error.
		DisplayedFieldError potentialError = super.setValue(newValue);
		if (potentialError == null) {
			potentialError = validate(newValue, getEditorType());
		}
		return potentialError;
	}

	@Override
	protected DisplayedFieldError validateFieldStandAloneInternal(String potentialValue, EditorType errorFormatEditorType) {
		// Checks the field's current value with its own editor type; the potential value and error
		// format type passed in are not used here.
		return validate(getValue(),getEditorType());
	}

	public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
		if(pathToMinimum == null || pathToMaximum == null)
			return null;

		float valueSeen;

		try {
			// Parsing happens before the enable check, so non-numeric text is rejected even when
			// range checking is switched off.
			valueSeen = Float.parseFloat(potentialValue);
		}
		catch(NumberFormatException nfe) {
			return new SpecificTextDisplayedFieldError("Not a legal number");
		}

		if(!isEnabled())
			return null;

		// if this item is enabled and we have a number, then we need to check that it is within bounds
		float minimumValue = getValue(displayedFieldEditor,pathToMinimum);
		// An unreadable bound becomes 0, so for example a blank maximum with a minimum of 1
		// reports the reversed-bounds error instead of a range error.
		float maximumValue = getValue(displayedFieldEditor,pathToMaximum);

		if(maximumValue < minimumValue)
			return new SpecificTextDisplayedFieldError("Minimum and Maximum are reversed. Can't validate this field.");

		// Both bounds are inclusive. With minimum 0 and maximum 10, a value of 10 passes, while 12
		// gives "Must be between 0.0 and 10.0" because the floats are printed with a decimal
		// point.
		if(valueSeen < minimumValue || valueSeen > maximumValue)
			return new SpecificTextDisplayedFieldError("Must be between " + minimumValue + " and " + maximumValue);

		return null; //there is no error
	}

	protected static float getValue(PropertyDisplayedFieldEditor displayedFieldEditor, Path pathToPropertyFieldSeen) {
		// A displayed field for the path holds what the user currently sees, so it is preferred
		// over the evaluated stored value.
		PropertyDisplayedField minMaxField = displayedFieldEditor.getPropertyDisplayedField(pathToPropertyFieldSeen);

		String value;

		if(minMaxField != null) {
			value = minMaxField.getValue();
		}
		else {
			value = displayedFieldEditor.getEvaluator().evaluateTextValue(
				pathToPropertyFieldSeen,displayedFieldEditor.getValueSetIdentifier());
		}

		try {
			return Float.parseFloat(value);
		}
		catch (Throwable throwable) {
			// Any parse failure, including a null value, yields 0 rather than an error.
			return 0;
		}
	}

	private boolean isEnabled() {
		if(pathToEnableMinAndMax == null)
			return true;
		PropertyDisplayedField enableVminAndMax = displayedFieldEditor.getPropertyDisplayedField(pathToEnableMinAndMax);

		String value;
		if (enableVminAndMax != null) {
			value = enableVminAndMax.getValue();
		} else {
			value = displayedFieldEditor.getEvaluator().evaluateTextValue(
				pathToEnableMinAndMax,displayedFieldEditor.getValueSetIdentifier());
		}

		// Only the text true, in any letter case, switches the check on; null, empty or any other
		// text switches it off.
		return "true".equalsIgnoreCase(value);
	}

}
