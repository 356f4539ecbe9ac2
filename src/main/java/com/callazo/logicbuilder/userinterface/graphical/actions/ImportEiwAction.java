/*
 * Imports a control program from a file, allowing only the Xeikon serializer, and makes it the
 * current program. On first use it lazily fetches the FileSerializationService and builds a file
 * chooser with the all-files filter removed. It also builds a SwingSerializeInUnknownInteraction,
 * and all three are kept in fields for reuse. Each action installs a read-only description
 * provider on the chooser, then runs serializeInUnknownFileType inside a SwingWorker. A non-null
 * result is reported to the locked-file listener when it is locked from the user, added to the
 * recent files and set as current.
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
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.LockedFileListener;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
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

public class ImportEiwAction extends InternationalizedAbstractAction {
    private BlockingParent blockingParent;

    private FileSerializationService fileSerializationService;

    private ServiceDirector serviceDirector;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramLord controlProgramLord;
    private LanguageInfo languageInfo;
    private FileChooserAssistant fileChooserAssistant;
    private LogicBlockCanvas logicBlockCanvas;
    private ErrorCorrectionInteraction errorCorrectionInteraction;
    private LogicBuilderFileChooser chooser;
    private ImportChoicesInteraction importChoicesInteraction;

    /**
     * Restricts serializeInUnknownFileType to this single serializer class for this import.
     */
    private Class[] allowedSerializers = {
         XeikonSerializer.class
    };
    private SwingSerializeInUnknownInteraction swingSerializeInUnknownInteraction;
    private LockedFileListener lockedFileListener;
    private LanguageLocaleCorrelator languageLocaleCorrelator;

    public ImportEiwAction(BlockingParent blockingParent, ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramLord controlProgramLord, LanguageInfo languageInfo, FileChooserAssistant fileChooserAssistant, LogicBlockCanvas logicBlockCanvas, ErrorCorrectionInteraction errorCorrectionInteraction, ImportChoicesInteraction importChoicesInteraction, LockedFileListener lockedFileListener, LanguageLocaleCorrelator languageLocaleCorrelator) {
        super(languageInfo, "menu-import-eikon", "resources/toolbar/empty.gif", null, null, null);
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
    }

    /**
     * Invoked when an action occurs.
     *
     * @param e the event
     */
    public void actionPerformed(ActionEvent e) {
        // Looked up on the first click rather than in the constructor; later clicks reuse the same
        // instance.
        if (fileSerializationService == null) {
            fileSerializationService = serviceDirector.getService(FileSerializationService.class);
        }

        if (chooser == null) {
            chooser = new LogicBuilderFileChooser(FileTypeConstants.Source, languageInfo, fileChooserAssistant);
            // With the all-files filter removed, only the chooser's own source-file filters remain
            // selectable.
            chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
        }

        // Replaced on every click even though the chooser is reused. The provider reads
        // fileSerializationService, which is set above before the chooser can call it, and it
        // reports descriptions as not editable.
        chooser.setFileDescriptionInteraction(new FileDescriptionInteraction() {
            public String getDescription(File file) {
                return fileSerializationService.getDescriptionFromFile(file);
            }

            public boolean isEditable() {
                return false;
            }
        });

        // Created once and bound to the chooser built above, so the chooser must exist first;
        // later calls reuse this interaction and the same chooser.
        if (swingSerializeInUnknownInteraction == null) {
            swingSerializeInUnknownInteraction = new SwingSerializeInUnknownInteraction(blockingParent, languageInfo, logicBlockCanvas, errorCorrectionInteraction, importChoicesInteraction, chooser, controlProgramLord);
        }

        // construct performs the load and finished reads its result through getValue; the worker
        // does nothing until start is called.
        final SwingWorker worker = new SwingWorker() {
            public Object construct() {
                // Passes the import-only serializer list and the end-user serialization context
                // along with the shared interaction and locale correlator.
                return fileSerializationService.serializeInUnknownFileType(allowedSerializers, languageInfo, true, swingSerializeInUnknownInteraction, languageLocaleCorrelator, SerializationContext.EndUser);
            }

            public void finished() {
                final ControlProgram newControlProgram = (ControlProgram) getValue();
                // A null result means no program was produced, for example when the user does not
                // pick a file, and the current program is left unchanged.
                if (newControlProgram == null) {
                    return;
                }

                // A locked program is still opened; the listener is only notified, and the flow
                // continues.
                if (newControlProgram.isLockedFromUser()) {
                    lockedFileListener.notifyFileIsLockedFromUser(newControlProgram);
                }

                // The file is recorded in the recent list before the program becomes current.
                controlProgramViewInfoLord.addMostRecentlyUsedFile(newControlProgram.getFile());
                controlProgramViewInfoLord.setCurrentControlProgram(newControlProgram);

            }
        };
        worker.start();

    }

}
