/*
 * Applies the current system selection as the expression of the active view's focused control. The
 * actuator is looked up by the focused control's runtime class, so each control type uses its own
 * expression actuator. That actuator receives the selection, the control, this action and the
 * view. Afterwards the view is told that its focused entity changed.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.control.GqlExpressionActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

public class SetExpressionAction extends InternationalizedAbstractAction {

    private SystemSession systemSession;
    private ViewDirector viewDirector;
    private ActuatorsDirector actuatorsDirector;

    public SetExpressionAction(SystemSession systemSession,
                               ViewDirector viewDirector,
                               LanguageInfo languageInfo,
                               ActuatorsDirector actuatorsDirector) {
        super(languageInfo, "set-path-value", "resources/toolbar/empty.gif", "set-path-value-mnemonic", "set-path-value-tooltip", null);
        this.viewDirector = viewDirector;
        this.systemSession = systemSession;
        this.actuatorsDirector = actuatorsDirector;

    }

    public void actionPerformed(ActionEvent event) {
        View view = viewDirector.getActiveView();
        // An active view with a focused control is required; both are dereferenced without checks.
        Control focusedControl = view.getFocusedControl();
        SystemSelection systemSelection = systemSession.getSystemSelection();

		// The cast requires the actuator registered for the control's class to be a
		// GqlExpressionActuator.
		GqlExpressionActuator controlActuator = (GqlExpressionActuator)actuatorsDirector.getActuator(focusedControl.getClass());
        // This action itself is passed to the actuator along with the selection, control and view.
        controlActuator.setExpression(systemSelection, focusedControl, this, view);

        // Tell the view its focused entity has changed.
        view.focusedEntityChanged();
    }

}
