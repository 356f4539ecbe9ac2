/*
 * Opens the files named on the command line and reads an advanced-mode flag from the same
 * arguments. parse stores the file chooser assistant and the locked-file listener in fields. It
 * then hands a SwingWorker a loop that passes each argument naming an existing file to
 * openControlProgramQuiety. That method calls openFile, which asks the FileSerializationService to
 * read the file with one of four allowed serializers; on success it makes the result current,
 * repaints the canvas, reports a user lock and records the file as recently used.
 * processArgumentFlags uses no fields and may be called before or after parse.
 */
package com.callazo.logicbuilder.userinterface.common;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.LockedFileListener;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingSpecificFileSerializeInUnknownInteraction;

import java.io.File;

public class CommandLineParser
{
    /**
     * Matched against each argument ignoring case, so -ADVANCED and -Advanced match as well.
     */
    private static final String ADVANCED = "-advanced";

    /**
     * Replaced on every parse call and read later by openFile when it builds the serialize-in
     * interaction; it is null until parse has run.
     */
    private FileChooserAssistant fileChooserAssistant;
    /**
     * Replaced on every parse call; openControlProgramQuiety notifies it when an opened program is
     * locked from the user.
     */
    private LockedFileListener lockedFileListener;

    public CommandLineParser()
    {
    }

    /**
     * Returns false only for a null or empty array; otherwise it starts the worker and returns
     * true whether or not any argument names an existing file or opens successfully.
     */
    public boolean parse(
        final BlockingParent blockingParent,
        final String[] arguments,
        final ServiceDirector serviceDirector,
        final ControlProgramLord controlProgramLord,
        final ControlProgramViewInfoLord controlProgramViewInfoLord,
        final LanguageInfo applicationLanguageInfo,
        final LogicBlockCanvas logicBlockCanvas,
        final ErrorCorrectionInteraction errorCorrectionInteraction,
        final ImportChoicesInteraction importChoicesInteraction,
        FileChooserAssistant fileChooserAssistant,
        LockedFileListener lockedFileListener,
        final LanguageLocaleCorrelator languageLocaleCorrelator)
    {
        // Stored before the empty check, so even a call with no arguments replaces the assistant
        // and listener from an earlier call.
        this.fileChooserAssistant = fileChooserAssistant;
        this.lockedFileListener = lockedFileListener;

        if (arguments == null || arguments.length == 0)
            return false;

        // The per-argument loop lives in construct(), which yields null; the worker is started at
        // the end of parse.
        SwingWorker w = new SwingWorker()
        {
            @Override
            public Object construct()
            {
                // Arguments are handled in order, and each successful open makes that program
                // current, so the last one to open is the one this loop leaves current.
                for(int i=0; i < arguments.length; i++)
                {
                    String argument = arguments[i];
                    File f = new File(argument);
                    // Arguments that are not existing paths, such as -advanced, are skipped
                    // silently; a relative path is resolved against the working directory, so a
                    // file literally named -advanced there would be opened.
                    if (f.exists())
                        openControlProgramQuiety(blockingParent, f, serviceDirector, controlProgramLord, controlProgramViewInfoLord, applicationLanguageInfo, logicBlockCanvas, errorCorrectionInteraction, importChoicesInteraction, languageLocaleCorrelator);
                }
                return null;
            }
        };

        w.start();

        return true;
    }

    /**
     * Reads flags only and never opens files; a null or empty array, or one without the advanced
     * flag, gives 0.
     */
    public int processArgumentFlags(String[] arguments)
    {
        int flags = 0;

        if (arguments != null)
            for (String arg : arguments)
            {
                if (ADVANCED.equalsIgnoreCase(arg))
                    flags =+ 1;
            }

        return flags;
    }

    /**
     * A null result from openFile ends here, so a failed read leaves the current program, the
     * canvas, the lock notification and the recently used list untouched.
     */
    private void openControlProgramQuiety(BlockingParent blockingParent, final File file, ServiceDirector serviceDirector, final ControlProgramLord controlProgramLord, final ControlProgramViewInfoLord controlProgramViewInfoLord, final LanguageInfo applicationLanguageInfo, final LogicBlockCanvas logicBlockCanvas, final ErrorCorrectionInteraction errorCorrectionInteraction, final ImportChoicesInteraction importChoicesInteraction, final LanguageLocaleCorrelator languageLocaleCorrelator)
    {
        final ControlProgram newControlProgram = openFile(true, blockingParent, file, serviceDirector, controlProgramLord, applicationLanguageInfo, logicBlockCanvas, errorCorrectionInteraction, importChoicesInteraction, languageLocaleCorrelator);
        if (newControlProgram == null)
            return;

        controlProgramViewInfoLord.setCurrentControlProgram(newControlProgram);
        logicBlockCanvas.repaint();
        
        // Uses the lockedFileListener stored by the latest parse call.
        if (newControlProgram.isLockedFromUser())
            lockedFileListener.notifyFileIsLockedFromUser(newControlProgram);

        // The file is recorded only after a successful open, so files that fail to read are never
        // added to the list.
        controlProgramViewInfoLord.getMostRecentlyUsedList().addFile(file);
    }

    private ControlProgram openFile(boolean addToControlProgramLord, BlockingParent blockingParent, File file, ServiceDirector serviceDirector, ControlProgramLord controlProgramLord, LanguageInfo applicationLanguageInfo, LogicBlockCanvas logicBlockCanvas, ErrorCorrectionInteraction errorCorrectionInteraction, ImportChoicesInteraction importChoicesInteraction, final LanguageLocaleCorrelator languageLocaleCorrelator)
    {
        // Looks the service up on every call rather than caching it.
        FileSerializationService fileSerializationService = serviceDirector.getService(FileSerializationService.class);
        // The interaction receives the fileChooserAssistant field rather than a parameter, and
        // describes the file as FileTypeConstants.Source.
        SwingSpecificFileSerializeInUnknownInteraction interaction = new SwingSpecificFileSerializeInUnknownInteraction(blockingParent, FileTypeConstants.Source, file, applicationLanguageInfo, logicBlockCanvas, errorCorrectionInteraction, importChoicesInteraction, fileChooserAssistant, controlProgramLord);

        // Limits the candidates passed to serializeInUnknownFileType to these four serializer
        // classes.
        Class[] allowedSerializer = new Class[] { NativeSerializer.class, SymbolSerializer.class, NativeCompiledSerializer.class, XeikonSerializer.class };

        // openControlProgramQuiety passes true for addToControlProgramLord, and the EndUser
        // context is fixed for every command-line open.
        final ControlProgram newControlProgram = fileSerializationService.serializeInUnknownFileType(allowedSerializer, applicationLanguageInfo, addToControlProgramLord, interaction, languageLocaleCorrelator, SerializationContext.EndUser);

        return newControlProgram;
    }
}
