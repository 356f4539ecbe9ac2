/*
 * Runs edit sessions on a flow control's cell content and also provides two single-step undoable
 * edits. startEdit stores the control, its view and the caller and takes the before snapshot.
 * While that session is open, copyEdit and pasteEdit change the stored control and notify
 * observers but record no undo token. endEdit then records one token for everything done in the
 * session. The session fields are shared, so startEdit must come before copyEdit, pasteEdit and
 * endEdit, and endEdit closes the session. setAttributes and addString work on any given control
 * and record their own tokens regardless of a session.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.EntityClipboard;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControlAttributes;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.cell.FlowCellMatrix;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.table.CellPosition;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

public class FlowControlEditActuator extends GraphicControlActuator
{
	public FlowControlEditActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator,
		SerializationDirector serializerDirector, ViewDirector viewDirector, LanguageInfo lookup)
	{
		super(modificationObservable, undoRedoTokenActuator);

		this.serializerDirector = serializerDirector;
		this.viewDirector = viewDirector;
		this.lookup = lookup;
	}

	//for copy / paste of flow cell content
	private FlowControl editedFlowControl = null;
	/**
	 * Holds the view of the control being edited during a session. startEdit casts the view to
	 * GraphicView, so a non-graphic view fails there with ClassCastException.
	 */
	private GraphicView editedFlowControlsView = null;
	private Object callingObject = null;
	private SerializationDirector serializerDirector;
	private ViewDirector viewDirector;
	private LanguageInfo lookup;
	/**
	 * Set by startEdit and cleared only by endEdit. While it is false, copyEdit and pasteEdit
	 * return false and endEdit throws.
	 */
	private boolean editSessionStarted = false;

	/**
	 * Used only by endEdit, so session edits get their own descriptor in the undo history instead
	 * of the inherited descriptorKey.
	 */
	private String flowContentEditDescriptorKey = "event-descriptor.flowcontrol.edit";

	public void startEdit(FlowControl flowControl, View view, Object callingObject)
	{
		editedFlowControl = flowControl;
		editedFlowControlsView = (GraphicView) view;
		this.callingObject = callingObject;

		// The before snapshot is taken at session start, so every copy, delete and paste until
		// endEdit falls into a single undo step.
		beforeState = undoRedoTokenActuator.takeSnapshot(editedFlowControlsView, editedFlowControl);
		editSessionStarted = true;
	}

	public void endEdit()
	{
		if (editSessionStarted)
		{
			afterState = undoRedoTokenActuator.takeSnapshot(editedFlowControlsView, editedFlowControl);
			// Adds LocationChanged to the shared hint only after the token has been recorded, then
			// notifies and calls resetToken before closing the session.
			undoRedoTokenActuator.actuate(beforeState, afterState, editedFlowControlsView, hint, 0, flowContentEditDescriptorKey);

			hint.addHint(Hint.LocationChanged);
			modificationObservable.notifyChange(editedFlowControl, editedFlowControlsView, callingObject, hint);
			resetToken();
			editSessionStarted = false;
		}
		else
		{
			// Calling endEdit without an open session, including calling it twice in a row, always
			// throws.
			throw new RuntimeException("startEdit() must never have been called! It must be called first to create an undo/redo token flow control content changes.");
		}
	}

	/**
	 * Copies the cells selected by the cursor to the clipboard and optionally deletes them.
	 * @param cursor the cell selection to copy
	 * @param deleteSelected whether the selected cells are deleted after copying
	 * @return true if the selection contained cell values and was copied
	 */
	public boolean copyEdit(FlowControl.Cursor cursor, boolean deleteSelected)
	{
		if (editSessionStarted)
		{
			EntityClipboard clipboard = new EntityClipboard();
			// A control inside a container is briefly added to the view so the clipboard can
			// serialize it, and it is removed again at the matching line after the clipboard view
			// has been built.
			if (editedFlowControl.isInsideContainer()) editedFlowControlsView.add(editedFlowControl);
			clipboard.copy(editedFlowControl, editedFlowControlsView, serializerDirector);
			View clipboardView = clipboard.createClipboardView(viewDirector, serializerDirector, lookup);
			// The copy in the clipboard view is found by the original control's id, so the
			// trimming below works on the copy and leaves the edited control unchanged.
			FlowControl flowControlCopy = (FlowControl) clipboardView.findControl(editedFlowControl.getId());
			if (editedFlowControl.isInsideContainer()) editedFlowControlsView.remove(editedFlowControl);

			FlowCellMatrix cellMatrix = flowControlCopy.getSelectedCellValues(cursor); //get cell content selected by the cursor
			// The copy keeps only the cells selected by the cursor. It is written to the clipboard
			// again only when at least one cell was selected.
			flowControlCopy.setCellValues(cellMatrix);
			if (cellMatrix.size() > 0)
			{
				clipboard.copy(flowControlCopy, clipboardView, serializerDirector); //copy clipboard again only if it contains cell values.
				if (deleteSelected)
				{
					// Deletion happens only after a non-empty copy. An empty selection returns
					// false and deletes nothing. The notification names this actuator as the
					// caller rather than the stored calling object.
					editedFlowControl.delete(cursor);
					modificationObservable.notifyChange(editedFlowControl, editedFlowControlsView, this, hint);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Pastes the clipboard content into the cursor position. A copied flow control has its cell values merged,
	 * plain text is added as a string.
	 * @param cursor the cell position to paste into
	 * @return true if something was pasted
	 */
	public boolean pasteEdit(FlowControl.Cursor cursor)
	{
		if (editSessionStarted)
		{
			EntityClipboard clipboard = new EntityClipboard();
			// A clipboard view that is a GraphicView goes to the control merge path. Anything
			// else, including null, falls through to the plain-string path.
			Object o = clipboard.createClipboardView(viewDirector, serializerDirector, lookup);
			if (o instanceof GraphicView)
			{
				GraphicView clipView = (GraphicView) o;
				List clipcontols = clipView.getControls();
				FlowControl clipContent = null;
				int flowCount = 0;
				List<Control> allControlsNotFlowControls = new ArrayList<Control>();
				for (int i = 0; i < clipcontols.size(); i++)
				{
					Entity entity = (Entity) clipcontols.get(i);
					if (entity instanceof FlowControl)
					{
						clipContent = (FlowControl) entity;
						flowCount++;
					}
					else if (entity instanceof Control)
					{
						Control cont = (Control) entity;
						if (cont.getContainer() instanceof FlowControl)
							allControlsNotFlowControls.add(cont);
					}
				}
				// Accepts only exactly one flow control, with every other clipboard control
				// contained in a flow control. For example, one flow control plus two child
				// controls gives 3 - 1 == 2 and is accepted. An extra standalone control, or a
				// second flow control, gives a mismatch and returns false.
				if (clipContent != null && flowCount == 1 && (clipcontols.size() - 1) == allControlsNotFlowControls.size())
				{
					for (Control control : allControlsNotFlowControls)
					{
						// The child controls are added to the edited view before the cell values
						// are merged, so the merged cells land in a view that already holds their
						// contained controls.
						editedFlowControlsView.add(control);
					}
					//merge clip content
					editedFlowControl.mergeCellValues(clipContent.getCellValues(), cursor);
					modificationObservable.notifyChange(editedFlowControl, editedFlowControlsView, this, hint);
					return true;
				}
			}
			else
			{
				//is it a string?
				o = ClipboardAssistant.getStringFromClipboard();
				if (o instanceof String)
				{
					Toolkit kit = Toolkit.getDefaultToolkit();
					kit.getSystemClipboard();
					editedFlowControl.addString((String) o, cursor);
					modificationObservable.notifyChange(editedFlowControl, editedFlowControlsView, this, hint);
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * A null argument, or attributes equal to the current ones, change nothing. Otherwise the
	 * control receives the result of copy() rather than the passed object.
	 */
	public void setAttributes(FlowControlAttributes flowControlAttributes, FlowControl flowControl,
		Object callingObject, View view)
	{
		if (flowControlAttributes != null)
		{
			if (!flowControl.getAttributes().equals(flowControlAttributes))
			{
				beforeState = undoRedoTokenActuator.takeSnapshot(view, flowControl);

				flowControl.setAttributes(flowControlAttributes.copy());

				afterState = undoRedoTokenActuator.takeSnapshot(view, flowControl);

				undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);

				// As in endEdit, LocationChanged is added to the shared hint after the token is
				// recorded and before the notification, followed by resetToken.
				hint.addHint(Hint.LocationChanged);

				modificationObservable.notifyChange(flowControl, view, callingObject, hint);
				resetToken();
			}
		}
	}

	/**
	 * Performs no equality or session check, so every call records an undo token and notifies
	 * observers, even if the insertion changes nothing.
	 */
	public void addString(String value, CellPosition cellPosition, FlowControl flowControl, Object callingObject, View view)
	{
		beforeState = undoRedoTokenActuator.takeSnapshot(view, flowControl);

		flowControl.addString(value, cellPosition);

		afterState = undoRedoTokenActuator.takeSnapshot(view, flowControl);

		undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);

		hint.addHint(Hint.LocationChanged);

		modificationObservable.notifyChange(flowControl, view, callingObject, hint);
		resetToken();
	}
}
