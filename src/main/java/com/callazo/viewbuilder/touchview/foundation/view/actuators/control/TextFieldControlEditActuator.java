package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TextEnterable;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.OptionalLinkTextFieldControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.TextEntryAssistant;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.TextEntryAssistantFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.TextEntryUtility;

/**
 * Uses a token actuator to do a very specific type of edit to text 
 * field controls for both undo/redo and notifying other listeners of the change.
 */
public class TextFieldControlEditActuator extends AbstractTouchViewControlEditActuator {
	
	/**
	 * Builds a TextEntryAssistant so that a word wrap change can be forced inside the authoring
	 * area.
	 */
	private TextEntryAssistantFactory textEntryAssistantFactory;
	private TextEntryUtility textEntryUtility;
	
	
	public TextFieldControlEditActuator(
			ModificationObservable modificationObservable,
			TokenActuator undoRedoTokenActuator,
			TextEntryAssistantFactory textEntryAssistantFactory,
			TextEntryUtility textEntryUtility
			) {
		super(undoRedoTokenActuator, modificationObservable);
		
		this.textEntryAssistantFactory = textEntryAssistantFactory;
		this.textEntryUtility = textEntryUtility;
	}

	/**
	 * Sets the word wrapping option of a text control. The change is recorded for
	 * undo/redo only if the control can be forced within the authoring area.
	 */
	public void setWordWrapping(Boolean wordWrapping, TextEnterable textEnterable, 
			TouchViewControlAdapter controlAdapter, Object modifiedBy, TouchViewAdapter touchViewAdapter) {

			// Boolean is compared by reference here; the autoboxing caches keep the values TRUE
			// and FALSE distinct, but a Boolean made another way, or null, would not compare as
			// expected.
			if(wordWrapping != textEnterable.getInFixedWidth()) {
				
				
				// The before snapshot comes ahead of setInFixedWidth so undo restores the previous
				// wrapping mode.
				takeBeforeSnapshot(touchViewAdapter);
				
				textEnterable.setInFixedWidth(wordWrapping);
				EntityModificationHint hint;
				boolean fitsWithinAuthoringArea; 
				
				// Create a text entry assistant for the control so that it can be forced inside
				// the authoring area bounds.
				
				TextEntryAssistant textEntryAssistant = textEntryAssistantFactory.create(controlAdapter, touchViewAdapter.getTouchView());
				// Switching wrapping can change the text's size, so the control is pushed back
				// inside the authoring area before the change is recorded.
				fitsWithinAuthoringArea = textEntryUtility.forceWithinAuthoringArea(textEntryAssistant,
						controlAdapter, touchViewAdapter);
				
				// When the control cannot fit, no after snapshot or notification is made, and the
				// control is left with the new wrapping mode.
				if(fitsWithinAuthoringArea) {
					
					controlAdapter.renderPreview(touchViewAdapter);
					
					hint = new EntityModificationHint();
					hint.addHint(Hint.BoundaryChanged);
					// LoadEntityPropertiesWindow, together with BoundaryChanged, goes to listeners
					// because the control's bounds may have moved.
					hint.addHint(Hint.LoadEntityPropertiesWindow);
					
					takeAfterSnapshot(controlAdapter, touchViewAdapter, hint,
							"event-descriptor.control-property-change", 
							modifiedBy, REFRESH_VIEW);
					
				}
				
			}
			
	}


	/**
	 * Only OptionalLinkTextFieldControl carries metadata; for any other control this call does
	 * nothing.
	 */
	public void setMetadata(String metadata, TouchViewControlAdapter controlAdapter, Object modifiedBy, 
			TouchViewAdapter touchViewAdapter) {

			if(controlAdapter.getTouchViewControl() instanceof OptionalLinkTextFieldControl) {

				OptionalLinkTextFieldControl optionalLinkTextFieldControl = (OptionalLinkTextFieldControl) controlAdapter
						.getTouchViewControl();
				
				String currentMetadata = optionalLinkTextFieldControl.getMetadata();
				
				// Update only when the new metadata differs from the current metadata
				boolean shouldUpdateValue = (((metadata == null) &&
						(metadata != currentMetadata)) || 
						((metadata != null) && (!metadata.equals(currentMetadata))));
				
				if(shouldUpdateValue) {
				
					takeBeforeSnapshot(touchViewAdapter);
					
					optionalLinkTextFieldControl.setMetadata(metadata);
					
					EntityModificationHint hint = new EntityModificationHint();
					hint.addHint(Hint.StyleChanged);
					
					takeAfterSnapshot(controlAdapter, touchViewAdapter, hint, 
							"event-descriptor.control-property-change", modifiedBy, REFRESH_VIEW);
					
				}
				
			}
			
	}

	
}
