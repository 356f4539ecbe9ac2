/*
 * Builds modal message dialogs for importing and exporting language resources. Each public method
 * looks up a localised title and builds the message text from localised pieces and a file path.
 * Some methods then add a list of files or a system error. The text goes into the same panel
 * layout: a read-only, word-wrapping text area above a centred OK button. Dialogs are packed and
 * centred on the parent but returned hidden, so the caller must call setVisible(true), which
 * blocks because the dialog is modal until OK hides it. The factory keeps no state between calls.
 */
package com.callazo.viewbuilder.touchview.userinterface.action;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/*
 * Class deals with the various dialogs that
 * are shown when language resources are imported or exported.
 */
public class ImportExportLanguageResourceDialogFactory {
  private static final char newlineChar = '\n';
  private static final char quoteChar = '\'';
  /**
   * Placed between a localised title and the value that follows it, instead of a plain space.
   */
  private static final char nonBreakingSpaceChar = '\u00A0';
  private static final char doubleQuoteChar = '\"';

  public JDialog getErrorsImportingDialog(JFrame parent, LanguageInfo languageInfo,
                                          File languageResourceDir, List<File> unimportedLanguageFiles)
  {
    String dialogName = languageInfo.getText("touchview.import-language-resources.title");
    // The true flag makes the dialog modal.
    JDialog messageDialog = new JDialog(parent, dialogName, true);

    String mainMessage = createMainMessage(languageInfo,
            "touchview.import-language-resources.unimported-files.message", languageResourceDir);
    // The main message ends with a newline, and the unimported file names are listed after it.
    mainMessage = appendUnimportedFilesMessage(mainMessage, unimportedLanguageFiles);

    ImportLanguageResourceFilesPanel importLanguageResourceFilesPanel = new ImportLanguageResourceFilesPanel(
            messageDialog, languageInfo, mainMessage);

    messageDialog.getContentPane().add(importLanguageResourceFilesPanel);
    // pack sizes the dialog to the panel before it is centred, so centring uses the final size.
    messageDialog.pack();
    messageDialog.setLocationRelativeTo(parent);
    return messageDialog;
  }

  public JDialog getSuccessfulImportDialog(JFrame parent, LanguageInfo languageInfo,
                                           File languageResourceDir)
  {
    String dialogName = languageInfo.getText("touchview.import-language-resources.title");
    JDialog messageDialog = new JDialog(parent, dialogName, true);

    // The same layout as the error dialog, without a file list.
    String mainMessage = createMainMessage(languageInfo,
            "touchview.import-language-resources.imported-files-success.message", languageResourceDir);

    ImportLanguageResourceFilesPanel importLanguageResourceFilesPanel = new ImportLanguageResourceFilesPanel(
            messageDialog, languageInfo, mainMessage);

    messageDialog.getContentPane().add(importLanguageResourceFilesPanel);
    messageDialog.pack();
    messageDialog.setLocationRelativeTo(parent);
    return messageDialog;
  }

  public JDialog getNothingToImportDialog(JFrame parent,
                                          LanguageInfo languageInfo,
                                          File languageResourceDir)
  {
    String dialogName = languageInfo.getText("touchview.import-language-resources.title");
    JDialog messageDialog = new JDialog(parent, dialogName, true);

    // Differs from the success dialog only in its message key.
    String mainMessage = createMainMessage(languageInfo,
            "touchview.import-language-resources.nothing-to-import.message", languageResourceDir);

    ImportLanguageResourceFilesPanel importLanguageResourceFilesPanel = new ImportLanguageResourceFilesPanel(
            messageDialog, languageInfo, mainMessage);

    messageDialog.getContentPane().add(importLanguageResourceFilesPanel);
    messageDialog.pack();
    messageDialog.setLocationRelativeTo(parent);
    return messageDialog;
  }

  public JDialog getExportSuccessfulDialog(JFrame parent,
                                           LanguageInfo languageInfo,
                                           File exportedLanguageResourceFile)
  {
    // Export dialogs use the same panel as the import dialogs; only the title and message keys
    // differ.
    String dialogName = languageInfo.getText("touchview.export-active-language.title");
    JDialog messageDialog = new JDialog(parent, dialogName, true);

    String mainMessage = createMainMessage(languageInfo,
            "touchview.export-active-language.file-exported.message", exportedLanguageResourceFile);

    ImportLanguageResourceFilesPanel importLanguageResourceFilesPanel = new ImportLanguageResourceFilesPanel(
            messageDialog, languageInfo, mainMessage);

    messageDialog.getContentPane().add(importLanguageResourceFilesPanel);
    messageDialog.pack();
    messageDialog.setLocationRelativeTo(parent);
    return messageDialog;
  }

