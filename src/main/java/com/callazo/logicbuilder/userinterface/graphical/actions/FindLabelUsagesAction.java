/*
 * Finds where the label focused in the current logic block is used and lists the hits in a results
 * dialog. actionPerformed needs a current control program, logic block and focused object, and
 * searches only when the focused object is a Label. An empty result gives a plain message instead
 * of the dialog. getFocusedObject and getSelectionHighlighter are protected so a subclass can
 * change where the focus comes from and how results are highlighted.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Label;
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

public class FindLabelUsagesAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
	private LinkService linkService;
	private JFrame parent;
  private ControlProgramViewInfoLord controlProgramViewInfoLord;
  private ControlProgramUI controlProgramUI;
    private InternationalizationLord internationalizationLord;
    protected SelectionService selectionService;

	public FindLabelUsagesAction(JFrame parent, ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramUI controlProgramUI, InternationalizationLord internationalizationLord) {
		super(internationalizationLord.getCurrentApplicationLanguageInfo(), "find-usages", "resources/toolbar/empty.gif", null, null, null);
		this.parent = parent;
    this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    this.controlProgramUI = controlProgramUI;
    this.internationalizationLord = internationalizationLord;

		// Both services are resolved once here and reused on each invocation.
		linkService = serviceDirector.getService(LinkService.class);
        selectionService = serviceDirector.getService(SelectionService.class);
	}

	public void actionPerformed(ActionEvent e) {
		ControlProgram controlProgram =  controlProgramViewInfoLord.getCurrentControlProgram();
		LogicBlock logicBlock =  controlProgramViewInfoLord.getCurrentLogicBlock();
		if (controlProgram == null || logicBlock == null)
			return;

      // Assigned only in the Label branch below; other focused types end the action without using
      // it.
      List results = null;

      // Returns silently when nothing is focused.
      Object typedObject = getFocusedObject(logicBlock);
      if (typedObject == null)
          return;

      // The view's value set and language go to the dialog for showing results, while the
      // application language is used for the dialog's own texts.
      ValueSetIdentifier valueSetIdentifier =  controlProgramViewInfoLord.getCurrentValueSetIdentifier();
      LanguageInfo languageInfo =  controlProgramViewInfoLord.getCurrentLanguageInfo();

      // Any focused object other than a Label falls through and does nothing.
      if (typedObject instanceof Label) {
        results = linkService.findLabelUsages((Label) typedObject);

          // With zero usages a message is shown and no results dialog is opened.
          if(results.size() == 0) {
            GenericMessageDialog.displayMessage(parent, internationalizationLord.getCurrentApplicationLanguageInfo(), internationalizationLord.getCurrentApplicationLanguageInfo().getText("no-usages-found" ));
            return;
          }
        // A new dialog is built on each invocation, using the highlighter from the overridable
        // hook.
        LinkResultsDialog foundObjectsDialog = new LinkResultsDialog(parent, controlProgramViewInfoLord, controlProgramUI, getSelectionHighlighter(), internationalizationLord.getCurrentApplicationLanguageInfo());

        foundObjectsDialog.show(controlProgram, logicBlock, (Label) typedObject, results, "search-results-title", valueSetIdentifier, languageInfo, false);

      }
  }

    /**
     * By default the focus comes from the logic block's selection.
     */
    protected Object getFocusedObject(LogicBlock logicBlock) {
      return logicBlock.getSelectionLord().getFocusedObject();
    }

    protected LinkResultsDialog.SelectionHighlighter getSelectionHighlighter() {
        // A new highlighter is made on each call, wrapping the SelectionService looked up in the
        // constructor.
        return new LinkResultsDialog.SelectionServiceHighlighter(selectionService);
    }
}
