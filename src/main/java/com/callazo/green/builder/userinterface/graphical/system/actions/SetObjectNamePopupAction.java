/*
 * Keeps itself enabled while the system selection has a value and, when run, copies a Bacview tree
 * selection into the popup's invoker.
 */
package com.callazo.green.builder.userinterface.graphical.system.actions;

import com.callazo.green.builder.foundation.system.BacviewTreeSystemSelection;
import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

// Summary: Puts the name of the object selected in the system tree into the text
// component that invoked the popup.
@SuppressWarnings("serial")
public class SetObjectNamePopupAction extends InternationalizedAbstractAction implements SystemSelection.ChangeObserver {
  private SystemSession systemSession;
  private JPopupMenu popup;

  public SetObjectNamePopupAction(SystemSession systemSession, JPopupMenu popup, LanguageInfo languageInfo) {
    super(languageInfo, "set-object-name");
    this.systemSession = systemSession;
    systemSession.addSystemSelectionChangeObserver(this);
    this.popup = popup;
  }

  /**
   * Other selection types do nothing, and so does an invoker that is not a text component; the
   * name replaces the component's whole text.
   */
  public void actionPerformed(ActionEvent e) {
		if (systemSession.getSystemSelection() instanceof BacviewTreeSystemSelection) {
      BacviewTreeSystemSelection bSystemSelection = (BacviewTreeSystemSelection) systemSession.getSystemSelection();
      String objectName = bSystemSelection.getSelection();
      Component invoker = popup.getInvoker();
      if (invoker instanceof JTextComponent)
        ((JTextComponent) invoker).setText(objectName);
    }
  }

  /**
   * Enabled exactly when the selection value is not null, whatever its type.
   */
  public void systemSelectionChange(SystemSelection systemSelection) {
    setEnabled(systemSelection.getSelection() != null);
  }

  public JPopupMenu getPopupMenu() {
    return popup;
  }
}
