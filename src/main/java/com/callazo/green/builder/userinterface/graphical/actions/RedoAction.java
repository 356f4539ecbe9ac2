/*
 * Redoes undone edits in the active view, either one step through the standard action or up to a
 * given token index through redoTo. Both paths fetch the active view at call time and pass it to
 * the redo actuator. They show the wait cursor only when an assistant was supplied. Enabling or
 * disabling the action also updates the linked toolbar button, so setToolbarButtonEnabler has to
 * be called before setEnabled is used.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.RedoActuator;
import com.callazo.green.builder.userinterface.graphical.UndoRedoButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.WaitCursorAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class RedoAction extends InternationalizedAbstractAction {

    private WaitCursorAssistant waitCursor = null;
    private RedoActuator actuator;
    private ViewDirector viewDirector;

    UndoRedoButton.RedoButton redoToolbarButton;

    public RedoAction(WaitCursorAssistant waitCursor,
                      ActuatorsDirector actuatorsDirector,
                      ViewDirector viewDirector,
                      LanguageInfo languageInfo) {
        super(languageInfo, "redo", "redo.gif", "redo-mnemonic", "redo-tooltip", "redo-accelerator");
        // This replaces any accelerator from the resource key with Ctrl+Y, whatever the language.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));
        this.waitCursor = waitCursor;
        this.viewDirector = viewDirector;
        this.actuator = (RedoActuator)actuatorsDirector.getActuator(RedoActuator.class);
    }

    public void actionPerformed(ActionEvent e) {
        // The assistant may be null, as the field default allows, so each begin and end is
        // guarded.
        if(waitCursor != null){
            waitCursor.beginWaitCursor();
        }
        actuator.actuate(viewDirector.getActiveView());
        if(waitCursor != null){
            waitCursor.endWaitCursor();
        }
    }

    /**
     * tokenIndex is passed to the actuator unchecked; the actuator defines its valid range.
     */
    public void redoTo(int tokenIndex) {
        if(waitCursor != null){
            waitCursor.beginWaitCursor();
        }
        actuator.redoTo(viewDirector.getActiveView(), tokenIndex);
        if(waitCursor != null){
            waitCursor.endWaitCursor();
        }
    }

    /**
     * Keeps the menu action and the toolbar drop-down button in the same enabled state.
     */
    public void setEnabled(boolean newValue) {
        super.setEnabled(newValue);
        redoToolbarButton.setEnabled(newValue);
    }

    public void setToolbarButtonEnabler(UndoRedoButton.RedoButton redoDropDownButton) {
        redoToolbarButton = redoDropDownButton;
    }
}
