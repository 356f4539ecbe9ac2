/*
 * Reopens one file fixed at construction and uses its absolute path as the action's text. On
 * action, a SwingWorker asks the FileSerializationService to read the file with whichever of four
 * allowed serializers fits. It uses an interaction that reports through the canvas, error
 * correction, choice import and file chooser. The worker's result is a ControlProgram or null; a
 * program locked from the user is first reported to the locked-file listener, and then it becomes
 * the current program.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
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

import java.awt.event.ActionEvent;
import java.io.File;

public class ReopenControlProgramAction extends InternationalizedAbstractAction
{
    private ServiceDirector serviceDirector;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private InternationalizationLord internationalizationLord;
    private ControlProgramLord controlProgramLord;
    private BlockingParent blockingParent;
    /**
     * Set once by the constructor, which calls getAbsolutePath on it, so a null file fails with a
     * NullPointerException there.
     */
    private File file;
    private LogicBlockCanvas logicBlockCanvas;
    private ErrorCorrectionInteraction errorCorrectionInteraction;
    private ImportChoicesInteraction importChoicesInteraction;
    private FileChooserAssistant fileChooserAssistant;
    private LockedFileListener lockedFileListener;
    
    public ReopenControlProgramAction(LanguageInfo languageInfo, File file, BlockingParent blockingParent, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, ControlProgramLord controlProgramLord, InternationalizationLord internationalizationLord, LogicBlockCanvas logicBlockCanvas, ErrorCorrectionInteraction errorCorrectionInteraction, ImportChoicesInteraction importChoicesInteraction, FileChooserAssistant fileChooserAssistant, LockedFileListener lockedFileListener)
    {
        // All resource keys are null because the label is the file path, set just below, not a
        // translated text.
        super(languageInfo, null, null, null, null, null);
        this.serviceDirector = serviceDirector;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.internationalizationLord = internationalizationLord;
        this.controlProgramLord = controlProgramLord;
        this.blockingParent = blockingParent;
        this.file = file;
        this.logicBlockCanvas = logicBlockCanvas;
        this.errorCorrectionInteraction = errorCorrectionInteraction;
        this.importChoicesInteraction = importChoicesInteraction;
        this.fileChooserAssistant = fileChooserAssistant;
        this.lockedFileListener = lockedFileListener;
        setText(file.getAbsolutePath());
    }
    /**
     * Ignores the requested language and always returns the absolute path, or null when there is
     * no file.
     */
    public String getText(LanguageInfo languageInfo)
    {
        if (file == null)
        {
            return null;
        }
        return file.getAbsolutePath();
    }
    public void actionPerformed(ActionEvent e)
    {
        SwingWorker worker = new SwingWorker()
            {
                public Object construct()
                {
                    // The service is looked up again on every reopen rather than cached.
                    FileSerializationService fileSerializationService = serviceDirector.getService(FileSerializationService.class);
                    // The interaction is told the file is of the Source type and gets the current
                    // application language.
                    SwingSpecificFileSerializeInUnknownInteraction interaction = new SwingSpecificFileSerializeInUnknownInteraction(blockingParent, FileTypeConstants.Source, file, internationalizationLord.getCurrentApplicationLanguageInfo(), logicBlockCanvas, errorCorrectionInteraction, importChoicesInteraction, fileChooserAssistant, controlProgramLord);
                    // Only these four serializer classes are tried for a file whose format is not
                    // known in advance.
                    Class[] allowedSerializer = {NativeSerializer.class, SymbolSerializer.class, NativeCompiledSerializer.class, XeikonSerializer.class};
                    // Passes the allowed serializers, the language, true, the interaction and the
                    // end-user serialization context. The returned program, or null, becomes the
                    // worker's value.
                    return fileSerializationService.serializeInUnknownFileType(allowedSerializer, internationalizationLord.getCurrentApplicationLanguageInfo(), true, interaction, internationalizationLord, SerializationContext.EndUser);
                }
                public void finished()
                {
                    ControlProgram newControlProgram = (ControlProgram)getValue();
                    // A null result leaves the current program unchanged.
                    if (newControlProgram == null)
                    {
                        return;
                    }
                    // The listener is told about a user-locked program before that program is made
                    // current.
                    if (newControlProgram.isLockedFromUser())
                    {
                        lockedFileListener.notifyFileIsLockedFromUser(newControlProgram);
                    }
                    controlProgramViewInfoLord.setCurrentControlProgram(newControlProgram);
                }
            };
        worker.start();
    }
}
