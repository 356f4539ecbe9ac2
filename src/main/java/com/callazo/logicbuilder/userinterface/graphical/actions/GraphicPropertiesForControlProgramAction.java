/*
 * Lets the user edit the graphic properties of the control program currently in view. Each time
 * the action runs, it gets a new editor for that program from the graphic property service. It
 * then shows a dialog that is built once on first use and reused after that. The dialog is also
 * told whether the program is locked from the user. If no control program is current, nothing
 * happens.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.GraphicPropertiesForControlProgramEditor;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.GraphicPropertyDialogForControlProgram;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * This action presents a dialog for someone to change
 * the graphic properties of the current control program.
 */
public class GraphicPropertiesForControlProgramAction extends InternationalizedAbstractAction 
  implements EnableDisableLord.Enableable
{
  private JFrame parent;
  private ControlProgramViewInfoLord controlProgramViewInfoLord;
  private ControlProgramUI controlProgramUI;
  private ServiceDirector serviceDirector;
  private InternationalizationLord internationalizationLord;
  private FrameParentHTMLViewer mainFrameParentHTMLViewer;
  /**
   * Null until the first time the action runs, and then reused for every later program, so it must
   * accept a new editor on each show.
   */
  private GraphicPropertyDialogForControlProgram dialog;

  /**
   * Only stores its arguments, because services are looked up when the action runs.
   */
  public GraphicPropertiesForControlProgramAction(JFrame parent, ControlProgramViewInfoLord controlProgramViewInfoLord,
                                                  ControlProgramUI controlProgramUI, ServiceDirector serviceDirector,
                                                  InternationalizationLord internationalizationLord,
                                                  FrameParentHTMLViewer mainFrameParentHTMLViewer)
  {
    super(internationalizationLord.getCurrentApplicationLanguageInfo(), "display-properties-for-graphics", 
      "resources/toolbar/empty.gif", "graphic-properties-mnemonic", null, null);
    this.parent = parent;
    this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    this.controlProgramUI = controlProgramUI;
    this.serviceDirector = serviceDirector;
    this.internationalizationLord = internationalizationLord;
    this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;
  }

  public void actionPerformed(ActionEvent actionEvent)
  {
    // Initialize material needed
    ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
    // Without a current program there is nothing to edit, so the action ends before touching any
    // service or dialog.
    if (controlProgram == null)
    {
      return;
    }
    // The service is fetched on each run rather than kept in a field.
    GraphicPropertyService graphicPropertyService = serviceDirector.getService(GraphicPropertyService.class);
    
    // A fresh editor each time ties the reused dialog to whichever program is current now, not the
    // one shown before.
    GraphicPropertiesForControlProgramEditor graphicPropertyEditor = graphicPropertyService.createGraphicPropertyEditorForControlProgram
      (controlProgram, internationalizationLord.getCurrentApplicationLanguageInfo());

    // Show the dialog
    if (dialog == null)
    {
      dialog = new GraphicPropertyDialogForControlProgram(parent, 
        internationalizationLord.getCurrentApplicationLanguageInfo(), controlProgramUI, controlProgramViewInfoLord,
        serviceDirector, mainFrameParentHTMLViewer);
    }
    // The locked flag is read again on every show, so a change in lock state since the last time
    // is passed along.
    dialog.show(controlProgram.isLockedFromUser(), graphicPropertyEditor);
  }

}
