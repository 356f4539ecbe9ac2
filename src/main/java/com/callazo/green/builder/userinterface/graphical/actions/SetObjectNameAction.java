/*
 * Sets the focused control's expression from the current system selection, under object-name
 * resource keys. It follows the same steps as the expression action. It looks up the actuator by
 * the focused control's class and calls setExpression with the selection, control, this action and
 * view. Then it tells the view that its focused entity changed.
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

public class SetObjectNameAction extends InternationalizedAbstractAction {

    private SystemSession systemSession;
    private ViewDirector viewDirector;
    private ActuatorsDirector actuatorsDirector;

    public SetObjectNameAction(SystemSession systemSession,
                               ViewDirector viewDirector,
                               LanguageInfo languageInfo,
                               ActuatorsDirector actuatorsDirector) {
        // No mnemonic or accelerator resource key is given for this action.
        super(languageInfo, "set-object-name", "resources/toolbar/empty.gif", null, "set-object-name-tooltip", null);
        this.viewDirector = viewDirector;
        this.systemSession = systemSession;
        this.actuatorsDirector = actuatorsDirector;
    }

    public void actionPerformed(ActionEvent event) {

        // The selection is read before the view here; neither read depends on the other.
        SystemSelection systemSelection = systemSession.getSystemSelection();
        View view = viewDirector.getActiveView();
        // An active view with a focused control is required; neither is checked for null.
        Control focusedControl = view.getFocusedControl();
		// The actuator found for the control's runtime class must be a GqlExpressionActuator for
		// this cast to succeed.
		GqlExpressionActuator controlActuator = (GqlExpressionActuator)actuatorsDirector.getActuator(focusedControl.getClass());
        controlActuator.setExpression(systemSelection, focusedControl, this, view);

        // Tell the view its focused entity has changed.
        view.focusedEntityChanged();
    }

}
