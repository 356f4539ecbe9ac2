/*
 * Lets the user pick one or more language resource files and import them into the active touch
 * view. actionPerformed sets up the shared file chooser for multi-file selection, with a filter
 * built for the view's TouchView, and shows it over the builder window. It passes the chosen files
 * to the properties actuator. It then shows either an error dialog listing the files that were not
 * imported or a success dialog. The actuator's response goes back to the caller only when it holds
 * at least one value map.
 */
package com.callazo.viewbuilder.touchview.userinterface.action;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewPropertiesActuator;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageImportResponse;

import java.io.File;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

/**
 * Holds its collaborators but keeps no per-import state, so one instance can handle repeated
 * imports.
 */
public class ImportLanguageResourcesAction
{
    private TouchViewPropertiesActuator touchViewPropertiesActuator;
    private BuilderUI builderUI;
    private LanguageInfo languageInfo;
    /**
     * The chooser is shared and reconfigured on every call, so settings left by other users of it
     * are overwritten here.
     */
    private JFileChooser fileChooser;

    public ImportLanguageResourcesAction(TouchViewPropertiesActuator touchViewPropertiesActuator, LanguageInfo languageInfo,
                                         BuilderUI builderUI, JFileChooser fileChooser)
    {
        this.touchViewPropertiesActuator = touchViewPropertiesActuator;
        this.languageInfo = languageInfo;
        this.builderUI = builderUI;
        this.fileChooser = fileChooser;
    }

    /**
     * Returns the actuator's response only when at least one value map was imported. In every
     * other case it returns a new empty response: a view that is not a TouchViewAdapter, a
     * cancelled dialog, no files selected, or nothing imported.
     */
    public LanguageImportResponse actionPerformed(View activeView)
    {
        if (activeView instanceof TouchViewAdapter)
        {
            var touchViewAdapter = (TouchViewAdapter) activeView;
            // Filters are cleared first so that filters from an earlier use of the shared chooser
            // do not stay alongside the map filter.
            fileChooser.resetChoosableFileFilters();
            fileChooser.setFileFilter(new MapsFileFilter(touchViewAdapter.getTouchView()));
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setMultiSelectionEnabled(true);
            fileChooser.setSelectedFile(new File(""));

            // The dialog blocks until the user approves or cancels, and the button caption is
            // taken from the localized resources.
            var buttonClicked = fileChooser.showDialog(builderUI.getParent(), languageInfo.getText("touchview.import-language-resources.button.title"));
            if (buttonClicked == JFileChooser.APPROVE_OPTION)
            {
                File[] languageResourceFiles = fileChooser.getSelectedFiles();
                // Read now so both result dialogs can report the folder the files came from.
                File currentDirectory = fileChooser.getCurrentDirectory();

                // Guards against an approved dialog that returned an empty selection, which would
                // otherwise reach the actuator with no files.
                if (languageResourceFiles.length > 0)
                {
                    var languageImportResponse = touchViewPropertiesActuator.importLanguageValueMapsFromFiles(touchViewAdapter,languageResourceFiles);

                    // A partial import counts as an error. If two of three files import, the error
                    // dialog lists the one failure and no success dialog is shown.
                    if (!languageImportResponse.getUnimportedFileList().isEmpty())
                        showErrorsImportingMessage(currentDirectory, languageImportResponse.getUnimportedFileList());
                    else
                        showSuccessfulImportsMessage(currentDirectory);

                    // If every file failed, the error dialog has already been shown but the method
                    // falls through to a fresh empty response, so the unimported list is not
                    // passed back.
                    if (!languageImportResponse.getLanguageValueMaps().isEmpty())
                        return languageImportResponse;
                }
            }
        }

        // Nothing imported: return an empty response
        return new LanguageImportResponse();
    }

    /**
     * The builder's parent component must be a JFrame, or the cast throws ClassCastException.
     */
    private void showErrorsImportingMessage(File languageResourceDir, List<File> unimportedLanguageFiles)
    {
        var importExportLanguageResourceDialogFactory = new ImportExportLanguageResourceDialogFactory();
        var messageDialog = importExportLanguageResourceDialogFactory.getErrorsImportingDialog((JFrame) builderUI.getParent(), languageInfo, languageResourceDir, unimportedLanguageFiles);
        messageDialog.setVisible(true);
    }

    private void showSuccessfulImportsMessage(File languageResourceDir)
    {
        var importExportLanguageResourceDialogFactory = new ImportExportLanguageResourceDialogFactory();
        var messageDialog = importExportLanguageResourceDialogFactory.getSuccessfulImportDialog((JFrame) builderUI.getParent(), languageInfo, languageResourceDir);
        messageDialog.setVisible(true);
    }

    /**
     * Accepts a file when the actuator reports it as a supported ".map" resource for this view's
     * TouchView.
     */
    private class MapsFileFilter extends FileFilter
    {
        private TouchView touchView;

        public MapsFileFilter(TouchView touchView)
        {
            this.touchView = touchView;
        }

        @Override
        public boolean accept(File file)
        {
            // Directories are always accepted so the user can browse into folders.
            if (file.isDirectory())
            {
                return true;
            }
            else if (TouchViewPropertiesActuator.isSupportedLanguageResourceFile(file, ".map", touchView))
            {
                return true;
            }
            // Anything that is neither a directory nor a supported map file is hidden.
            return false;
        }

        @Override
        public String getDescription()
        {
            // Shown as the filter's label in the chooser.
            return ".map";
        }

    }
}
