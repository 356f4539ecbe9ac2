/*
 * Turns the editor's magnetism option on or off on each invocation.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.MagnetismOption;

import java.awt.event.ActionEvent;

public class ToggleMagnetismAction extends InternationalizedAbstractSynchronizedAction implements EnableDisableLord.Enableable
{
  private MagnetismOption magnetismOption;

  public ToggleMagnetismAction(MagnetismOption magnetismOption, LanguageInfo languageInfo)
  {
    super(languageInfo, "menu-magnetism", "resources/toolbar/empty.gif", "magnetism-mnemonic", null, "toggle-magnetism-accelerator");
    this.magnetismOption = magnetismOption;
  }

  public Object getSelectionID()
  {
    // The selection ID is always Boolean.TRUE, whatever the current magnetism state is.
    return Boolean.TRUE;
  }

  public void actionPerformed(ActionEvent e)
  {
    // The current setting is read and its negation is stored, so repeated calls alternate between
    // on and off.
    magnetismOption.setMagnetism(!magnetismOption.isMagnetism());
  }
}
