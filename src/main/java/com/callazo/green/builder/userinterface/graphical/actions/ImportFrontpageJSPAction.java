/*
 * Imports a JSP page as a graphic view by serving as the interaction object for
 * ImportFrontpageJSPActuator. Firing the action hands the work to the actuator, which calls back
 * into promptForFile for the file to load, into the inform methods to report problems, and into
 * the boolean methods for how the result is read. promptForFile shows a chooser limited to .jsp
 * files, runs the chosen file through GraphicsConversionManager and returns the converted file, or
 * null when the user cancels or the conversion throws. The jspName field links these paths:
 * promptForFile sets it to the chosen path so the error dialogs can name the file.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.ImportFrontpageJSPActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.FileChooserEx;
import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.green.common.pageconversions.graphics.GraphicsConversionManager;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class ImportFrontpageJSPAction extends InternationalizedAbstractAction
        implements SerializationDirector.SerializeInInteraction {

    private BuilderUI builder;
    private ViewDirector viewDirector;
    private FileChooserAssistant fileChooserAssistant;
    private ImportFrontpageJSPActuator actuator;
    /**
     * Path of the file being imported, used only in error messages; empty until a file is chosen
     * in the current prompt.
     */
    private String jspName = "";
    private LanguageInfo lookup;

    public ImportFrontpageJSPAction(BuilderUI builder,
                                    ActuatorsDirector actuatorsDirector,
                                    ViewDirector viewDirector,
                                    FileChooserAssistant fileChooserAssistant,
                                    LanguageInfo lookup) {
        // The null sits where sibling actions pass an accelerator key, so this command has no
        // accelerator.
        super(lookup, "import-frontpage-jsp", "resources/toolbar/empty.gif",
                "import-frontpage-jsp-mnemonic",
                "import-frontpage-jsp-tooltip", null);
        this.builder = builder;
        this.fileChooserAssistant = fileChooserAssistant;
        this.lookup = lookup;
        this.viewDirector = viewDirector;
        // The actuator is looked up once here and reused for every activation and for the import
        // locale.
        actuator = (ImportFrontpageJSPActuator) actuatorsDirector.getActuator(ImportFrontpageJSPActuator.class);
    }

    public void actionPerformed(ActionEvent e) {
        // The actuator runs the import and calls back into this object, so no work is done here
        // directly.
        actuator.activate(this, lookup);
    }

    public void informUserOfInvalidJSP(String reason) {
        Object[] objs = {jspName, reason};
        // {0} is the chosen file path and {1} the reason text, separated by a blank line.
        String message = MessageFormat.format("A problem occurred during processing of {0}.\n\n{1}", objs);
        JOptionPane.showMessageDialog(builder.getParent(), message, "Import Failed",
                JOptionPane.ERROR_MESSAGE);
    }

    public void informUserOfInvalidView(String reason) {
        Object[] objs = {jspName};
        String message = MessageFormat.format("A problem occurred during processing of {0}.", objs);
        JOptionPane.showMessageDialog(builder.getParent(), message, "Import Failed",
                JOptionPane.ERROR_MESSAGE);

    }

    public void informUserOfVersionMismatch(int versionMismatchType) {
        Object[] objs = {jspName};
        String message = MessageFormat.format("A problem occurred during processing of {0}.", objs);
        JOptionPane.showMessageDialog(builder.getParent(), message, "Import Failed",
                JOptionPane.ERROR_MESSAGE);
    }

    public void informUserOfLockedView(String reason) {
        // do nothing
    }

    public java.io.File promptForFile() {
        jspName = ""; // reset
        FileChooserEx sourceFileChooser = new FileChooserEx(lookup, false, viewDirector);
        // remove all previously registered file filters.
        FileFilter[] fileFilters = sourceFileChooser.getChoosableFileFilters();
        for (int i = 0; i < fileFilters.length; i++) {
            sourceFileChooser.removeChoosableFileFilter(fileFilters[i]);
        }

        // add the Frontpage file filter as the default filter.
        String description = lookup.getText("file.jsp-file-type");
        ExtensionFileFilter frontpageFilter = new ExtensionFileFilter(description, "jsp");
        sourceFileChooser.addChoosableFileFilter(frontpageFilter);
        // The same ImportBacviewHtmlAction.class key is passed again when the last visited
        // directory is saved below.
        fileChooserAssistant.initializeFileChooser(sourceFileChooser, ImportBacviewHtmlAction.class);
        // Whatever directory initialization left the chooser in becomes its home location.
        sourceFileChooser.setHomeLocation(sourceFileChooser.getCurrentDirectory());
        // The open dialog is modal, so this call blocks until the user approves or cancels.
        int returnVal = sourceFileChooser.showOpenDialog(builder.getParent());

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // retain the last visited directory
            fileChooserAssistant.setLastVisitedDirectory(sourceFileChooser.getCurrentDirectory(), ImportBacviewHtmlAction.class);

            // Supplies the metadata stamped on the converted view: the importer name as creator
            // and last editor, a graphic view type, and no lock against the user.
            GraphicsConversionManager.GraphicsConversionInteraction graphicsConversionInteraction = new GraphicsConversionManager.GraphicsConversionInteraction() {
                public String getCreatedBy() {
                    return "FrontPageJSPImport";
                }

                public String getLastEditedBy() {
                    return "FrontPageJSPImport";
                }

                public SerializedViewInfo.ViewType getInternalViewType() {
                    return SerializedViewInfo.ViewType.GRAPHIC;
                }

                public boolean isLockedFromUser() {
                    return false;
                }
            };

            // The conversion uses the locale the actuator chose for this import.
            GraphicsConversionManager gcm = new GraphicsConversionManager(actuator.getLocaleForImport());
            // Set before converting so the error dialog in the catch block names the file.
            jspName = sourceFileChooser.getSelectedFile().getPath();
            try {
                File importedView = gcm.convertFile(sourceFileChooser.getSelectedFile(), graphicsConversionInteraction);

                return importedView;

            } catch (Exception ex) {
                // Any exception from the conversion is reported with its message and turned into a
                // null result, the same value a cancel returns.
                informUserOfInvalidJSP(ex.getMessage());
                return null;
            }


        }

        // the user must have cancelled out of the file chooser
        return null;
    }

    /**
     * These fixed answers tell the serialization code how to treat the imported file: one copy per
     * view, not for internal use, file permissions respected, no view file naming, and attachment
     * info read.
     */
    public boolean allowMultipleCopiesOfViews() {
        return false;
    }

    public boolean isForInternalUse() {
        return false;
    }

    public boolean respectPermissionsOnFileOpen() {
        return true;
    }

    public boolean nameViewFile() {
        return false;
    }

    public boolean readAttachmentInfo() {
        return true;
    }

    public void entityAdded(Entity entityInstance) {
    }

}
