/*
 * Undoes the last step, or steps back to a given undo token, on the active view through the undo
 * actuator. When a wait cursor assistant is given, each undo runs between beginWaitCursor and
 * endWaitCursor. Enabling or disabling the action also enables or disables the undo toolbar button
 * set through setToolbarButtonEnabler.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.UndoActuator;
import com.callazo.green.builder.userinterface.graphical.UndoRedoButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.WaitCursorAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

/**
 * Provides the logic to perform the undo associated
 * with the undo toolbar and main menu button.
 *
 */
public class UndoAction extends InternationalizedAbstractAction
{

	/**
	 * May be null; each null check then skips the wait cursor.
	 */
	private WaitCursorAssistant waitCursor = null;
	private UndoActuator actuator;
	private ViewDirector viewDirector;
	/**
	 * Package-private and set only through setToolbarButtonEnabler; it must be set before
	 * setEnabled is called.
	 */
	UndoRedoButton.UndoButton undoToolbarButton;

	public UndoAction(WaitCursorAssistant waitCursor, ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo)
	{
		super(languageInfo, "undo", "undo.gif", "undo-mnemonic", "undo-tooltip", "undo-accelerator");
		this.waitCursor = waitCursor;
		this.viewDirector = viewDirector;

		actuator = (UndoActuator)actuatorsDirector.getActuator(UndoActuator.class);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (waitCursor != null)
			waitCursor.beginWaitCursor();
		// The active view is read at the moment of the click, so the undo applies to whichever
		// view is active then.
		actuator.actuate(viewDirector.getActiveView());
		if (waitCursor != null)
			waitCursor.endWaitCursor();
	}

	/**
	 * Passes tokenIndex through unchanged to the actuator, which does the multi-step undo on the
	 * active view.
	 */
	public void undoTo(int tokenIndex)
	{
		if (waitCursor != null)
			waitCursor.beginWaitCursor();
		actuator.undoTo(viewDirector.getActiveView(), tokenIndex);
		if (waitCursor != null)
			waitCursor.endWaitCursor();
	}


	/**
	 * Keeps the toolbar drop-down button's enabled state equal to the action's.
	 */
	public void setEnabled(boolean newValue)
	{
		super.setEnabled(newValue);

		undoToolbarButton.setEnabled(newValue);
	}

	public void setToolbarButtonEnabler(UndoRedoButton.UndoButton undoDropDownButton)
	{
		undoToolbarButton = undoDropDownButton;
	}
}
