/*
 * Applies undoable edits to a radio button control: its property, its radio button value, its
 * editable flag, and the names of its up, down, pressed, disabled and mouseover images. Each
 * setter ignores a value equal to the current one. Otherwise it snapshots the control, writes the
 * value, snapshots again, registers the pair with the undo/redo token actuator, and notifies
 * modification observers with modifiedBy as the source. The image setters pass the view to the
 * control together with the name. Only the editable flag and the up image trigger a preview
 * redraw. String arguments must not be null, since equals is invoked on them.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.RadioButtonControl;
import com.callazo.green.builder.foundation.view.View;

public class RadioButtonControlActuator extends GraphicControlActuator
{
	public RadioButtonControlActuator(ModificationObservable modificationObservable,
									  TokenActuator undoRedoTokenActuator)
	{
		super(modificationObservable, undoRedoTokenActuator);
	}

	/**
	 * There is no preview redraw here; the after snapshot follows the write directly.
	 */
	public void setProperty(String newProperty, RadioButtonControl control, Object modifiedBy, View view)
	{
		if (!newProperty.equals(control.getProperty()))
		{
			// Capturing the state before setProperty gives undo the old property to return to.
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setProperty(newProperty);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * A change to the editable flag redraws the preview before the after snapshot.
	 */
	public void setEditable(boolean newEditable, RadioButtonControl control, Object modifiedBy, View view)
	{
		if (newEditable != control.isEditable())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setEditable(newEditable);
			control.renderPreview(view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * An unchanged value returns without a snapshot. A new value is written without a redraw.
	 */
	public void setRadioButtonValue(String newRadioButtonValue, RadioButtonControl control, Object modifiedBy, View view)
	{
		if (!newRadioButtonValue.equals(control.getRadioButtonValue()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setRadioButtonValue(newRadioButtonValue);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * The up image is the only image change that redraws the preview. The redraw comes after the
	 * name is set and before the after snapshot, so that snapshot is taken of the redrawn control.
	 */
	public void setUpImage(String newImageName, RadioButtonControl control, Object modifiedBy, View view)
	{
		if (!newImageName.equals(control.getUpImageName()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setUpImageName(newImageName, view);
			control.renderPreview(view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * The down, pressed, disabled and mouseover image changes skip the preview redraw, but each
	 * still records an undo step and notifies observers.
	 */
	public void setDownImage(String newImageName, RadioButtonControl control, Object modifiedBy, View view)
	{
		if (!newImageName.equals(control.getDownImageName()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			// The view is handed to the control along with the new name, exactly as for the up
			// image.
			control.setDownImageName(newImageName, view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * Follows the same sequence as the down image, compared against the pressed up name.
	 */
	public void setPressedUpImage(String newImageName, RadioButtonControl control, Object modifiedBy, View view)
	{
		if (!newImageName.equals(control.getPressedUpImageName()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setPressedUpImageName(newImageName, view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * Compared against the pressed down name; an equal name leaves everything untouched.
	 */
	public void setPressedDownImage(String newImageName, RadioButtonControl control, Object modifiedBy, View view)
	{
		if (!newImageName.equals(control.getPressedDownImageName()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setPressedDownImageName(newImageName, view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * The disabled up and disabled down names are checked and recorded separately, each with its
	 * own undo step.
	 */
	public void setDisabledUpImage(String newImageName, RadioButtonControl control, Object modifiedBy, View view)
	{
		if (!newImageName.equals(control.getDisabledUpImageName()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setDisabledUpImageName(newImageName, view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	public void setDisabledDownImage(String newImageName, RadioButtonControl control, Object modifiedBy, View view)
	{
		if (!newImageName.equals(control.getDisabledDownImageName()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setDisabledDownImageName(newImageName, view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * This is the last of the image setters. Choosing the same name again records nothing and
	 * notifies no one.
	 */
	public void setMouseoverImage(String newImageName, RadioButtonControl control, Object modifiedBy, View view)
	{
		if (!newImageName.equals(control.getMouseoverImageName()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setMouseoverImageName(newImageName, view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}
}
