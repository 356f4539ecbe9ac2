/*
 * Enters the multiblock that has focus in the current logic block. A secure multiblock is entered
 * only if Manager.isOwner accepts the current program's marker. A restricted one is entered only
 * when CJProduct reports an internal application engineer. If either check fails, the action
 * disables itself and does not step in.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

public class StepInsideMultiblockAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable
{
  private ControlProgramViewInfoLord controlProgramViewInfoLord;

  public StepInsideMultiblockAction(ControlProgramViewInfoLord controlProgramViewInfoLord, LanguageInfo languageInfo)
  {
    // Only a label key and an icon are given; the remaining three text keys are null.
    super(languageInfo, "step-inside-multiblock", "step-inside-multiblock.png", null, null, null);
    this.controlProgramViewInfoLord = controlProgramViewInfoLord;
  }

  public void actionPerformed(ActionEvent e)
  {
    LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
    if (logicBlock == null)
      return;

    SelectionLord selectionLord = logicBlock.getSelectionLord();
    Selectable selectable = selectionLord.getFocusedObject();
    if (selectable == null)
      return;

    // Focus on anything other than a Multiblock is ignored without any change.
    if (selectable instanceof Multiblock)
    {
      Multiblock multiblock = (Multiblock) selectable;

      if (multiblock.isSecure())
      {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        Marker marker = controlProgram.getMarker();
        if (!Manager.isOwner(marker))
        {
          // The action disables itself as well as skipping the step. Its menu and toolbar entries
          // stay disabled until something calls setEnabled(true) again.
          setEnabled(false);
          return;
        }
      }
      // The restricted check is separate from the secure check, so a multiblock that is both must
      // pass both checks before step-in.
      if (multiblock.isRestricted() && !CJProduct.isInternalApplicationEngineer())
      {
        setEnabled(false);
        return;
      }
      // This is reached only when the focus is a Multiblock and every permission check has passed.
      controlProgramViewInfoLord.stepIntoMultiblock(multiblock);
    }
  }
}
