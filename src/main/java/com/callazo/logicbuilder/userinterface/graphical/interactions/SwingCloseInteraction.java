/*
 * Shows the modal save-changes prompt when a modified control program is closed.
 * promptToSaveControlProgram builds a new dialog on each call, makes that program's view current
 * and shows the dialog. Each button, Escape and the window close box call close with a code, which
 * the prompt returns once the modal dialog hides. The codes are yes 40, yes-to-all 50, no 60,
 * no-to-all 70, and cancel, Escape or window close 80. A static promptOverwrite flag is loaded
 * from user preferences when the class loads and written only by saveSettings; when it is false,
 * prompting is skipped entirely.
 */
package com.callazo.logicbuilder.userinterface.graphical.interactions;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Handles the interaction when closing a file that has unsaved changes
 */
public class SwingCloseInteraction implements CloseControlProgramService.CloseInteraction
{
   private Component parent;
   private ControlProgramViewInfoLord controlProgramViewInfoLord;
   private LanguageInfo languageInfo;
   private JDialog dialog;
   /**
    * Key under which promptOverwrite is stored in this package's user preferences node.
    */
   private static String PROMPT_OVERWRITE_PREFS_ID="promp-overwrite";
   /**
    * Shared by all instances and public, so other code can switch prompting off; changes persist
    * only when saveSettings is called.
    */
   public static boolean promptOverwrite=true;
   /**
    * Set by close before the dialog hides and read after the modal setVisible call returns.
    */
   private int result;
   private JLabel messageLabel;
   private JButton yesButton;
   private JButton yesToAllButton;
   private JButton noButton;
   private JButton noToAllButton;
   private JButton cancelButton;
   /**
    * Key passed to PreferencesAssistant.saveSettings each time the dialog closes.
    */
   private static final String PREF_ID="save-changes-dialog";
   private String lastEditedBy;

   //Load the preferences
   static
   {
      // Runs once when the class loads; if nothing is stored, the default true is kept.
      Preferences prefs=Preferences.userNodeForPackage(SwingCloseInteraction.class);
      promptOverwrite=prefs.getBoolean(PROMPT_OVERWRITE_PREFS_ID, promptOverwrite);
   }

   /**
    * The static block only reads the flag, so this must be called for a changed promptOverwrite to
    * survive a restart.
    */
   public static void saveSettings()
   {
      Preferences prefs=Preferences.userNodeForPackage(SwingCloseInteraction.class);
      prefs.putBoolean(PROMPT_OVERWRITE_PREFS_ID, promptOverwrite);
   }

   public SwingCloseInteraction(Component parent, String lastEditedBy,
                                ControlProgramViewInfoLord controlProgramViewInfoLord,
                                LanguageInfo languageInfo)
   {
      this.parent=parent;
      this.lastEditedBy=lastEditedBy;
      this.controlProgramViewInfoLord=controlProgramViewInfoLord;
      this.languageInfo=languageInfo;
   }

   public int promptToSaveControlProgram(ControlProgram controlProgram, boolean moreControlProgramsExistToClose)
   {
      // Same result as the "no" button
      if(!promptOverwrite) return 60;
      setupUI(moreControlProgramsExistToClose);
      // Switching to this program's view before the dialog opens shows the user which program the
      // question is about.
      ControlProgramViewInfo view=controlProgramViewInfoLord.getControlProgramViewInfo(controlProgram);
      controlProgramViewInfoLord.setCurrentControlProgramViewInfo(view);
      // The dialog is modal, so this blocks until close hides it, and result then holds the chosen
      // code.
      dialog.setVisible(true);
      return result;
   }

   public void notifyFileSaved(ControlProgram controlProgram, FileAndFormat fileAndFormat)
   {
      // Only the file part of fileAndFormat goes into the most-recently-used list.
      controlProgramViewInfoLord.addMostRecentlyUsedFile(fileAndFormat.file);
   }

