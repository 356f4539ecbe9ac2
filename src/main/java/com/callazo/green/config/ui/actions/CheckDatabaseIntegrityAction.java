/*
 * Opens an integrity scan dialog over the given parent window whenever the action fires.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.ui.IntegrityScanDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CheckDatabaseIntegrityAction extends AbstractAction implements AbstractEnableDisableLord.Enableable {

    private Window parent;

    public CheckDatabaseIntegrityAction(Window parent) {
        super("Check Database Integrity");
        this.parent = parent;
    }

    public void actionPerformed(ActionEvent e) {
        // A new dialog instance is created for each invocation rather than reused.
        IntegrityScanDialog dialog = new IntegrityScanDialog(parent);
        dialog.showDialog();
    }

}
