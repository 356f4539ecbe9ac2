/*
 * Swing action that lets the user choose a file, loads it as a new control program and makes that
 * program current in the view. The serializer service, the file chooser and the serialize-in
 * interaction are created on first use and then reused across activations. The file-description
 * callback is replaced on every run. Loading runs in a SwingWorker: construct calls
 * serializeInUnknownFileType, limited to the serializer classes the application context allows.
 * finished then takes the returned program, reports a user lock, records the file as recently used
 * and sets the program current.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.LockedFileListener;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderFileChooser;
import com.callazo.logicbuilder.userinterface.graphical.interactions.FileDescriptionInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingSerializeInUnknownInteraction;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

public class OpenControlProgramAction  extends InternationalizedAbstractAction
{
    private BlockingParent blockingParent;
    private FileSerializationService fileSerializationService;
    private ServiceDirector serviceDirector;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramLord controlProgramLord;
    private LanguageInfo languageInfo;
    private FileChooserAssistant fileChooserAssistant;
    private LogicBlockCanvas logicBlockCanvas;
    private ErrorCorrectionInteraction errorCorrectionInteraction;
    /**
     * Created on the first activation and kept, so whatever state the chooser holds carries over
     * between opens.
     */
    private LogicBuilderFileChooser chooser;
    private ImportChoicesInteraction importChoicesInteraction;
    /**
     * Built once and bound to the chooser, so it can only be created after the chooser exists.
     */
    private SwingSerializeInUnknownInteraction swingSerializeInUnknownInteraction;
    private LockedFileListener lockedFileListener;
    private LanguageLocaleCorrelator languageLocaleCorrelator;
    private Foundation.ApplicationContext applicationContext;


    public OpenControlProgramAction(BlockingParent blockingParent, ServiceDirector serviceDirector,
                                    ControlProgramViewInfoLord controlProgramViewInfoLord,
                                    ControlProgramLord controlProgramLord, LanguageInfo languageInfo,
                                    FileChooserAssistant fileChooserAssistant,
                                    LogicBlockCanvas logicBlockCanvas,
                                    ErrorCorrectionInteraction errorCorrectionInteraction,
                                    ImportChoicesInteraction importChoicesInteraction,
                                    final LockedFileListener lockedFileListener,
                                    final LanguageLocaleCorrelator languageLocaleCorrelator,
                                    Foundation.ApplicationContext applicationContext)
    {
        super(languageInfo, "File-Open", "resources/toolbar/open.gif", "file-open-mnemonic", "open-controlprogram-tooltip", "open-accelerator");
        this.blockingParent = blockingParent;
        this.serviceDirector = serviceDirector;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramLord = controlProgramLord;
        this.languageInfo = languageInfo;
        this.fileChooserAssistant = fileChooserAssistant;
        this.logicBlockCanvas = logicBlockCanvas;
        this.errorCorrectionInteraction = errorCorrectionInteraction;
        this.importChoicesInteraction = importChoicesInteraction;
        this.lockedFileListener = lockedFileListener;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
        this.applicationContext = applicationContext;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Looked up lazily on first use and cached for later activations.
        if (fileSerializationService == null)
            fileSerializationService = serviceDirector.getService(FileSerializationService.class);

        if (chooser == null)
        {
            chooser = new LogicBuilderFileChooser(FileTypeConstants.Source, languageInfo, fileChooserAssistant);
            // Dropping the accept-all filter leaves only the filters set up for
            // FileTypeConstants.Source in the chooser's filter list.
            chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
        }
        // Reinstalled on each activation; descriptions come from the serialization service reading
        // the file, and isEditable false marks them read-only.
        chooser.setFileDescriptionInteraction(new FileDescriptionInteraction()
        {
            public String getDescription(File file)
            {
                return fileSerializationService.getDescriptionFromFile(file);
            }

            public boolean isEditable()
            {
                return false;
            }
        });

        // Created after the chooser because its constructor takes the chooser; later activations
        // reuse this instance.
        if (swingSerializeInUnknownInteraction == null)
            swingSerializeInUnknownInteraction = new SwingSerializeInUnknownInteraction(blockingParent, languageInfo, logicBlockCanvas, errorCorrectionInteraction, importChoicesInteraction, chooser, controlProgramLord);

        SwingWorker worker = new SwingWorker()
        {
            public Object construct()
            {
                // The allowed list is re-read on each open and copied into an array, because
                // serializeInUnknownFileType takes an array; new Class[n] yields a raw array,
                // hence the unchecked assignment.
                List<Class<? extends FileSerializer>> allowedSerializerList = applicationContext.getInFileSerializers();
                Class<? extends FileSerializer>[] allowedSerializers = allowedSerializerList.toArray(new Class[allowedSerializerList.size()]);

                // Whatever this returns becomes the worker's value; finished treats a null result
                // as nothing loaded.
                return fileSerializationService.serializeInUnknownFileType(allowedSerializers, languageInfo, true, swingSerializeInUnknownInteraction, languageLocaleCorrelator, SerializationContext.EndUser);

            }

            // Runs after construct returns and reads its result through getValue.
            public void finished()
            {
                ControlProgram newControlProgram = (ControlProgram)getValue();
                if (newControlProgram == null)
                    return;

                // A program locked from the user is still opened; the listener is told before the
                // program becomes current.
                if (newControlProgram.isLockedFromUser())
                    lockedFileListener.notifyFileIsLockedFromUser(newControlProgram);

                // The file goes onto the recently used list before the program is made current.
                controlProgramViewInfoLord.addMostRecentlyUsedFile(newControlProgram.getFile());
                controlProgramViewInfoLord.setCurrentControlProgram(newControlProgram);
            }

        };
        // Starts the background load; actionPerformed returns at once and the rest happens in
        // finished.
        worker.start();
    }
}
