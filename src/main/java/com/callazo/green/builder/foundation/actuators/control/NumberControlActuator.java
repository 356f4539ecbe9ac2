/*
 * Applies undoable edits to a number control's settings. Each typed setter does nothing when the
 * new value equals the current one. Otherwise it snapshots the control within its view, writes the
 * value, redraws the preview (all but the property setter do), snapshots again, hands both
 * snapshots to the undo/redo token actuator, and then notifies modification observers with
 * modifiedBy as the source. The String overloads turn editor text into the typed value, use a
 * default for null or empty text, and delegate to the typed setter. The inherited beforeState and
 * afterState fields are overwritten by every edit.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.NumberControl;
import com.callazo.green.builder.foundation.view.View;

public class NumberControlActuator extends GraphicControlActuator
{
	public NumberControlActuator(ModificationObservable modificationObservable,
								 TokenActuator undoRedoTokenActuator)
	{
		super(modificationObservable, undoRedoTokenActuator);
	}

	/**
	 * newProperty must not be null, because equals is called on it. Unlike the other setters here,
	 * this one writes the property without redrawing the preview.
	 */
	public void setProperty(String newProperty, NumberControl control, Object modifiedBy, View view)
	{
		if (!newProperty.equals(control.getProperty()))
		{
			// The before snapshot must come ahead of the write, or undo would have the new value
			// to return to instead of the old one.
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setProperty(newProperty);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			// The edit is registered with the undo/redo actuator before any observer is told of
			// the change.
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	public void setEditable(boolean newEditable, NumberControl control, Object modifiedBy, View view)
	{
		if (newEditable != control.isEditable())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setEditable(newEditable);
			// The redraw sits between the write and the after snapshot, so the second snapshot is
			// taken only once the control shows the new setting.
			control.renderPreview(view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * The ints are compared directly, so passing 2 when the control already holds 2 leaves the
	 * control, the history and the observers untouched.
	 */
	public void setMaximumRightDigits(int newValue, NumberControl control, Object modifiedBy, View view)
	{
		if (newValue != control.getMaximumRightDigits())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setMaximumRightDigits(newValue);
			control.renderPreview(view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * Null or empty text means 0 right digits, so clearing a field that held 3 records a change to
	 * 0. Text that is not an integer makes Integer.parseInt throw NumberFormatException before
	 * anything is snapshotted or changed.
	 */
	public void setMaximumRightDigits(String newValue, NumberControl control, Object modifiedBy, View view)
	{
		int newMaximumRightDigits = 0;
		if (newValue != null && newValue.length() > 0)
		{
			newMaximumRightDigits = Integer.parseInt(newValue);
		}
		setMaximumRightDigits(newMaximumRightDigits, control, modifiedBy, view);
	}

	public void setMinimumLeftDigits(int newValue, NumberControl control, Object modifiedBy, View view)
	{
		if (newValue != control.getMinimumLeftDigits())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setMinimumLeftDigits(newValue);
			control.renderPreview(view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * Here the empty-text default is 1, not 0 as for right digits. For example, "" becomes 1 and
	 * "4" becomes 4, and the int overload ignores a result equal to the current count.
	 */
	public void setMinimumLeftDigits(String newValue, NumberControl control, Object modifiedBy, View view)
	{
		int newMinimumLeftDigits = 1;
		if (newValue != null && newValue.length() > 0)
		{
			newMinimumLeftDigits = Integer.parseInt(newValue);
		}
		setMinimumLeftDigits(newMinimumLeftDigits, control, modifiedBy, view);
	}

	public void setExpectedLeftDigits(int newValue, NumberControl control, Object modifiedBy, View view)
	{
		if (newValue != control.getExpectedLeftDigits())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setExpectedLeftDigits(newValue);
			control.renderPreview(view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * Uses the same parsing rule as the minimum left digits: null or empty gives 1, and any other
	 * text goes through Integer.parseInt, which throws on non-numeric input.
	 */
	public void setExpectedLeftDigits(String newValue, NumberControl control, Object modifiedBy, View view)
	{
		int newExpectedLeftDigits = 1;
		if (newValue != null && newValue.length() > 0)
		{
			newExpectedLeftDigits = Integer.parseInt(newValue);
		}
		setExpectedLeftDigits(newExpectedLeftDigits, control, modifiedBy, view);
	}

	/**
	 * Equality is exact, so any differing double, however close, counts as a new value and gets
	 * its own undo step.
	 */
	public void setScalingFactor(double newValue, NumberControl control, Object modifiedBy, View view)
	{
		if (newValue != control.getScalingFactor())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setScalingFactor(newValue);
			control.renderPreview(view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * Null or empty text resets the factor to 1.0, so "" on a control at 0.5 records a change back
	 * to 1.0. Double.parseDouble accepts forms such as "2.5" or "1e3" and throws
	 * NumberFormatException otherwise.
	 */
	public void setScalingFactor(String newValue, NumberControl control, Object modifiedBy, View view)
	{
		double newScalingFactor = 1;
		if (newValue != null && newValue.length() > 0)
		{
			newScalingFactor = Double.parseDouble(newValue);
		}
		setScalingFactor(newScalingFactor, control, modifiedBy, view);
	}

	/**
	 * Toggling the plus sign redraws the preview, like the digit and scaling setters, because the
	 * rendered number depends on it.
	 */
	public void setShowPlusSign(boolean newValue, NumberControl control, Object modifiedBy, View view)
	{
		if (newValue != control.isShowPlusSign())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setShowPlusSign(newValue);
			control.renderPreview(view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}
}
