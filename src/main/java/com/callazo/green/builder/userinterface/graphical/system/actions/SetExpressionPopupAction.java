/*
 * Applies the current system selection as an expression on the focused control of the active view,
 * through the actuator registered for that control. It then writes the selection's path into the
 * text field that opened the popup, and it is enabled only while the session has a selection.
 */
package com.callazo.green.builder.userinterface.graphical.system.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.control.ExtensionProvidedControlActuator;
import com.callazo.green.builder.foundation.actuators.control.GqlExpressionActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;

// Summary: Launches an extension specific expression dialog. The invoker of the popup operation
// is where the resulting expression of this operation will be inserted.
@SuppressWarnings("serial")
public class SetExpressionPopupAction extends InternationalizedAbstractAction implements SystemSelection.ChangeObserver {
  private SystemSession systemSession;
  private ActuatorsDirector actuatorsDirector;
  private ViewDirector viewDirector;
  private JPopupMenu popup;

  public SetExpressionPopupAction(SystemSession systemSession, JPopupMenu popup, ViewDirector viewDirector, ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo) {
    // Passes the set-path-value key with the language info to the base class, which supplies the
    // action's localized text.
    super(languageInfo, "set-path-value");
    this.systemSession = systemSession;
    systemSession.addSystemSelectionChangeObserver(this);
    this.popup = popup;
    this.viewDirector = viewDirector;
    this.actuatorsDirector = actuatorsDirector;
  }

  /**
   * Needs an active view with a focused control. Extension-provided controls share the actuator
   * registered under ExtensionProvidedControlActuator, while any other control uses the one
   * registered for its own class; either must be a GqlExpressionActuator.
   */
  public void actionPerformed(ActionEvent event) {
    View view = viewDirector.getActiveView();
    Control focusedControl = view.getFocusedControl();
    SystemSelection systemSelection = systemSession.getSystemSelection();
    GqlExpressionActuator controlActuator;

    if (focusedControl instanceof ExtensionProvidedControlAdapter) {
      controlActuator = (GqlExpressionActuator) actuatorsDirector.getActuator(ExtensionProvidedControlActuator.class);
    } else {
      controlActuator = (GqlExpressionActuator) actuatorsDirector.getActuator(focusedControl.getClass());
    }

    controlActuator.setExpression(systemSelection, focusedControl, this, view);

    // Show the new expression in the text field that invoked the popup
    updateTextFieldWithNewExpression(systemSelection);
  }

  /**
   * Invokers other than a JTextField are left untouched; the text is the selection's path from
   * createPath and replaces what the field held.
   */
  private void updateTextFieldWithNewExpression(SystemSelection systemSelection) {
    Component invoker = popup.getInvoker();
    if (invoker instanceof JTextField)
      ((JTextField) invoker).setText(systemSelection.createPath());
  }

  /**
   * Disabled whenever the selection value is null.
   */
  public void systemSelectionChange(SystemSelection systemSelection) {
    setEnabled(systemSelection.getSelection() != null);
  }

  /**
   * Exposes the popup whose invoker receives the expression.
   */
  public JPopupMenu getPopupMenu() {
    return popup;
  }
}
