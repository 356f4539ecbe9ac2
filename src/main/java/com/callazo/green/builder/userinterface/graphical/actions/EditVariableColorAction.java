/*
 * Opens the variable-color editing window over the application window. Unlike the link and style
 * actions, it builds its window in the constructor, so the directors are handed straight to the
 * window and not kept here.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.userinterface.graphical.EditVariableColorWindow;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class EditVariableColorAction extends InternationalizedAbstractAction {
    private Component applicationWindow;
    private EditVariableColorWindow editVariableColorWindow = null;

    public EditVariableColorAction(Component applicationWindow, ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo) {
        super(languageInfo, "edit-variable-color-conditional", "variablecoloricon.png", "edit-variable-color-conditional-mnemonic", "edit-variable-color-conditional-tooltip", null);

        this.applicationWindow = applicationWindow;
        // Created eagerly, so the window exists as soon as the action is built, even if the action
        // never fires.
        editVariableColorWindow = new EditVariableColorWindow(viewDirector, actuatorsDirector, languageInfo);
    }

    /**
     * Each call refreshes the single window before showing it, so it reflects state changed since
     * it was last open.
     */
    public void actionPerformed(ActionEvent event) {
        editVariableColorWindow.refresh();
        editVariableColorWindow.show(applicationWindow);
    }
}
