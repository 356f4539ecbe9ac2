/*
 * Asks the user, with an OK/Cancel dialog over the given frame, whether secure mode for
 * microblocks should be turned off, and reports the answer as a boolean.
 */
package com.callazo.logicbuilder.userinterface.graphical.interactions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.secure.SecureMicroblockMessenger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class TurnSecureOffInteraction implements SecureMicroblockMessenger
{
  private JFrame frame;
  private LanguageInfo languageInfo;

  public TurnSecureOffInteraction(JFrame frame, LanguageInfo languageInfo)
  {
    this.frame = frame;
    this.languageInfo = languageInfo;
  }

  public boolean turnSecurityOff()
  {
    // The message and the title both come from the language info, so they follow the current
    // language.
    int result = JOptionPane.showConfirmDialog(frame, languageInfo.getText("confirm-turn-secure-off"), languageInfo.getText("Warning"), JOptionPane.OK_CANCEL_OPTION);
    // Only OK gives true. Cancel, or closing the dialog, gives false.
    return result == JOptionPane.OK_OPTION;
  }

}
