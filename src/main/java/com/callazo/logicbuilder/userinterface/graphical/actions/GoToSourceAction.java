/*
 * Opens a results dialog showing the link source of whatever is focused in the current logic
 * block. It reads the current control program and logic block from the view lord, then gets the
 * focused object through an overridable hook. Only a junction container gets a lookup through the
 * link service. An empty result shows a message, and otherwise the dialog opens with every source
 * found. The focus lookup and the highlighter given to the dialog are protected hooks, so a
 * subclass can change both without touching actionPerformed.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.services.LinkService;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.swing.LinkResultsDialog;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;

/**
 * Find the source of the focused link and show it in a results dialog.
 */
public class GoToSourceAction extends InternationalizedAbstractAction
  implements EnableDisableLord.Enableable
{
  private LinkService linkService;
  private JFrame parent;
  private ControlProgramViewInfoLord controlProgramViewInfoLord;
  private ControlProgramUI controlProgramUI;
  private InternationalizationLord internationalizationLord;
  /**
   * Protected because getSelectionHighlighter uses it and subclasses may too.
   */
  protected SelectionService selectionService;

  public GoToSourceAction(JFrame parent, ServiceDirector serviceDirector, 
                           ControlProgramViewInfoLord controlProgramViewInfoLord,
                           final ControlProgramUI controlProgramUI, InternationalizationLord internationalizationLord)
  {
    // The three trailing key arguments are null here, unlike the find action, which passes keys in
    // two of those positions.
    super(internationalizationLord.getCurrentApplicationLanguageInfo(), "go-to-source", 
      "resources/toolbar/empty.gif", null, null, null);
    this.parent = parent;
    this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    this.controlProgramUI = controlProgramUI;
    this.internationalizationLord = internationalizationLord;
    this.linkService = serviceDirector.getService(LinkService.class);
    this.selectionService = serviceDirector.getService(SelectionService.class);
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
    LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
    // Both a program and a logic block are needed, so the action does nothing silently while
    // either is absent.
    if (controlProgram == null || logicBlock == null)
    {
      return;
    }
    
    // Stays null unless the focused object turns out to be a junction container.
    List<LinkService.Result> sources = null;
  
    // Find the link container of the focused object
    Object typedObject = getFocusedObject(logicBlock);
    if (typedObject == null)
    {
      // Nothing is currently focused
      return;
    }

    ValueSetIdentifier currentValueSetIdentifier = controlProgramViewInfoLord.getCurrentValueSetIdentifier();
    LanguageInfo currentLanguageInfo = controlProgramViewInfoLord.getCurrentLanguageInfo();
    
    // Any other focused object type falls through, so no dialog and no message appear.
    if(typedObject instanceof JunctionContainer)
    {
      JunctionContainer junctionContainer = (JunctionContainer)typedObject;
      sources = linkService.findLinkSourceOfLink(junctionContainer);
      
      // An empty list shows a message in the application language and stops, so sources.get(0)
      // below is never reached with no results.
      if (sources.size() == 0)
      {
        GenericMessageDialog.displayMessage(parent, this.internationalizationLord.getCurrentApplicationLanguageInfo(),
            this.internationalizationLord.getCurrentApplicationLanguageInfo().getText("no-source-found"));
        return;
      }

      // The first result only supplies the highlightable to mark at first; the full list still
      // goes to the dialog.
      LinkService.Result result = sources.get(0);
      
      LinkResultsDialog linkResultsDialog = 
        new LinkResultsDialog(parent, this.controlProgramViewInfoLord, this.controlProgramUI, getSelectionHighlighter(),
                              internationalizationLord.getCurrentApplicationLanguageInfo());
      // Item text uses the view's value set and language, while the dialog itself is built with
      // the application language.
      linkResultsDialog.show(controlProgram, logicBlock, result.getHighlightable(), sources, "search-results-title", 
                             currentValueSetIdentifier, currentLanguageInfo, true);
    }
   }

  /**
   * Default hook returns the block's focused object, which may be null when nothing is focused.
   */
  protected Object getFocusedObject(LogicBlock logicBlock)
  {
    return logicBlock.getSelectionLord().getFocusedObject();
  }

  /**
   * Builds a new highlighter around selectionService on each call, so each dialog gets its own.
   */
  protected LinkResultsDialog.SelectionHighlighter getSelectionHighlighter()
  {
    return new LinkResultsDialog.SelectionServiceHighlighter(selectionService);
  }
}
