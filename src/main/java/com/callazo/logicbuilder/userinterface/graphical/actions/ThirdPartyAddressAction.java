/*
 * Shows the dialog for setting third-party BACnet addresses. The dialog is built on the first
 * invocation and then reused. At creation it is registered as a compile-type observer through the
 * service director, so that registration happens only once per action instance.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.setaddress.SetAddressDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

public class ThirdPartyAddressAction extends InternationalizedAbstractAction
{
  private SetAddressDialog dialog;
  private Window parent;
  private Foundation foundation;
  private ControlProgramViewInfoLord controlProgramViewInfoLord;
  private EditorInteraction editorInteraction;
  private LanguageInfo applicationLanguageInfo;

  public ThirdPartyAddressAction(Window parent, Foundation foundation, ControlProgramViewInfoLord controlProgramViewInfoLord, EditorInteraction editorInteraction, LanguageInfo applicationLanguageInfo)
  {
    // Only a label key and an empty toolbar image are given; no mnemonic, tooltip or accelerator
    // keys are set.
    super(applicationLanguageInfo, "Third_Party_BACnet_Addresses", "resources/toolbar/empty.gif", null, null, null);
    this.parent = parent;
    this.foundation = foundation;
    this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    this.editorInteraction = editorInteraction;
    this.applicationLanguageInfo = applicationLanguageInfo;
  }

  public void actionPerformed(ActionEvent e)
  {
    // The dialog is created only once, so later invocations show the same instance with whatever
    // state it kept.
    if (dialog == null)
    {
      // Right after it is built, the new dialog is added as an observer of the CompileTypeService.
      dialog = new SetAddressDialog(parent, foundation, controlProgramViewInfoLord, editorInteraction, applicationLanguageInfo);
      //noinspection ConstantConditions
      foundation.getServiceDirector().getService(CompileTypeService.class).addCompileTypeObserver(dialog, true);
    }
    // show is called on every invocation, both the first, which creates the dialog, and every
    // later one.
    dialog.show();
  }
}