   private void setupUI(boolean moreControlProgramsExistToClose)
   {
      // The cast requires parent to be a JFrame; any other Component throws ClassCastException.
      // The true argument makes the dialog modal.
      dialog=new JDialog((JFrame)parent, true);
      dialog.setTitle(languageInfo.getText("save-modified-file-title"));
      dialog.setSize(500, 150);
      dialog.setLocationRelativeTo(dialog.getParent());
      JPanel contentPanel=new JPanel(new BorderLayout());
      dialog.getContentPane().add(contentPanel);
      contentPanel.add(getPromptPanel(languageInfo), BorderLayout.CENTER);
      contentPanel.add(getButtonPanel(moreControlProgramsExistToClose, languageInfo), BorderLayout.SOUTH);
      contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      // Pressing Enter triggers Yes, returning 40.
      dialog.getRootPane().setDefaultButton(yesButton);
      // Escape (key 27, when in focused window) acts like the cancel button
      dialog.getRootPane().registerKeyboardAction(new ActionListener()
      {
         public void actionPerformed(ActionEvent actionEvent)
         {
            close(80);
         }
      }, KeyStroke.getKeyStroke(27, 0), 2);
      // Do nothing on close; the window listener handles it like cancel
      dialog.setDefaultCloseOperation(0);
      dialog.addWindowListener(new WindowAdapter()
      {
         @Override
         public void windowClosing(WindowEvent e)
         {
            close(80);
         }
      });
   }

   private Component getPromptPanel(LanguageInfo languageInfo)
   {
      JPanel promptPanel=new JPanel();
      promptPanel.setLayout(new BorderLayout());
      messageLabel=new MultilineLabel(languageInfo.getText("save-modified-file"));
      messageLabel.setFont(languageInfo.getFont());
      promptPanel.add(messageLabel, BorderLayout.NORTH);
      return promptPanel;
   }

   private Component getButtonPanel(boolean moreControlProgramsExistToClose, LanguageInfo languageInfo)
   {
      JPanel buttonPanel=new JPanel();
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
      yesButton=new JButton(new AbstractAction(languageInfo.getText("yes"))
      {
         public void actionPerformed(ActionEvent actionEvent)
         {
            close(40);
         }
      });
      noButton=new JButton(new AbstractAction(languageInfo.getText("no"))
      {
         public void actionPerformed(ActionEvent actionEvent)
         {
            close(60);
         }
      });
      cancelButton=new JButton(new AbstractAction(languageInfo.getText("cancelButtonText"))
      {
         public void actionPerformed(ActionEvent actionEvent)
         {
            close(80);
         }
      });
      yesToAllButton=new JButton(new AbstractAction(languageInfo.getText("yes-to-all"))
      {
         public void actionPerformed(ActionEvent actionEvent)
         {
            close(50);
         }
      });
      noToAllButton=new JButton(new AbstractAction(languageInfo.getText("no-to-all"))
      {
         public void actionPerformed(ActionEvent actionEvent)
         {
            close(70);
         }
      });
      yesButton.setFont(languageInfo.getFont());
      noButton.setFont(languageInfo.getFont());
      cancelButton.setFont(languageInfo.getFont());
      yesToAllButton.setFont(languageInfo.getFont());
      noToAllButton.setFont(languageInfo.getFont());

      // Mnemonics are fixed letters and are not taken from the localized labels.
      yesButton.setMnemonic('Y');
      noButton.setMnemonic('N');
      cancelButton.setMnemonic('C');
      yesToAllButton.setMnemonic('a');
      noToAllButton.setMnemonic('l');

      buttonPanel.add(Box.createHorizontalGlue());
      buttonPanel.add(yesButton);
      buttonPanel.add(Box.createHorizontalStrut(5));
      // Both to-all buttons are always created but added only when more programs remain, giving
      // Yes, Yes to all, No, No to all, Cancel; otherwise the row is Yes, No, Cancel.
      if(moreControlProgramsExistToClose)
      {
         buttonPanel.add(yesToAllButton);
         buttonPanel.add(Box.createHorizontalStrut(5));
      }
      buttonPanel.add(noButton);
      buttonPanel.add(Box.createHorizontalStrut(5));
      if(moreControlProgramsExistToClose)
      {
         buttonPanel.add(noToAllButton);
         buttonPanel.add(Box.createHorizontalStrut(5));
      }
      buttonPanel.add(cancelButton);
      buttonPanel.add(Box.createHorizontalGlue());
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
      return buttonPanel;
   }

   private void close(int result)
   {
      // result must be set before the dialog is hidden, because hiding it releases the blocked
      // setVisible call in promptToSaveControlProgram, which returns result immediately.
      this.result=result;
      PreferencesAssistant.saveSettings(dialog, PREF_ID, this.getClass());
      dialog.setVisible(false);
   }

   public String getLastEditedBy()
   {
      return lastEditedBy;
   }

}
