/*
 * Toggles the selected equipment or area node of the system tree between being the base node of
 * the active view and not. It listens to selection changes from the session and to view events
 * from the view director, and uses both to keep its enabled state and its label current. When run,
 * it marks or clears the base on the tree and sends the matching base info, or null, to the
 * set-base actuator for the active view. It then relabels itself and tells the director that the
 * view changed.
 */
package com.callazo.green.builder.userinterface.graphical.system.actions;

import com.callazo.green.builder.foundation.SystemBaseInfo;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.actuators.SetSystemBaseActuator;
import com.callazo.green.builder.foundation.system.BaseNodeSystemSelection;
import com.callazo.green.builder.foundation.system.GraphicTreeSystemSelection;
import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.tree.BaseNodeSystemTree;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
public class BaseNodeAction extends AbstractAction implements SystemSelection.ChangeObserver, ViewObserver {
  private SystemSession systemSession;
  private ViewDirector viewDirector;
  private SetSystemBaseActuator setSystemBaseActuator;
  private String setBasePathLabel;
  private String clearBasePathLabel;

  /**
   * Registers with the session and the view director so selection and view events reach this
   * action; it starts disabled until one of those events enables it.
   */
  public BaseNodeAction(SystemSession systemSession, ViewDirector viewDirector, SetSystemBaseActuator setSystemBaseActuator, LanguageInfo languageInfo) {
    this.systemSession = systemSession;
    this.systemSession.addSystemSelectionChangeObserver(this);
    this.viewDirector = viewDirector;
    this.setSystemBaseActuator = setSystemBaseActuator;
    viewDirector.addViewObserver(this);
    this.systemSession = systemSession;

    putValue(NAME, languageInfo.getText("system.tree.action.base-node"));
    setBasePathLabel = languageInfo.getText("system.tree.action.set-base-path");
    clearBasePathLabel = languageInfo.getText("system.tree.action.clear-base-path");

    setEnabled(false);
  }

  /**
   * Only equipment or area selections act. A selection that is not yet the base becomes it, and
   * the actuator gets a SystemBaseInfo built from the system name and the selection. A selection
   * that is already the base has its path cleared, and the actuator gets null. With no active view
   * the actuator is skipped, but the tree still changes.
   */
  public void actionPerformed(ActionEvent event) {
    SystemSelection systemSelection = systemSession.getSystemSelection();
    if (isValidType(systemSelection)) {
      BaseNodeSystemSelection baseNodeSystemSelection = (BaseNodeSystemSelection) systemSelection;
      View view = viewDirector.getActiveView();
      BaseNodeSystemTree systemTree = baseNodeSystemSelection.getTree();
      if (!baseNodeSystemSelection.isTheBase()) {
         systemTree.setBaseNode();
        if (view != null) {
          SystemBaseInfo systemBaseInfo = new SystemBaseInfo(systemSession.getSystemName(), systemSelection.getSelection());
          setSystemBaseActuator.actuate(view, systemBaseInfo);
        }
      } else {
        systemTree.clearBasePath();
        if (view != null)
          setSystemBaseActuator.actuate(view, null);
      }
      resetActionName();
      viewDirector.notifyViewModified(view);
    }
  }

  /**
   * The label is refreshed first. The enabled state changes only when there is an active view, and
   * then it ends true just for equipment or area selections.
   */
  public void systemSelectionChange(SystemSelection systemSelection) {
    resetActionName();
    if (viewEnabled()) {
      if (isValidType(systemSelection)) {
        setEnabled(true);
      } else {
        setEnabled(false);
      }
    }
  }

  private boolean isValidType(SystemSelection systemSelection) {
    if (systemSelection instanceof GraphicTreeSystemSelection) {
      GraphicTreeSystemSelection gSystemSelection = (GraphicTreeSystemSelection) systemSelection;
    return gSystemSelection.getType() == GraphicTreeSystemSelection.TYPE.equipment ||
            gSystemSelection.getType() == GraphicTreeSystemSelection.TYPE.area;
    }
    return false;
  }

  /**
   * Sets enabled to whether an active view exists and returns that, so callers can go on to narrow
   * it.
   */
  private boolean viewEnabled() {
    View view = viewDirector.getActiveView();
    if (view != null)
      setEnabled(true);
    else
      setEnabled(false);
    return isEnabled();
  }

  /**
   * Selections that are not base-node selections leave the label as it is, which at first is the
   * base-node text set in the constructor.
   */
  public void resetActionName() {
    SystemSelection systemSelection = systemSession.getSystemSelection();
		if (systemSelection instanceof BaseNodeSystemSelection) {
      if (!((BaseNodeSystemSelection) systemSelection).isTheBase()) {
        putValue(NAME, setBasePathLabel);
      }
      else
        putValue(NAME, clearBasePathLabel);
    }
  }

  public void activeViewChanged(View view) {
    viewEnabled();
    resetActionName();
  }

  public void viewOpened(View view) {
    viewEnabled();
  }

  public void viewClosed(View view) {
    viewEnabled();
    resetActionName();
  }

  public void viewSaved(View view) {

  }
}
