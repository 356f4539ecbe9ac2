/*
 * Lets the user pick a view file to open at startup, stores its path in the static
 * SerializationDirector.viewToOpenOnStartup, and then tells an optional listener. promptForFile
 * builds a chooser with four view filters, preselects the current startup file if it can be read,
 * and returns null unless the user approves. The listener is told even when the dialog is
 * cancelled, and then gets the previous path unchanged.
 */
package com.callazo.green.builder.userinterface.debug.actions;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.FileChooserEx;
import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class ChooseOpenViewImmediatelyAction extends InternationalizedAbstractAction {
    private ViewDirector viewDirector;
    private FileChooserAssistant fileChooserAssistant;
    private LanguageInfo languageInfo;
    private Component frame;
    private ViewChosenListener viewChosenListener;

    /**
     * Create the action used to choose the view opened on startup
     * @param builder the builder whose parent is used as the dialog owner
     * @param viewDirector the view director
     * @param languageInfo used to translate menu options
     * @param fileChooserAssistant used to initialize the file chooser
     */
    public ChooseOpenViewImmediatelyAction(
        BuilderUI builder,
        ViewDirector viewDirector,
        LanguageInfo languageInfo,
        FileChooserAssistant fileChooserAssistant
    )
{
        super(languageInfo, "choose-open-view-immediately", "resources/toolbar/empty.gif", "choose-open-view-immediately-mnemonic",
                "choose-open-view-immediately-tooltip", null);
        this.viewDirector = viewDirector;
        this.fileChooserAssistant = fileChooserAssistant;
        this.languageInfo = languageInfo;

        // The builder's parent is captured once here and used as the owner of every open dialog.
        frame = builder.getParent();
    }

    public void actionPerformed(ActionEvent e) {
        File fileToOpen = promptForFile();

        // A null result means the user cancelled, so the stored startup path is left as it was.
        if (fileToOpen != null) {
            SerializationDirector.viewToOpenOnStartup = fileToOpen.getPath();
        }

        // Runs on cancel too, so the listener always gets the current stored path, whether new or
        // old.
        if (viewChosenListener != null) {
            viewChosenListener.viewChosen(SerializationDirector.viewToOpenOnStartup);
        }
    }
    
    /**
     * Only one listener is held; a later call replaces the earlier one, and passing null turns
     * notification off.
     */
    public void setViewChosenListener(ViewChosenListener viewChosenListener) {
        this.viewChosenListener = viewChosenListener;
    }

    private File promptForFile() {
        FileChooserEx chooser = new FileChooserEx(languageInfo, false, viewDirector);

        String symbolFiles = languageInfo.getText("file.symbol-file-type");
        ExtensionFileFilter symbolFilter = new ExtensionFileFilter(symbolFiles, "viewsymbol");
        chooser.addChoosableFileFilter(symbolFilter);

        String bacviewFiles = languageInfo.getText("file.bacview-file-type");
        ExtensionFileFilter bacviewFilter = new ExtensionFileFilter(bacviewFiles, "bacview");
        chooser.addChoosableFileFilter(bacviewFilter);

        String viewFiles = languageInfo.getText("file.view-file-type");
        ExtensionFileFilter viewFilter = new ExtensionFileFilter(viewFiles, "view");
        chooser.addChoosableFileFilter(viewFilter);

        String allViewFiles = languageInfo.getText("file.all-view-file-type");
        FileFilter allViewFilter = new AllViewsExtensionFileFilter(allViewFiles);
        chooser.addChoosableFileFilter(allViewFilter);

        fileChooserAssistant.initializeFileChooser(chooser, ChooseOpenViewImmediatelyAction.class);
        // Uses whatever directory the assistant just set as the chooser's home location.
        chooser.setHomeLocation(chooser.getCurrentDirectory());

        // viewToOpenOnStartup must be non-null here, since the File constructor throws on null. A
        // path that is missing or unreadable fails canRead, so nothing is preselected.
        File newFile = new File(SerializationDirector.viewToOpenOnStartup);
        if (newFile.canRead()) {
            chooser.setSelectedFile(newFile);
        }

        // Any result other than approve, such as cancel or an error, yields null.
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) return null;

        return chooser.getSelectedFile();
    }

    /**
     * Callback for the path chosen in actionPerformed.
     */
    public interface ViewChosenListener {
        public void viewChosen(String viewPath);
    }

    private class AllViewsExtensionFileFilter  extends FileFilter {
        private String description;

        public String getDescription() {
            return description;
        }

        public AllViewsExtensionFileFilter(String description) {
            this.description = description;
        }

        /**
         * Directories are accepted so the user can move between folders. The name checks ignore
         * case and look for no dot, so "Lobby.BACVIEW" and "plan.view" pass, and so does a name
         * like "preview". "x.viewsymbol" is rejected because it ends in "symbol".
         */
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            }

            if (file.getName().toLowerCase().endsWith("bacview")) {
                return true;
            }

            if (file.getName().toLowerCase().endsWith("view")) {
                return true;
            }

            return false;
        }
    }
}
