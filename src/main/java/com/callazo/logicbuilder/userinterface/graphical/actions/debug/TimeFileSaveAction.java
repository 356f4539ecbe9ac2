/*
 * Measures how long saving the current control program takes, leaving out time spent in dialogs.
 * An invocation does nothing when no program is current. Otherwise it prepares the cached file
 * chooser with the program's description. In a SwingWorker it then starts the clock and calls the
 * file serialization service's unknown-format save with a TimedInteraction. That interaction
 * subclasses the standard save interaction and adds the duration of every prompt and warning it
 * shows to timeSpentInUI. When a file and format come back, finished subtracts the dialog time and
 * reports minutes and seconds in a message box.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.FileChooser;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderFileChooser;
import com.callazo.logicbuilder.userinterface.graphical.interactions.FileDescriptionInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingSerializeOutUnknownInteraction;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

public class TimeFileSaveAction extends InternationalizedAbstractAction
{
    private BlockingParent blockingParent;
    private ServiceDirector serviceDirector;
    private ControlProgramLord controlProgramLord;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private LanguageInfo languageInfo;
    private FileChooserAssistant fileChooserAssistant;
    private LanguageLocaleCorrelator languageLocaleCorrelator;
    private LogicBuilderFileChooser chooser;
    private long startTime;
    private long endTime;

    public TimeFileSaveAction(BlockingParent blockingParent,
                              ServiceDirector serviceDirector,
                              ControlProgramViewInfoLord controlProgramViewInfoLord,
                              ControlProgramLord controlProgramLord,
                              LanguageInfo languageInfo,
                              FileChooserAssistant fileChooserAssistant,
                              LanguageLocaleCorrelator languageLocaleCorrelator)
    {
        super(languageInfo, "time-file-save");
        this.blockingParent = blockingParent;
        this.serviceDirector = serviceDirector;
        this.controlProgramLord = controlProgramLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.languageInfo = languageInfo;
        this.fileChooserAssistant = fileChooserAssistant;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
    }

    public void actionPerformed(ActionEvent e)
    {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();

        // With no current program there is nothing to save, so no chooser setup, worker or message
        // box follows.
        if (controlProgram == null)
        {
            return;
        }

        // Fetched on every run, unlike the chooser.
        final FileSerializationService fileSerializationService = serviceDirector.getService(FileSerializationService.class);
        final TimedInteraction interaction;
        // A final copy so the anonymous worker can capture it.
        final ControlProgram fcontrolProgram = controlProgram;

        // Created once and reused on later runs.
        if (chooser == null)
        {
            chooser = new LogicBuilderFileChooser(FileTypeConstants.Source, languageInfo, fileChooserAssistant);
        }

        // Seeds the chooser's description field from the program being saved.
        chooser.setDescription(controlProgram.getDescription());
        chooser.setFileDescriptionInteraction(new FileDescriptionInteraction()
        {
            // The file argument is ignored; the description is whatever the chooser holds at the
            // time of the call.
            public String getDescription(File file)
            {
                return chooser.getDescription();
            }

            public boolean isEditable()
            {
                return true;
            }
        });

        // Built fresh per run so timeSpentInUI starts at zero; the program given here is the same
        // one serialized below.
        interaction = new TimedInteraction(blockingParent,
                languageInfo,
                true,
                chooser,
                controlProgramLord,
                controlProgram,
                true);
        SwingWorker worker = new SwingWorker()
        {
            @Override
            public Object construct()
            {
                // Here the clock starts inside the worker, just before serialization, and the
                // prompts shown during the call are removed afterwards through timeSpentInUI.
                startTime = System.currentTimeMillis();
                // Only these two serializers may be chosen; the last argument is a fixed label
                // string passed to the service.
                FileAndFormat fileAndFormat =
                    fileSerializationService.serializeOutUnknownFileType(fcontrolProgram,
                        new Class[] {NativeCompiledSerializer.class, SymbolSerializer.class},
                        interaction,
                        languageLocaleCorrelator,
                        "Test Framework");
                return fileAndFormat;
            }

            public void finished()
            {
                FileAndFormat fileAndFormat = (FileAndFormat) getValue();

                // A null result skips the report entirely.
                if (fileAndFormat == null)
                {
                    return;
                }

                // The difference then equals the save time without dialogs: a start of 1000, a
                // finish at 12000 and 6000 ms in dialogs give 5000 ms.
                endTime = System.currentTimeMillis() - interaction.timeSpentInUI;
                displayResults(fileAndFormat.file);
            }
        };
        worker.start();
    }

    private void displayResults(File file)
    {
        // Uses the same truncating split as the open timer: 61999 ms gives 61 s, shown as 1:1.
        long difference = endTime - startTime;
        int seconds = (int)(difference / 1000f);
        int min = seconds / 60;
        seconds = seconds - (min * 60);

        JOptionPane.showMessageDialog(blockingParent.getWindow(),
            "'" + file.getName() + "' took " + String.valueOf(min) + ":" + String.valueOf(seconds) + " (mm:ss) to save.");
    }

    /**
     * Overrides each user-facing callback of the save interaction, timing the call to the base
     * implementation and adding the elapsed milliseconds to timeSpentInUI; return values pass
     * through unchanged.
     */
    private class TimedInteraction extends SwingSerializeOutUnknownInteraction
    {
        public long timeSpentInUI;

        public TimedInteraction(BlockingParent blockingParent,
                                LanguageInfo languageInfo,
                                boolean isSaveAs,
                                FileChooser validatingFileChooser,
                                ControlProgramLord controlProgramLord,
                                ControlProgram controlProgramOriginatedFrom,
                                boolean cpOriginatedFromDoLogicBlocksHaveBitMaps)
        {
            super(blockingParent, languageInfo, isSaveAs, validatingFileChooser, controlProgramLord,
                controlProgramOriginatedFrom, cpOriginatedFromDoLogicBlocksHaveBitMaps);
        }

        public FileAndFormat promptForOutFile(ControlProgram controlProgram, List<FileFilterEx> filters,
                                              File initialFileFullPath)
        {
            long time = System.currentTimeMillis();
            FileAndFormat fileAndFormat = super.promptForOutFile(controlProgram, filters, initialFileFullPath);
            timeSpentInUI += System.currentTimeMillis() - time;
            return fileAndFormat;
        }

        public void warnUserFileIsReadOnly(File fileFullName)
        {
            long time = System.currentTimeMillis();
            super.warnUserFileIsReadOnly(fileFullName);
            timeSpentInUI += System.currentTimeMillis() - time;
        }

        public boolean warnUserFileIsLockedAndMustBeRenamed(File fileFullName)
        {
            long time = System.currentTimeMillis();
            // The user's answer is returned as is; only the duration is recorded.
            boolean success = super.warnUserFileIsLockedAndMustBeRenamed(fileFullName);
            timeSpentInUI += System.currentTimeMillis() - time;
            return success;
        }

        @Override
        public boolean warnUserFileNameIsIllegalWithAutoCorrect(String desiredFileName, String autoCorrectedFileName)
        {
            long time = System.currentTimeMillis();
            boolean autoCorrect = super.warnUserFileNameIsIllegalWithAutoCorrect(desiredFileName, autoCorrectedFileName);
            timeSpentInUI += System.currentTimeMillis() - time;
            return autoCorrect;
        }

        public void reportPreSerializationError(ErrorHolder errorHolder)
        {
            long time = System.currentTimeMillis();
            super.reportPreSerializationError(errorHolder);
            timeSpentInUI += System.currentTimeMillis() - time;
        }

        @Override
        public FileSerializationService.SerializeOutUnknownInteraction.OverwriteState shouldOverwrite(File fileFullName)
        {
            long time = System.currentTimeMillis();
            FileSerializationService.SerializeOutUnknownInteraction.OverwriteState overwrite = super.shouldOverwrite(fileFullName);
            timeSpentInUI += System.currentTimeMillis() - time;
            return overwrite;
        }
    }
}
