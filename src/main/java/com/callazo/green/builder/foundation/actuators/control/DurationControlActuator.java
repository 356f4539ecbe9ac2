/*
 * Applies undoable edits to a duration control's settings: property name, editability, whether
 * hours and seconds are shown, and scaling factor. Every setter skips unchanged values. On a
 * change it takes a before snapshot, applies the change, takes an after snapshot, and records an
 * undo/redo token from the two snapshots with the inherited hint and descriptor key. It then
 * notifies observers. All setters except setProperty re-render the preview between the change and
 * the after-snapshot, so the recorded after state reflects the redrawn control.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.DurationControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.ScalingFactor;
import com.callazo.green.builder.foundation.view.View;

public class DurationControlActuator extends GraphicControlActuator
{
	public DurationControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator)
	{
		super(modificationObservable, undoRedoTokenActuator);
	}

	public void setProperty(String property, DurationControl durationControl, Object callingObject, View view)
	{
		// A null property throws NullPointerException here, because equals is called on the
		// argument.
		if (!property.equals(durationControl.getProperty()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, durationControl);

			durationControl.setProperty(property);

			afterState = undoRedoTokenActuator.takeSnapshot(view, durationControl);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(durationControl, view, callingObject, hint);
		}
	}

	public void setEditable(boolean editable, DurationControl durationControl, Object callingObject, View view)
	{
		if (editable != durationControl.isEditable())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, durationControl);

			durationControl.setEditable(editable);
			// The preview is redrawn before the after-snapshot, so undoing or redoing restores a
			// state that was captured after rendering.
			durationControl.renderPreview(view);

			afterState = undoRedoTokenActuator.takeSnapshot(view, durationControl);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(durationControl, view, callingObject, hint);
		}
	}

	public void setShowHours(boolean showHours, DurationControl durationControl, Object callingObject, View view)
	{
		// Booleans are compared directly, so repeating the current value, for example true when
		// hours are already shown, records no undo token and sends no notification.
		if (showHours != durationControl.isShowHours())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, durationControl);

			durationControl.setShowHours(showHours);
			durationControl.renderPreview(view);

			afterState = undoRedoTokenActuator.takeSnapshot(view, durationControl);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(durationControl, view, callingObject, hint);
		}
	}

	public void setShowSeconds(boolean showSeconds, DurationControl durationControl, Object callingObject, View view)
	{
		if (showSeconds != durationControl.isShowSeconds())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, durationControl);

			durationControl.setShowSeconds(showSeconds);
			durationControl.renderPreview(view);

			afterState = undoRedoTokenActuator.takeSnapshot(view, durationControl);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(durationControl, view, callingObject, hint);
		}
	}

	public void setScalingFactor(ScalingFactor scalingFactor, DurationControl durationControl,
		Object callingObject, View view)
	{
		// The scaling factor is compared with != rather than equals, so only a different instance
		// counts as a change. A null argument passes this check whenever the current factor is
		// non-null.
		if (scalingFactor != durationControl.getScalingFactor())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, durationControl);

			durationControl.setScalingFactor(scalingFactor);
			durationControl.renderPreview(view);

			afterState = undoRedoTokenActuator.takeSnapshot(view, durationControl);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(durationControl, view, callingObject, hint);
		}
	}
}
