/*
 * Opens the find/replace dialog for the views. The dialog is created on first use, registered once
 * as a view observer so it can track view changes, and then reused on every later invocation. The
 * title resource key and the icon come from the find/replace actuator, not from the fixed keys
 * passed to the superclass.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.FindReplaceActuator;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.userinterface.graphical.FindReplaceDialog;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class FindReplaceAction extends InternationalizedAbstractAction
{
    private LanguageInfo lookup;
    private JFrame parent;

    private ViewDirector viewDirector;
    private FindReplaceDialog findReplaceDialog;
    private SelectActuator selectionActuator;
    private FindReplaceActuator actuator;

    public FindReplaceAction(JFrame parent, ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo lookup)
    {
        super(lookup, "find-replace", "resources/toolbar/empty.gif", "find-replace-mnemonic", "find-replace-tooltip", "find-replace-accelerator");

        this.parent = parent;
        this.lookup = lookup;
        this.viewDirector = viewDirector;

        selectionActuator = (SelectActuator) actuatorsDirector.getActuator(SelectActuator.class);
        actuator = (FindReplaceActuator) actuatorsDirector.getActuator(FindReplaceActuator.class);
    }

    /**
     * This overrides the "find-replace" key given to super with whatever key the actuator reports.
     */
    public String getResourceKey()
    {
        return actuator.getTitleResourceKey();
    }

    public ImageIcon getIcon()
    {
        return actuator.getIcon();
    }

    public void actionPerformed(ActionEvent e)
    {
        // Creating and registering the dialog only when the field is null keeps repeated
        // invocations from adding the same observer twice.
        if ( findReplaceDialog == null) {
            findReplaceDialog = new FindReplaceDialog(parent, lookup, viewDirector, actuator, selectionActuator);
            viewDirector.addViewObserver(findReplaceDialog);
        }
        // doIt runs on every invocation, whether the dialog was just built or reused.
        findReplaceDialog.doIt();
    }
}
