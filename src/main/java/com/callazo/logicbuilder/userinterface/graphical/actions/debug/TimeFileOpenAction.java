/*
 * Measures how long opening a control program file takes, leaving out time the user spends in
 * dialogs. Each invocation records a start time. It then runs the file serialization service's
 * unknown-format open in a SwingWorker with a TimedInteraction, a subclass of the standard open
 * interaction that adds the duration of its file prompt and error report to timeSpentInUI. When a
 * program is loaded it becomes the current program. finished then subtracts that UI time from the
 * end time and shows the elapsed minutes and seconds in a message box. The service and file
 * chooser are obtained once and reused on later invocations.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderFileChooser;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingSerializeInUnknownInteraction;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

public class TimeFileOpenAction extends InternationalizedAbstractAction
{
    private ServiceDirector serviceDirector;
    private LanguageInfo languageInfo;
    private BlockingParent blockingParent;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramLord controlProgramLord;
    private Librarian librarian;
    private FileChooserAssistant fileChooserAssistant;
    private LogicBlockCanvas logicBlockCanvas;
    private ErrorCorrectionInteraction errorCorrectionInteraction;
    private LanguageLocaleCorrelator languageLocaleCorrelator;
    private LogicBuilderFileChooser chooser;
    private FileSerializationService fileSerializationService;
    /**
     * Both timestamps are written per run and read by displayResults; endTime already has the
     * dialog time subtracted.
     */
    private long startTime;
    private long endTime;

    public TimeFileOpenAction(BlockingParent blockingParent,
                              ServiceDirector serviceDirector,
                              ControlProgramViewInfoLord controlProgramViewInfoLord,
                              ControlProgramLord controlProgramLord,
                              LanguageInfo languageInfo,
                              Librarian librarian,
                              FileChooserAssistant fileChooserAssistant,
                              LogicBlockCanvas logicBlockCanvas,
                              ErrorCorrectionInteraction errorCorrectionInteraction,
                              LanguageLocaleCorrelator languageLocaleCorrelator)
    {
        super(languageInfo, "time-file-open");
        this.blockingParent = blockingParent;
        this.serviceDirector = serviceDirector;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramLord = controlProgramLord;
        this.languageInfo = languageInfo;
        this.librarian = librarian;
        this.fileChooserAssistant = fileChooserAssistant;
        this.logicBlockCanvas = logicBlockCanvas;
        this.errorCorrectionInteraction = errorCorrectionInteraction;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
    }

    public void actionPerformed(ActionEvent e)
    {
        final TimedInteraction interaction;

        // Looked up on first use and cached for later runs.
        if (fileSerializationService == null)
        {
            fileSerializationService = serviceDirector.getService(FileSerializationService.class);
        }

        // Created once and reused by every later run.
        if (chooser == null)
        {
            chooser = new LogicBuilderFileChooser(FileTypeConstants.Source, languageInfo, fileChooserAssistant);
        }

        // Timing starts here, before the file prompt; the prompt's duration is removed later
        // through timeSpentInUI.
        startTime = System.currentTimeMillis();
        // A fresh interaction per run, so timeSpentInUI starts at zero each time.
        interaction =
            new TimedInteraction(blockingParent, languageInfo, logicBlockCanvas, errorCorrectionInteraction, null, chooser, controlProgramLord);
        SwingWorker worker = new SwingWorker()
        {
            @Override
            public Object construct()
            {
                // Only these three serializers are allowed for the unknown-format open.
                Class[] allowedSerializers = {NativeSerializer.class, SymbolSerializer.class, XeikonSerializer.class};
                ControlProgram controlProgram = fileSerializationService.serializeInUnknownFileType(allowedSerializers,
                    languageInfo,
                    true,
                    interaction,
                    languageLocaleCorrelator,
                    SerializationContext.EndUser);

                // A null result leaves the current program unchanged and makes finished skip the
                // timing report.
                if (controlProgram != null)
                {
                    controlProgramViewInfoLord.setCurrentControlProgram(controlProgram);
                    return controlProgram;
                }

                return null;
            }

            public void finished()
            {
                // getValue yields what construct returned, so null here means nothing was loaded.
                ControlProgram controlProgram = (ControlProgram) getValue();

                if (controlProgram == null)
                {
                    return;
                }

                // Subtracting the dialog time from the end shortens the interval by exactly that
                // amount: a start of 0, a finish at 9000 ms and 4000 ms in dialogs give
                // displayResults 5000 ms.
                endTime = System.currentTimeMillis() - interaction.timeSpentInUI;
                displayResults(controlProgram.getFile());
            }
        };
        worker.start();
    }

    private void displayResults(File file)
    {
        // Converts milliseconds to minutes and seconds by truncation: 125400 ms gives 125 s, then
        // 2 min and 5 s, shown as 2:5 because neither number is zero-padded.
        long difference = endTime - startTime;
        int seconds = (int)(difference / 1000f);
        int min = seconds / 60;
        seconds = seconds - (min * 60);
        String name;

        // The loaded program may have no associated file, in which case a generic name is shown.
        if (file != null)
        {
            name = "'" + file.getName() + "'";
        }
        else
        {
            name = "The file";
        }

        JOptionPane.showMessageDialog(blockingParent.getWindow(),
            name + " took " + String.valueOf(min) + ":" + String.valueOf(seconds) + " (mm:ss) to open.");
    }

    /**
     * Wraps each user-facing callback with a wall-clock measurement and adds its duration to
     * timeSpentInUI.
     */
    private class TimedInteraction extends SwingSerializeInUnknownInteraction
    {
        public long timeSpentInUI;

        public TimedInteraction(BlockingParent blockingParent,
                                LanguageInfo languageInfo,
                                LogicBlockCanvas logicBlockCanvas,
                                ErrorCorrectionInteraction errorCorrectionInteraction,
                                ImportChoicesInteraction importChoicesInteraction,
                                LogicBuilderFileChooser chooser,
                                ControlProgramLord controlProgramLord)
        {
            super(blockingParent,
                languageInfo,
                logicBlockCanvas,
                errorCorrectionInteraction,
                importChoicesInteraction,
                chooser,
                controlProgramLord);
        }

        @Override
        public FileAndFormat promptForInFile(File suggestedInDirectory, List<FileFilterEx> allowedFileFilters)
        {
            long time = System.currentTimeMillis();
            FileAndFormat fileAndFormat = super.promptForInFile(suggestedInDirectory, allowedFileFilters);
            // The time is added even when the prompt returns no file.
            timeSpentInUI += System.currentTimeMillis() - time;
            return fileAndFormat;
        }

        @Override
        public void reportPreSerializationError(ErrorHolder errorHolder)
        {
            long time = System.currentTimeMillis();
            super.reportPreSerializationError(errorHolder);
            timeSpentInUI += System.currentTimeMillis() - time;
        }
    }
}
