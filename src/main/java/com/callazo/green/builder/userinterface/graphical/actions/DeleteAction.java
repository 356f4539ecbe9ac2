/*
 * Deletes the active view's selected objects through the delete actuator that matches the view's
 * class; unlike copy and cut, it adds no keyboard binding of its own.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

public class DeleteAction extends InternationalizedAbstractAction {

    private ActuatorsDirector actuatorsDirector;
    private ViewDirector viewDirector;

    public DeleteAction(final ActuatorsDirector actuatorsDirector, final ViewDirector viewDirector, LanguageInfo languageInfo) {
        super(languageInfo, "delete", "delete.gif", "delete-mnemonic", "delete-tooltip", "delete-accelerator");
        this.actuatorsDirector = actuatorsDirector;
        this.viewDirector = viewDirector;
    }

    /**
     * The view is read on each call, so the delete always applies to whichever view is active
     * right now; the action itself and true are passed on unchanged.
     */
    public void actionPerformed(ActionEvent event) {
        final View view = viewDirector.getActiveView();
        actuatorsDirector.getDeleteActuator(view.getClass()).delete(view.getSelectedObjects(), view, this, true);
    }
}
