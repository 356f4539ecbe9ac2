/*
 * Shows the error dialog for the control program. A single ErrorDialog is built in the constructor
 * from all the passed-in collaborators and is reused on every trigger. Both the menu action and
 * the public showDialog reach the same show call, so code that does not go through the menu can
 * open the dialog directly.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.ErrorDialog;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderBackgroundValidationEditor;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Displays errors for a ControlProgram.
 */
@SuppressWarnings({"ClassWithoutConstructor"})
public class DisplayErrorsAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {

    // Created once in the constructor and never replaced, so every trigger shows the same dialog.
    private ErrorDialog errorDialog;

    public DisplayErrorsAction(JFrame parent, Foundation foundation, LogicBlockCanvas controlProgramCanvas, ControlProgramViewInfoLord controlProgramViewInfoLord, LanguageInfo languageInfo, InternationalizationLord internationalizationLord, LogicBuilderBackgroundValidationEditor editor, FrameParentHTMLViewer viewer) {
        super(languageInfo, "menu-errors", "error-larger.png", "errors-mnemonic", "errors-tooltip", "errors-accelerator");
        // Building the dialog here means all its collaborators must be ready when the action is
        // constructed.
        errorDialog = new ErrorDialog(parent, foundation, controlProgramCanvas, controlProgramViewInfoLord, languageInfo, internationalizationLord, editor, viewer);
    }

    public void actionPerformed(ActionEvent e) {
        // The event is not used; the menu path and direct calls behave the same.
        showDialog();

    }

    /**
     * Shows the error dialog.
     */
    public void showDialog() {
        errorDialog.show();
    }
}
