/*
 * Leaves the multiblock currently being viewed and returns to the enclosing level. It then asks
 * MultiblockShapeService to refresh that multiblock's receptacles against the logic list of the
 * level that is now current.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.services.MultiblockShapeService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

public class StepOutsideOfMultiblockAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable
{
  private ControlProgramViewInfoLord controlProgramViewInfoLord;
  /**
   * The shape service is looked up once, at construction, and reused for every step out.
   */
  private MultiblockShapeService multiblockService;

  public StepOutsideOfMultiblockAction(ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, LanguageInfo languageInfo)
  {
    super(languageInfo, "step-outside-of-multiblock", "step-out-of-multiblock.png", null, null, null);
    this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    this.multiblockService = serviceDirector.getService(MultiblockShapeService.class);
  }

  public void actionPerformed(ActionEvent e)
  {
    // The view info is taken before stepping out, and the same object is passed to
    // stepOutOfMultiblock and used for the refresh arguments.
    ControlProgramViewInfo viewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();
    Multiblock multiblock = controlProgramViewInfoLord.getCurrentMultiblock();
    if (multiblock == null)
      // illegal to click this toolbar button at our level
      return;

    // Stepping out must come first, so that getCurrentLogicBlock below returns the enclosing
    // level, not the multiblock that was just left.
    controlProgramViewInfoLord.stepOutOfMultiblock(viewInfo);
    LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
    // The multiblock captured before the step out is refreshed against the outer logic list, the
    // program and the value set identifier from the captured view info.
    multiblockService.refreshReceptacles(multiblock, logicBlock.getLogicList(), viewInfo.getControlProgram(), viewInfo.getValueSetIdentifier());
  }
}