  public JDialog getErrorExportingDialog(JFrame parent,
                                         LanguageInfo languageInfo,
                                         File exportedLanguageResourceFile,
                                         String systemErrorMessage)
  {
    String dialogName = languageInfo.getText("touchview.export-active-language.title");
    JDialog messageDialog = new JDialog(parent, dialogName, true);

    // Here the path shown is the file that was to be written rather than a folder.
    String mainMessage = createMainMessage(languageInfo,
            "touchview.export-active-language.error-exporting-file.message", exportedLanguageResourceFile);
    // The system error follows the main message on its own line.
    mainMessage = appendExportSystemErrorMessage(languageInfo, mainMessage, systemErrorMessage);

    ImportLanguageResourceFilesPanel importLanguageResourceFilesPanel = new ImportLanguageResourceFilesPanel(
            messageDialog, languageInfo, mainMessage);

    messageDialog.getContentPane().add(importLanguageResourceFilesPanel);
    messageDialog.pack();
    messageDialog.setLocationRelativeTo(parent);
    return messageDialog;
  }

  private String createMainMessage(LanguageInfo languageInfo, String mainMessageKey, File languageResourceDir)
  {
    // Given message M, location title L and path /data/res, the result is M, a blank line, then L,
    // a non-breaking space and '/data/res', ending in a newline.
    StringBuffer messageStringBuffer = new StringBuffer(languageInfo.getText(mainMessageKey));
    messageStringBuffer.append(newlineChar);
    messageStringBuffer.append(newlineChar);
    messageStringBuffer.append(languageInfo.getText("touchview.language-resource-files.location.title"));
    messageStringBuffer.append(nonBreakingSpaceChar);
    // quoteChar plus the path is string concatenation because getPath returns a String; two chars
    // added directly would sum as numbers.
    messageStringBuffer.append(quoteChar + languageResourceDir.getPath() + quoteChar);
    messageStringBuffer.append(newlineChar);
    return messageStringBuffer.toString();
  }

  private String appendUnimportedFilesMessage(String mainMessage, List<File> unimportedfiles)
  {
    StringBuffer messageStringBuffer = new StringBuffer(mainMessage);
    // Together with the main message's trailing newline this leaves a blank line. Then each name
    // is quoted on its own line, so files a and b give 'a' and 'b' on separate lines; an empty
    // list adds only the blank line.
    messageStringBuffer.append(newlineChar);
    for(File file : unimportedfiles) {
      messageStringBuffer.append(quoteChar + file.getName() + quoteChar);
      messageStringBuffer.append(newlineChar);
    }
    return messageStringBuffer.toString();
  }

  private String appendExportSystemErrorMessage(LanguageInfo languageInfo, String mainMessage, String systemErrorMessage)
  {
    StringBuffer messageStringBuffer = new StringBuffer(mainMessage);
    // The error is wrapped in double quotes with no trailing newline; a null message appears as
    // "null" through string concatenation.
    messageStringBuffer.append(newlineChar);
    messageStringBuffer.append(languageInfo.getText("touchview.export-active-language" +
            ".error-exporting-file.system-error-message.title"));
    messageStringBuffer.append(nonBreakingSpaceChar);
    messageStringBuffer.append(doubleQuoteChar + systemErrorMessage + doubleQuoteChar);
    return messageStringBuffer.toString();
  }

  /*
   * Dialog Panel
   */

  private class ImportLanguageResourceFilesPanel extends JPanel {
    private LanguageInfo languageInfo;
    private JButton okButton;
    /**
     * Kept so the OK listener can hide the dialog that holds this panel.
     */
    private JDialog dialog;
    private String messageText;

    private ImportLanguageResourceFilesPanel(JDialog dialog, LanguageInfo languageInfo,
                                             String messageText) {
      this.dialog = dialog;
      this.languageInfo = languageInfo;
      this.messageText = messageText;
      init();
    }

    private void init() {
      // The text area sits above the button row, separated by a 10-pixel gap, inside a 10-pixel
      // empty border.
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

      add(createTextArea());
      add(Box.createRigidArea(new Dimension(0,10)));
      add(createButtonPanel());
    }

    private JComponent createTextArea() {
      // Word-wrapped, read-only and given the panel's background so the message reads like plain
      // text; it sits inside a scroll pane.
      JTextArea textArea = new JTextArea(messageText);
      textArea.setLineWrap(true);
      textArea.setWrapStyleWord(true);
      textArea.setEditable(false);
      // Gives the wrapping text area an initial width and height before the dialog is packed.
      textArea.setSize(250, 100);
      textArea.setBackground(getBackground());
      JScrollPane scrollPane = new JScrollPane(textArea);
      return scrollPane;
    }

    private JComponent createButtonPanel() {
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

      // The button is created here and kept in a field of the panel.
      okButton = new JButton(languageInfo.getText("touchview.ok.button.title"));
      okButton.addActionListener(new OkButtonListener());

      // Glue on both sides centres the OK button horizontally.
      buttonPanel.add(Box.createHorizontalGlue());
      buttonPanel.add(okButton);
      buttonPanel.add(Box.createHorizontalGlue());
      return buttonPanel;
    }

    private class OkButtonListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        // Hides rather than disposes the dialog; hiding a modal dialog returns control to the code
        // that called setVisible(true).
        dialog.setVisible(false);
      }
    }
  }
}
