/*
 * Imports an HTML page file into the builder. The user picks a file in a chooser limited to .htm
 * files, and the chosen file goes to the import actuator, all while a wait cursor is shown.
 * Failures appear as error dialogs: the specific HTML exception gets one set of three localized
 * lines, and any other exception gets another set. Each message is introduced with the last chosen
 * file name. The chooser's directory is restored from, and saved back to, the file chooser
 * assistant under this class as the key.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.ImportBacviewHtmlActuator;
import com.callazo.green.builder.foundation.imports.bacview.BacviewFrontPageHTMLException;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.FileChooserEx;
import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.WaitCursorAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * An action for importing a BACview HTML file.
 */
public class ImportBacviewHtmlAction extends InternationalizedAbstractAction
{
    private BuilderUI builder;
    private FileChooserAssistant fileChooserAssistant;
    private LanguageInfo languageInfo;
    private ViewDirector viewDirector;
    /**
     * Holds the name from the latest approved selection; it is null until the first one, and it
     * keeps the older name when a later dialog is cancelled.
     */
    private String htmName;
    private WaitCursorAssistant waitCursor = null;
    private ImportBacviewHtmlActuator actuator;

    public ImportBacviewHtmlAction(BuilderUI builder, ActuatorsDirector actuatorsDirector, ViewDirector viewDirector,
                                   FileChooserAssistant fileChooserAssistant, LanguageInfo languageInfo, WaitCursorAssistant waitCursor)
    {
        super(languageInfo, "import-bacview-html", "resources/toolbar/empty.gif",
                "import-bacview-html-mnemonic", "import-bacview-html-tooltip", null);

        this.builder = builder;
        this.fileChooserAssistant = fileChooserAssistant;
        this.languageInfo = languageInfo;
        this.viewDirector = viewDirector;
        this.waitCursor = waitCursor;

        actuator = (ImportBacviewHtmlActuator) actuatorsDirector.getActuator(ImportBacviewHtmlActuator.class);
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // The wait cursor starts before the file dialog opens, and the finally block ends it
            // on every path, including exceptions.
            waitCursor.beginWaitCursor();
            // promptForFile returns null when the dialog is not approved, and that value is passed
            // to activate unchanged.
            actuator.activate(promptForFile());
        }
        catch (BacviewFrontPageHTMLException exception)
        {
            // The three localized lines are joined with newlines into one message under the file
            // name.
            informUserOfFrontPageHTML(languageInfo.getText("bacview.import.error.frontpage.1") + "\n" +
                    languageInfo.getText("bacview.import.error.frontpage.2") + "\n" +
                    languageInfo.getText("bacview.import.error.frontpage.3"));
        }
        catch (Exception exception)
        {
            // Any other exception from the prompt or the import is reported with the second set of
            // three localized lines.
            informUserOfFrontPageHTML(languageInfo.getText("bacview.import.error.bad.tag.1") + "\n" +
                    languageInfo.getText("bacview.import.error.bad.tag.2") + "\n" +
                    languageInfo.getText("bacview.import.error.bad.tag.3"));
        }
        finally
        {
            waitCursor.endWaitCursor();
        }
    }

    public File promptForFile()
    {
        FileChooserEx chooser = new FileChooserEx(languageInfo, false, viewDirector);

        // Clear existing file filters.
        FileFilter[] oldFilters = chooser.getChoosableFileFilters();

        // Every existing filter is removed, so the .htm filter added next is the only choice.
        for (FileFilter oldFilter : oldFilters) {
            chooser.removeChoosableFileFilter(oldFilter);
        }

        // Add filter for .htm files.
        String bacviewFiles = languageInfo.getText("file.bacview-html-file-type");
        // The filter pairs the localized description with the single extension "htm".
        ExtensionFileFilter htmFilter = new ExtensionFileFilter(bacviewFiles, "htm");
        chooser.addChoosableFileFilter(htmFilter);

        // Set directory for file dialog.
        fileChooserAssistant.initializeFileChooser(chooser, ImportBacviewHtmlAction.class);
        // The home location is set to the directory the assistant just restored for this class.
        chooser.setHomeLocation(chooser.getCurrentDirectory());

        // Show the dialog and wait for it.
        fileChooserAssistant.initializeFileChooser(chooser, ImportBacviewHtmlAction.class);
        chooser.setHomeLocation(chooser.getCurrentDirectory());

        // Any result other than APPROVE_OPTION, such as cancel, returns null without recording a
        // directory.
        if (chooser.showOpenDialog(builder.getParent()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        // Record new file location.
        fileChooserAssistant.setLastVisitedDirectory(chooser.getCurrentDirectory(), ImportBacviewHtmlAction.class);
        htmName = chooser.getSelectedFile().getName();

        return chooser.getSelectedFile();
    }

    public void informUserOfInvalidHTML(String message)
    {
        Object[] arguments = {htmName, message};
        // MessageFormat puts the file name in {0} and the message in {1}; for example, the name
        // plant.htm and the text "Bad tag" give "A problem occurred during processing of
        // plant.htm." followed by a blank line and "Bad tag".
        JOptionPane.showMessageDialog(builder.getParent(), MessageFormat.format("A problem occurred during processing of {0}.\n\n{1}", arguments),
                "Import Failed", JOptionPane.ERROR_MESSAGE);
    }

    public void informUserOfFrontPageHTML(String message)
    {
        Object[] arguments = {htmName, message};
        JOptionPane.showMessageDialog(builder.getParent(), MessageFormat.format("A problem occurred during processing of {0}.\n\n{1}", arguments),
                "Import Failed", JOptionPane.ERROR_MESSAGE);
    }

    public void informUserToValidateImport()
    {
        // The three localized warning lines are joined with newlines, and the dialog title is
        // localized as well.
        String message0 = languageInfo.getText("bacview.import.warning.0");
        String message1 = languageInfo.getText("bacview.import.warning.1");
        String message2 = languageInfo.getText("bacview.import.warning.2");
        Object[] messages = new Object[]{ message0, message1, message2 };
        JOptionPane.showMessageDialog(builder.getParent(), MessageFormat.format("{0}\n{1}\n{2}", messages),
                languageInfo.getText("bacview.import.validate.title"),
                JOptionPane.WARNING_MESSAGE);
    }
}
