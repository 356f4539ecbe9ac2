package com.callazo.logicbuilder.foundation.displayedfields.hardcoded;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.microblock.MultiblockInstance;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.secure.SecureMicroblockHelper;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.RepaintNotifier;

/**
 * Displayed field for the secure flag; only the control program owner may edit it.  
 */
public class SecureDisplayedField extends PropertyDisplayedField implements HardCodedPropertyDisplayedField {

	private Path  SECURITY_PATH = new PathInstance("DIR[@reference-name='logic-builder']/BOOL[@reference-name='secure']", "value");
	
	@Override
	public void initialize(
			PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, PropertyInfo defaultPropertyDisplay,
			Path pathInCore, 
			EditorType editorType, Object editorHint, 
			PropertyDisplayedFieldPiece primitiveDisplay, 
			DisplayedFieldRule rule) {
		super.initialize(propertyDisplayedFieldEditor, defaultPropertyDisplay, pathInCore, editorType, editorHint, primitiveDisplay, rule);

		propertyDisplayedFieldEditor.addPropertyChangeListener(new DisplayedFieldEditor.PropertyChangeListener() {
			public void propertyChanged(Object editedObject, Path definePath, ValueSetIdentifier pathInCore, String value) {
				// Only the path strings are compared, so any Path with the same path text matches,
				// whatever its type.
				if(SECURITY_PATH.getPath().equals(definePath.getPath())) {
					((MultiblockInstance)editedObject).securityChanged();
					// Redraws the canvas and the preview so they show the changed security state.
					RepaintNotifier.INSTANCE.repaintCanvas();
					RepaintNotifier.INSTANCE.repaintPreview();	
					SecureMicroblockHelper.INSTANCE.securityChanged();
				}
			}
		});
	}
	@Override
	public void setDisplayedFieldUIInteraction(DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction) {
		super.setDisplayedFieldUIInteraction(displayedFieldUIInteraction);
		
		//NOTE if you change this line, consider the case for a microblock that is part of a multiblock -- who's display assigned?
		setEditable(SecureMicroblockHelper.INSTANCE.isControlProgramOwner());
	}
	@Override
	public DisplayedFieldError setValue(String value) {
		//If the value being set is off, and that is allowed then set it to off.
		if(!Boolean.parseBoolean(value)) {
			if(SecureMicroblockHelper.INSTANCE.turnSecurityOff()) {
				return super.setValue(value);
			}
			// When turning security off is refused, the value is forced back to "true" and
			// listeners are told of the change. No error is returned.
			setValue("true"); //You are blocking the set to false, so set to true and notify
			notificationOfDisplayedFieldChange();
			return null;
		}
		return super.setValue(value);
	}
	
	
}
