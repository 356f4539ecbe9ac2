/*
 * Highlights the connections of the focused wire or label in the current logic block. It reads the
 * current program and block and gets the focused object through the overridable getFocusedObject.
 * For a Wire or Label, it asks the LinkService, looked up once at construction, for connections,
 * treating the object as a JunctionContainer. An empty result shows the localized
 * "no-usages-found" message. Otherwise a new LinkResultsHighlighter, built from the frame, view
 * info, program UI and internationalization lord, highlights the results within that program and
 * block.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.services.LinkService;
import com.callazo.logicbuilder.userinterface.common.swing.LinkResultsHighlighter;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;

/**
 * An Action for highlighting connections for the currently selected items on the graphic.
 * @see LinkService
 */

public class HighlightConnectionAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable
{
   private JFrame parent;
   private ControlProgramViewInfoLord controlProgramViewInfoLord;

   private ControlProgramUI controlProgramUI;
   private InternationalizationLord internationalizationLord;

   private LinkService linkService;

   public HighlightConnectionAction(JFrame parent, ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord,
         ControlProgramUI controlProgramUI, InternationalizationLord internationalizationLord)
   {
      super(internationalizationLord.getCurrentApplicationLanguageInfo(), "highlight-connection", "resources/toolbar/empty.gif", null, null, null);

      this.parent = parent;
      this.controlProgramViewInfoLord = controlProgramViewInfoLord;
      this.controlProgramUI = controlProgramUI;
      this.internationalizationLord = internationalizationLord;

      linkService = serviceDirector.getService(LinkService.class);
   }

   /**
    * Invoked when an action occurs.
    * @param e the event
    */
   public void actionPerformed(ActionEvent e)
   {
      ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
      LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
      // Both must be present; either missing ends the action with no message.
      if (controlProgram == null || logicBlock == null)
         return;

      List<LinkService.Result> sources = null;
      final Object typedObject = getFocusedObject(logicBlock);
      if (typedObject == null) return;

      // Any other focused type, such as a microblock, returns silently at the else branch without
      // a message.
      if (        typedObject instanceof Wire ||
            typedObject instanceof Label) {
         // The cast relies on both Wire and Label being JunctionContainers.
         sources = linkService.findConnections((JunctionContainer) typedObject);
         // The list is assumed non-null; only the empty case is reported to the user, in the
         // current application language.
         if (sources.size() == 0)
         {
            GenericMessageDialog.displayMessage(parent, internationalizationLord.getCurrentApplicationLanguageInfo(), internationalizationLord.getCurrentApplicationLanguageInfo().getText("no-usages-found"));
            return;
         }
      } else {
         return;
      }

      // A new highlighter is built per invocation, so no highlight state is carried in the action
      // between uses.
      LinkResultsHighlighter linkResultsHighlighter = new LinkResultsHighlighter(parent, controlProgramViewInfoLord, controlProgramUI, internationalizationLord);
      linkResultsHighlighter.highlight(sources, controlProgram, logicBlock);

   }

   /**
    * Protected hook that subclasses can override to supply a different target; by default it
    * returns the selection lord's focused object, which may be null.
    */
   protected Object getFocusedObject(LogicBlock logicBlock) {
      return (Object)logicBlock.getSelectionLord().getFocusedObject();
   }
}
