/*
 * Applies undoable edits to an equipment color control's size and its show-prime-variable flag.
 * Each setter returns early for an unchanged value. Otherwise it runs the shared pattern:
 * snapshot, change, preview re-render, snapshot, record an undo/redo token, notify observers with
 * the inherited hint.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.EquipmentColorControl;
import com.callazo.green.builder.foundation.view.View;

public class EquipmentColorControlActuator extends GraphicControlActuator
{
	public EquipmentColorControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator)
	{
		super(modificationObservable, undoRedoTokenActuator);
	}

	public void setSize(EquipmentColorControl.Size size, EquipmentColorControl equipmentColorControl, Object callingObject, View view)
	{
		// The size is compared by identity against getEquipmentColorControlSize, so only a
		// different instance triggers the update.
		if (size != equipmentColorControl.getEquipmentColorControlSize())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, equipmentColorControl);

			equipmentColorControl.setSize(size);
			equipmentColorControl.renderPreview(view);

			afterState = undoRedoTokenActuator.takeSnapshot(view, equipmentColorControl);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(equipmentColorControl, view, callingObject, hint);
		}
	}

	public void setShowPrimeVariable(boolean showPrimeVariable, EquipmentColorControl equipmentColorControl,
		Object callingObject, View view)
	{
		if (showPrimeVariable != equipmentColorControl.isShowPrimeVariable())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, equipmentColorControl);

			equipmentColorControl.setShowPrimeVariable(showPrimeVariable);
			// The preview is re-rendered before the after-snapshot so the undo token captures the
			// redrawn control.
			equipmentColorControl.renderPreview(view);

			afterState = undoRedoTokenActuator.takeSnapshot(view, equipmentColorControl);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(equipmentColorControl, view, callingObject, hint);
		}
	}
}
