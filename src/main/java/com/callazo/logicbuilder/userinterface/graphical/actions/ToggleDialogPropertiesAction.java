/*
 * Switches property editing between dialog mode and the other mode on each invocation, through
 * PropertyEditorLord.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.logicbuilder.userinterface.graphical.PropertyEditorLord;

import java.awt.event.ActionEvent;

public class ToggleDialogPropertiesAction extends InternationalizedAbstractSynchronizedAction
{
  private PropertyEditorLord propertiesEditorLord;

  public ToggleDialogPropertiesAction(LanguageInfo languageInfo, PropertyEditorLord propertiesEditorLord)
  {
    super(languageInfo, "dialog-property-editing", null, "dock-mnemonic", null, "dock-properties-accelerator");
    this.propertiesEditorLord = propertiesEditorLord;
  }

  /**
   * The selection ID is the constant string "use-dialog", whatever the current editing mode is.
   */
  public Object getSelectionID() {return "use-dialog";}

  public void actionPerformed(ActionEvent e)
  {
    // The current mode is read and its negation is set, so two calls return to the starting mode.
    propertiesEditorLord.useDialogEditing(! propertiesEditorLord.isUsingDialogEditing());
  }
}
