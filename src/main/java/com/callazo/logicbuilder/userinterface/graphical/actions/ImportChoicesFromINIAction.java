/*
 * Imports choices into the choice lord from a file named "ems.ini". importChoices creates a
 * ChoiceEditor for the choice lord and gives it a SwingImportInteraction. The editor drives the
 * interaction, which prompts for the file, collects error strings and records a cancel. Changes
 * are saved and written only when no errors were collected, and a summary dialog follows unless
 * the import was canceled.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.ChoiceEditor;
import com.callazo.logicbuilder.foundation.services.ChoiceService;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

/**
 * An {@link Action} for importing choices from an INI file.
 * @see com.callazo.logicbuilder.foundation.choice.Choice
 * @see Action
 */

public class ImportChoicesFromINIAction extends InternationalizedAbstractAction
      implements ImportChoicesInteraction
{
   private ChoiceService choiceService;
   private JFrame parent;
   private LanguageInfo languageInfo;
   private ChoiceLord choiceLord;

   public ImportChoicesFromINIAction(ServiceDirector serviceDirector, JFrame parent, LanguageInfo languageInfo, ChoiceLord choiceLord)
   {
      super(languageInfo, "import-from-ini");
      this.parent = parent;
      this.languageInfo = languageInfo;
      this.choiceLord = choiceLord;

      choiceService = serviceDirector.getService(ChoiceService.class);
   }

   public void actionPerformed(ActionEvent e)
   {
      importChoices();
   }


   /**
    * Returns false at once, with no save and no dialog, if importEMSIni returns false. Otherwise
    * the result is true only when no errors were collected. For example, if the editor reports two
    * errors, nothing is saved, a dialog lists both errors and the result is false.
    */
   public boolean importChoices()
   {
      ChoiceEditor editor = choiceService.createChoiceEditor(choiceLord);

      SwingImportInteraction iniInteraction = new SwingImportInteraction(parent, languageInfo);
      if (!editor.importEMSIni(iniInteraction))
         return false;

      // Any single error skips the save, so a partly successful import is never written to file.
      if (!iniInteraction.hasErrors())
         editor.saveAndWriteToFile();

      iniInteraction.reportResults();

      return !iniInteraction.hasErrors();
   }


   /**
    * Holds per-import state (errors and cancel flag), which is why importChoices makes a new one
    * for every run.
    */
   public static class SwingImportInteraction implements ChoiceService.ImportEMSIniFileInteraction
   {
      private Component parent;
      private LanguageInfo languageInfo;
      private List<String> errors = new ArrayList<String>();
      /**
       * Set only through importWasCanceled; it suppresses the final report dialog.
       */
      private boolean wasCanceled;

      public SwingImportInteraction(Component parent, LanguageInfo languageInfo)
      {
         this.parent = parent;
         this.languageInfo = languageInfo;
         wasCanceled = false;
      }

      public File promptForINIFile()
      {
         JFileChooser chooser = new JFileChooser();
         chooser.setFileFilter(new FileFilter()
         {
            String ems = "ems.ini";

            public boolean accept(File f)
            {
               // Directories are accepted so the user can navigate. The name match ignores case,
               // so "EMS.INI" is offered but "ems.ini.bak" is not.
               return f.isDirectory() || ems.equalsIgnoreCase(f.getName());
            }

            public String getDescription()
            {
               return ems;
            }
         });
         int returnVal = chooser.showOpenDialog(parent);
         // Any result other than approve, including cancel or a dialog error, yields null.
         if (returnVal == JFileChooser.APPROVE_OPTION)
            return chooser.getSelectedFile();
         else
            return null;
      }

      public void reportError(String error)
      {
         errors.add(error);
      }

      public void importWasCanceled()
      {
         wasCanceled = true;
      }

      public LanguageInfo getLanguageInfo()
      {
         return languageInfo;
      }

      public boolean hasErrors()
      {
         return !errors.isEmpty();
      }


      public void reportResults()
      {
         // A canceled import shows nothing, even if errors were reported before the cancel.
         if (wasCanceled)
            return;

         // Success and error texts are fixed English strings, not taken from languageInfo.
         if (errors.isEmpty())
            JOptionPane.showMessageDialog(parent, "Import Successful");
         else
            JOptionPane.showMessageDialog(parent, getErrorPanel(), "Errors Occured", JOptionPane.ERROR_MESSAGE);
      }

      private JComponent getErrorPanel()
      {
         JPanel panel = new JPanel(new BorderLayout());
         panel.add(new JLabel("The following errors occured"), BorderLayout.NORTH);
         panel.add(getErrorListPanel(), BorderLayout.CENTER);
         return panel;
      }

      private JComponent getErrorListPanel()
      {
         // Copies the error list into a Vector for the JList, so the list shows a snapshot of the
         // errors at report time.
         Vector data = new Vector<String>(errors);

         JList list = new JList(data);
         JScrollPane scroll = new JScrollPane(list);
         // A fixed 400 by 400 preferred size makes long error lists scroll instead of enlarging
         // the dialog.
         scroll.setPreferredSize(new Dimension(400, 400));
         return scroll;
      }
   }
}
