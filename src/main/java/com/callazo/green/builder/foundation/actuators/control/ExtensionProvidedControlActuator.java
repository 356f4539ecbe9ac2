/*
 * Lets controls provided by extensions change their stored properties, resize themselves and
 * record undo points. setProperty turns a property write into an optional undo token, then a size
 * or preview update, then an observer notification. If the property definition says the property
 * affects the preview, it swaps the inherited hint for a boundary-changed hint. Undo tokens here
 * are recorded from a before-snapshot only, with null passed as the after state. takeUndoSnapshot
 * exposes that recording step on its own.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionUndoRedo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.PropertyChangeInfo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;
import com.callazo.green.builder.foundation.undoredo.Snapshot;
import com.callazo.green.builder.foundation.view.View;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExtensionProvidedControlActuator extends GraphicControlActuator implements GqlExpressionActuator
{
	public ExtensionProvidedControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator)
	{
		super(modificationObservable, undoRedoTokenActuator);
	}

	/**
	 * Returns false without touching anything when the value is unchanged; Objects.equals makes
	 * null against null count as unchanged. Otherwise it returns true after storing the value,
	 * updating the control and notifying. The view and control come from the undo/redo helper, not
	 * from the caller.
	 */
	public boolean setProperty(boolean undoable, @NotNull ExtensionUndoRedo extensionUndoRedo,
	                           @NotNull ControlStorageInternal controlStorage, @NotNull String propertyID,
	                           @Nullable String value, @NotNull Object changedBy)
	{
		String oldValue = controlStorage.getProperty(propertyID);
		if (Objects.equals(value, oldValue))
			return false;

		// Starts from the shared hint and replaces it with a fresh BoundaryChanged hint only for
		// preview-affecting properties. The shared hint object is not modified.
		EntityModificationHint actualHint = hint;
		ControlPropertiesDefinition definition = controlStorage.getDefinition();
		if (definition.affectsPreview(propertyID))
			actualHint = new EntityModificationHint(Hint.BoundaryChanged);

		ExtensionProvidedControlAdapter control = extensionUndoRedo.getControl();
		View view = extensionUndoRedo.getView();

		// The order matters: the value is stored before updateControlSizeAndPreview reads it back
		// through the control, and observers are notified only after the size and preview have
		// been updated.
		setPropertyAndHandleUndo(undoable, controlStorage, propertyID, value, actualHint, control, view);
		updateControlSizeAndPreview(definition, propertyID, value, control);
		modificationObservable.notifyChange(control, view, changedBy, actualHint);
		return true;
	}

	private void setPropertyAndHandleUndo(boolean undoable, @NotNull ControlStorageInternal controlStorage,
	                                      @NotNull String propertyID, @Nullable String value,
	                                      EntityModificationHint actualHint,
	                                      ExtensionProvidedControlAdapter control, View view)
	{
		Snapshot beforeState = null;

		// When undoable is false, the storage write happens with no snapshot and no undo token.
		if (undoable)
			beforeState = undoRedoTokenActuator.takeSnapshot(view, control);

		controlStorage.setProperty(propertyID, value);

		if (undoable)
			undoRedoTokenActuator.actuate(beforeState, null, view, actualHint, 0, descriptorKey);
	}

	private void updateControlSizeAndPreview(@NotNull ControlPropertiesDefinition definition,
	                                         @NotNull String propertyID, @Nullable String value,
	                                         @NotNull ExtensionProvidedControlAdapter control)
	{
		boolean affectsSize = definition.affectsSize(propertyID);

		// A property that affects size gets the PropertyChangeInfo with its id and new value. A
		// property that affects only the preview gets the parameterless update. Any other property
		// gets no update.
		if (definition.affectsPreview(propertyID) || affectsSize)
		{
			if (affectsSize)
				control.updateSizeAndPreview(new PropertyChangeInfo(propertyID, value));
			else
				control.updateSizeAndPreview();
		}
	}

	/**
	 * Sends a BoundaryChanged notification with the control itself as the changing object. No undo
	 * token is recorded for the resize.
	 */
	public void controlResizedItself(ExtensionProvidedControlAdapter control, View view)
	{
		EntityModificationHint actualHint = new EntityModificationHint(Hint.BoundaryChanged);
		modificationObservable.notifyChange(control, view, control, actualHint);
	}

	/**
	 * Records an undo point for the control's current state, using a before-snapshot with null as
	 * the after state. The hint is chosen the same way as in setProperty, but from the
	 * affectsPreview flag passed in rather than from a property definition.
	 */
	public void takeUndoSnapshot(@NotNull ExtensionUndoRedo extensionUndoRedo, boolean affectsPreview)
	{
		EntityModificationHint actualHint = hint;

		if (affectsPreview)
			actualHint = new EntityModificationHint(Hint.BoundaryChanged);

		ExtensionProvidedControlAdapter control = extensionUndoRedo.getControl();
		View view = extensionUndoRedo.getView();

		Snapshot beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
		undoRedoTokenActuator.actuate(beforeState, null, view, actualHint, 0, descriptorKey);
	}
}
