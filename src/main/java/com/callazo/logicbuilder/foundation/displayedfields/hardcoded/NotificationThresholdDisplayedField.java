/*
 * Displays the notification threshold of a trend object and checks it against that trend object's
 * buffer size. initialize must run first: it does the superclass setup and registers a
 * property-change listener on the editor. When the changed path is this field's threshold path for
 * a trend object of the current definition, the listener sets that object's
 * use-notification-threshold property to "true". It then works out an error or warning from the
 * new value and the buffer size, stores it, and asks the editor to revalidate this field. The
 * public validate override only hands back that stored result.
 */
package com.callazo.logicbuilder.foundation.displayedfields.hardcoded;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.microblock.TrendObject;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * Class used for representing the notification threshold of a trend object.
 * <P>
 * When the threshold changes, notification threshold use is turned on and the value is checked against the buffer size.
 * <P>
 * This is only overridden from PropertyDisplayedField to provide the additional validation and data storage
 */ 
public class NotificationThresholdDisplayedField extends PropertyDisplayedField implements HardCodedPropertyDisplayedField {
	
	/**
	 * Result of the last threshold check, held for the public validate; null means no problem, and
	 * it stays null until the listener has run once.
	 */
	private DisplayedFieldError displayedFieldError;
	
	public NotificationThresholdDisplayedField() {
		
	}
	
	/**
	 * Sets up for change listener. 
	 */
	@Override
	public void initialize(
			final PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, PropertyInfo defaultPropertyDisplay, 
			final Path propertyInCore, 
			EditorType editorType, Object editorHint, 
			PropertyDisplayedFieldPiece primitiveDisplay, 
			final DisplayedFieldRule rule) {
		super.initialize(propertyDisplayedFieldEditor, defaultPropertyDisplay, propertyInCore, editorType, editorHint, primitiveDisplay, rule);

		// The listener reacts to every property change in the editor. It acts only when the
		// changed path is this field's own notification threshold of a trend object in this definition.
		propertyDisplayedFieldEditor.addPropertyChangeListener(new DisplayedFieldEditor.PropertyChangeListener() {
			// The editor calls this for every property change, so the trend objects of the current
			// definition are looked up again on each call and matched by path.
			public void propertyChanged(Object editedObject, Path definePath, ValueSetIdentifier pathInCore, String value) {
				Definition definition = propertyDisplayedFieldEditor.getDefinition();
				java.util.List<TrendObject> thisDefinitionsTrendObjects = TrendObject.getTrendObjects(definition.getDefinitionName());
				for (TrendObject trendObject: thisDefinitionsTrendObjects) {
					// Both checks are needed: the changed path must be this trend object's
					// threshold path and also the path this field was initialized for, so another
					// threshold field in the same editor does not trigger this one.
					if (trendObject.getNotificationThreshold().equals(definePath) && definePath.equals(propertyInCore)) {
						// This only runs once a UI interaction has been set, so changes before the
						// field is shown are ignored.
						if (displayedFieldUIInteraction != null) {
							propertyDisplayedFieldEditor.setPropertyValue(trendObject.getUseNotificationThreshold(), "true");

							String bufferSize = propertyDisplayedFieldEditor.getPropertyValue(trendObject.getBufferSize());
							// The stored result is computed before the editor is asked to validate
							// this field, so that validation sees the new value; the returned
							// error itself is not used here.
							validate(value, bufferSize);
							displayedFieldEditor.validate(NotificationThresholdDisplayedField.this);
							notificationOfDisplayedFieldChange();
						}
					}
				}

			}
		});

	}

	/**
	 * Both arguments are ignored; the result comes from the last listener run, not from the value
	 * passed in.
	 */
	@Override
	public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) { 
		return displayedFieldError;
	}
	
	private DisplayedFieldError validate(String notificationThreshStr, String bufferSizeStr) {
		// Cleared first, so an error from an earlier value does not stay after the threshold or
		// buffer size becomes valid.
		displayedFieldError = null;
		try {
			int notificationThresh = Integer.parseInt(notificationThreshStr);
			int bufferSize = Integer.parseInt(bufferSizeStr);
			// Example with a buffer size of 100: a threshold of 120 is an error, 60 gives a
			// warning because it is over 100/2 = 50, and 50 gives neither. The halving is integer
			// division, so with 101 a threshold of 51 already warns.
			if (notificationThresh > bufferSize) {
				displayedFieldError = new NotificationThresholdError(notificationThreshStr, bufferSizeStr);
			} else if (notificationThresh > bufferSize/2) {
				displayedFieldError = new NotificationThresholdWarning(notificationThreshStr, bufferSizeStr);		
			}
		} catch(NumberFormatException e) {
			// A parse failure in either string returns a new error without storing it, so the
			// stored result stays null.
			return new DisplayedFieldError() {
				public String getMessage(LanguageInfo languageInfo) {
					return "Not a legal number";
				}
			};
		}
		return displayedFieldError;
	}

	/**
	 * Warning for a threshold above half the buffer size; it holds both values as the original
	 * strings so the message shows them exactly as entered.
	 */
	private class NotificationThresholdWarning implements DisplayedFieldError {
		private String notificationThreshold, bufferSize;
		public NotificationThresholdWarning(String notificationThreshold, String bufferSize) {
			this.notificationThreshold = notificationThreshold;
			this.bufferSize = bufferSize;
		}
		public String getMessage(LanguageInfo languageInfo) {
			return "WARNING  Write every __ samples ('" + notificationThreshold + "') should be less than 50% of Max samples ('" + bufferSize + "').";
		}
		
	}
	/**
	 * Error for a threshold above the buffer size; a threshold equal to the buffer size gets the
	 * warning instead, because the half-size check is still true.
	 */
	private class NotificationThresholdError implements DisplayedFieldError {
		private String notificationThreshold, bufferSize;
		public NotificationThresholdError(String notificationThreshold, String bufferSize) {
			this.notificationThreshold = notificationThreshold;
			this.bufferSize = bufferSize;
		}
		public String getMessage(LanguageInfo languageInfo) {
			return "ERROR  Write every __ samples ('" + notificationThreshold + "') must be less than Max samples ('" + bufferSize + "').";
		}
		
	}
}
