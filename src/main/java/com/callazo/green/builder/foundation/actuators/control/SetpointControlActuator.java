/*
 * Applies undoable edits to setpoint controls, accepting any SetpointControlBase. Each setter does
 * nothing when the value already matches. Otherwise it snapshots the control, writes the value,
 * snapshots again, registers the pair with the undo/redo token actuator, and notifies observers
 * with modifiedBy as the source.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.SetpointControlBase;
import com.callazo.green.builder.foundation.view.View;

public class SetpointControlActuator extends GraphicControlActuator
{
	public SetpointControlActuator(ModificationObservable modificationObservable,
								   TokenActuator undoRedoTokenActuator)
	{
		super(modificationObservable, undoRedoTokenActuator);
	}

	/**
	 * Only the type and demands setters redraw the preview, so an editable change leaves the
	 * rendered control as it was.
	 */
	public void setEditable(boolean newEditable, SetpointControlBase control, Object modifiedBy, View view)
	{
		if (newEditable != control.isEditable())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setEditable(newEditable);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * newValue must be non-null, because equals is called on it. The preview redraw happens before
	 * the after snapshot, so that snapshot follows the redrawn control.
	 */
	public void setSetpointType(String newValue, SetpointControlBase control, Object modifiedBy, View view)
	{
		if (!newValue.equals(control.getSetpointType()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setSetpointType(newValue);
			control.renderPreview(view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * The flag is read with isDemands and written with setIsDemands. A change redraws the preview
	 * before the second snapshot.
	 */
	public void setShowDemands(boolean showDemands, SetpointControlBase control, Object modifiedBy, View view)
	{
		if (showDemands != control.isDemands())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setIsDemands(showDemands);
			control.renderPreview(view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}
}
