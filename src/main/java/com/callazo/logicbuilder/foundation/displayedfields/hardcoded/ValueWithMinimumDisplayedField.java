/*
 * Displays a float value that must not be below a minimum held in another property of the same
 * editor. The minimum's path is set in the constructor and can be replaced by a subclass
 * constructor through initializePaths. After the superclass setup, initialize registers a listener
 * so that a change to the minimum makes the editor revalidate this field. setValue, the
 * stand-alone check and the editor's validation all go through the same validate, which parses the
 * value and compares it with the current minimum.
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

/**
 * Class used to represent a valued displayed field that also needs to be bounded by a separate minimum value.
 * <p>
 * The default minimum path is cs_minimumvalue. A subclass can use another path by calling
 * <code>initializePaths</code> in its CONSTRUCTOR:
 * <code>
 *  class MyValueWithMinValueDisplayedField extends ValueWithMinimumDisplayedField {
 *    public MyValueWithMinValueDisplayedField() {
 *     super();
 *     initializePaths(new PathInstance(...));
 *    }
 * }
*</code>
 */
public class
ValueWithMinimumDisplayedField extends PropertyDisplayedField implements HardCodedPropertyDisplayedField {
	/**
	 * Path of the property holding the minimum; when null, validate skips the bounds check.
	 */
	private Path pathToMinimum;

	/**
	 * super() runs first, then the default minimum path is set, so a subclass that calls
	 * initializePaths after super() overrides the default.
	 */
	public ValueWithMinimumDisplayedField()
	{
		super();
		// set default path to cs_minimumvalue
		initializePaths(new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$avpcs']/DIR[@reference-name='data']/BAV[@reference-name='structure']/REAL[@reference-name='cs_minimumvalue']", "value"));
	}

	/**
	 * Must be called from a constructor, before initialize, for the listener and validate to use
	 * the new path.
	 */
	protected void initializePaths(Path pathToMinmimum) {
		this.pathToMinimum = pathToMinmimum;
	}

	@Override
	public void initialize(
			PropertyDisplayedFieldEditor composite, PropertyInfo toTiePropertyToo, Path pathInCore,
			EditorType editorType, Object editorHint, 
			PropertyDisplayedFieldPiece primitiveDisplay, DisplayedFieldRule rule) {
		super.initialize(composite, toTiePropertyToo, pathInCore, editorType, editorHint, primitiveDisplay, rule);
		composite.addPropertyChangeListener(new DisplayedFieldEditor.PropertyChangeListener() {
			public void propertyChanged(Object editedObject, Path definePath, ValueSetIdentifier pathInCore, String value) {
				// Only a change to the minimum property matters here; changes to this field's own
				// value are checked through setValue.
				if(pathToMinimum.equals(definePath)) {
					// The editor is asked to revalidate only once a UI interaction exists, so
					// earlier changes to the minimum are ignored.
					if(displayedFieldUIInteraction != null) {
						displayedFieldEditor.validate(ValueWithMinimumDisplayedField.this);
					}
				}
			}
		});
	}

	@Override
	public DisplayedFieldError setValue(String value) {
		DisplayedFieldError error = super.setValue(value);

		//Do additional error checking if there are no errors so far
		if(error == null) {
			// The minimum check runs only after the superclass accepted the value, so a superclass
			// error is returned unchanged and is not hidden by this one.
			error = validate(value, getEditorType());
		}
		
		return error;
	}

	/**
	 * Both arguments are ignored; the stand-alone check always uses the field's current value and
	 * editor type.
	 */
	@Override
	protected DisplayedFieldError validateFieldStandAloneInternal(String potentialValue, EditorType errorFormatEditorType) {
		return validate(getValue(), getEditorType());
	}

	@Override	
	public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
		if(pathToMinimum == null) {
			return null;
		}	
			
		final float value;
		try {
			// Float.parseFloat also accepts forms such as "1e3" and "NaN"; NaN passes the check
			// below because any comparison with NaN is false.
			value = Float.parseFloat(potentialValue);
		} catch(NumberFormatException e) {
			return new SpecificTextDisplayedFieldError("Not a legal number");
		}
	
		// The minimum is read again from the editor at pathToMinimum on each call, so a new
		// minimum takes effect without reinitializing.
		final float min = ValueWithMinimumMaximumDisplayedField.getValue(displayedFieldEditor, pathToMinimum);
		// The comparison is strict, so a value equal to the minimum is accepted: with a minimum of
		// 5.0, 5 passes and 4.9 gives "Must be above 5.0".
		if(value < min) {
			return new SpecificTextDisplayedFieldError("Must be above " + min);
		}
	
		return null;
	}

}
