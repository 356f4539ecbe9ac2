/*
 * Applies edits to a droplist control's settings so that each edit can be undone. Each setter
 * first compares the new value with the control's current one and does nothing if they match. On a
 * change it snapshots the control, changes it, and snapshots it again. It then hands both
 * snapshots to the undo/redo token actuator with the inherited hint and descriptor key, and
 * notifies observers on behalf of the calling object. The before and after snapshots sit in
 * inherited fields that every call overwrites.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.DroplistControl;
import com.callazo.green.builder.foundation.view.View;

public class DroplistControlActuator extends GraphicControlActuator
{
	public DroplistControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator)
	{
		super(modificationObservable, undoRedoTokenActuator);
	}

	/**
	 * The property must be non-null because equals is called on it; a null argument throws
	 * NullPointerException before any snapshot is taken.
	 */
	public void setProperty(String property, DroplistControl droplistControl, Object callingObject, View view)
	{
		if (!property.equals(droplistControl.getProperty()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, droplistControl);

			droplistControl.setProperty(property);

			afterState = undoRedoTokenActuator.takeSnapshot(view, droplistControl);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(droplistControl, view, callingObject, hint);
		}
	}

	public void setEditable(boolean editable, DroplistControl droplistControl, Object callingObject, View view)
	{
		if (editable != droplistControl.isEditable())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, droplistControl);

			droplistControl.setEditable(editable);
			// Unlike the property and attribute-name setters, this setter re-renders the preview,
			// and it does so before the after-snapshot, so that snapshot is taken of the
			// re-rendered control.
			droplistControl.renderPreview(view);

			afterState = undoRedoTokenActuator.takeSnapshot(view, droplistControl);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(droplistControl, view, callingObject, hint);
		}
	}

	public void setPreviewText(String previewText, DroplistControl droplistControl, Object callingObject, View view)
	{
		// The preview text is stored per locale, and the locale comes from the view's language
		// font relation. The comparison and the write at the next step therefore touch only the
		// value for the view's current language.
		if (!previewText.equals(droplistControl.getValue(view.getLanguageFontRelation().getLocale())))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, droplistControl);

			// Both the read above and this write use the same locale lookup, so the change check
			// and the change agree on which localized value is meant.
			droplistControl.setValue(view.getLanguageFontRelation().getLocale(), previewText);
			droplistControl.renderPreview(view);

			afterState = undoRedoTokenActuator.takeSnapshot(view, droplistControl);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(droplistControl, view, callingObject, hint);
		}
	}

	public void setAttributeNameKey(String attributeNameKey, DroplistControl droplistControl, Object callingObject, View view)
	{
		// Uses the same non-null precondition and snapshot-change-snapshot order as setProperty,
		// without re-rendering the preview.
		if (!attributeNameKey.equals(droplistControl.getAttributeNameKey()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, droplistControl);

			droplistControl.setAttributeNameKey(attributeNameKey);

			afterState = undoRedoTokenActuator.takeSnapshot(view, droplistControl);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(droplistControl, view, callingObject, hint);
		}
	}

	public void setAttributeNameDisplay(String attributeNameDisplay, DroplistControl droplistControl, Object callingObject, View view)
	{
		if (!attributeNameDisplay.equals(droplistControl.getAttributeNameDisplay()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, droplistControl);

			droplistControl.setAttributeNameDisplay(attributeNameDisplay);

			afterState = undoRedoTokenActuator.takeSnapshot(view, droplistControl);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(droplistControl, view, callingObject, hint);
		}
	}
}
