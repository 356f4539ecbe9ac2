/*
 * Applies undoable edits to the settings of an on/off/auto control. Each setter returns at once
 * when the new value matches the current one. Otherwise it snapshots the control, writes the
 * value, snapshots again, registers the before and after pair with the undo/redo token actuator,
 * and notifies modification observers with modifiedBy as the originator. Only the type and order
 * setters redraw the preview between the write and the second snapshot. String arguments are
 * compared with equals, so they must not be null.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.common.OnOffAutoOrder;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.OnOffAutoControl;
import com.callazo.green.builder.foundation.view.View;

public class OnOffAutoControlActuator extends GraphicControlActuator
{
	public OnOffAutoControlActuator(ModificationObservable modificationObservable,
									TokenActuator undoRedoTokenActuator)
	{
		super(modificationObservable, undoRedoTokenActuator);
	}

	/**
	 * No preview redraw happens here, so the two snapshots bracket only the editable flag.
	 */
	public void setEditable(boolean newEditable, OnOffAutoControl control, Object modifiedBy, View view)
	{
		if (newEditable != control.isEditable())
		{
			// Snapshotting before the write is what lets undo restore the previous flag.
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setEditable(newEditable);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			// The undo entry is registered before observers are notified, so the history already
			// holds this edit when they run.
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * A matching type is a no-op. A new type also triggers a preview redraw, placed before the
	 * after snapshot so that snapshot follows the redrawn control.
	 */
	public void setType(String newType, OnOffAutoControl control, Object modifiedBy, View view)
	{
		if (!newType.equals(control.getType()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setType(newType);
			control.renderPreview(view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * This is a boolean toggle: only a flip from the current state produces an undo step and a
	 * notification.
	 */
	public void setUseAdvancedPath(boolean newUseAdvancedPath, OnOffAutoControl control, Object modifiedBy, View view)
	{
		if (newUseAdvancedPath != control.useAdvancedPath())
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setUseAdvancedPath(newUseAdvancedPath);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * Each of the four expression and property setters registers its own before/after pair,
	 * independent of the other three.
	 */
	public void setAutomaticExpression(String newAutomaticExpression, OnOffAutoControl control, Object modifiedBy, View view)
	{
		if (!newAutomaticExpression.equals(control.getAutomaticExpression()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setAutomaticExpression(newAutomaticExpression);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * newAutomaticProperty must be non-null, because equals is invoked on it. An equal string
	 * records nothing.
	 */
	public void setAutomaticProperty(String newAutomaticProperty, OnOffAutoControl control, Object modifiedBy, View view)
	{
		if (!newAutomaticProperty.equals(control.getAutomaticProperty()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setAutomaticProperty(newAutomaticProperty);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * The manual expression follows the same sequence as the automatic one, without a preview
	 * redraw.
	 */
	public void setManualExpression(String newManualExpression, OnOffAutoControl control, Object modifiedBy, View view)
	{
		if (!newManualExpression.equals(control.getManualExpression()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setManualExpression(newManualExpression);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	public void setManualProperty(String newManualProperty, OnOffAutoControl control, Object modifiedBy, View view)
	{
		if (!newManualProperty.equals(control.getManualProperty()))
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setManualProperty(newManualProperty);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * The comparison puts the control's value first but has the same effect as the other boolean
	 * checks: only a change is recorded.
	 */
	public void setUseStateText(boolean newUseStateText, OnOffAutoControl control, Object modifiedBy, View view)
	{
		if (control.getUseStateText() != newUseStateText)
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setUseStateText(newUseStateText);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}

	/**
	 * The order is compared with != (identity), not equals, so the no-op check holds only when the
	 * very instance already stored is passed in. A changed order redraws the preview before the
	 * after snapshot.
	 */
	public void setOrder(OnOffAutoOrder newOrder, OnOffAutoControl control, Object modifiedBy, View view)
	{
		if (control.getOrder() != newOrder)
		{
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
			control.setOrder(newOrder);
			control.renderPreview(view);
			afterState = undoRedoTokenActuator.takeSnapshot(view, control);
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
			modificationObservable.notifyChange(control, view, modifiedBy, hint);
		}
	}
}
