/*
 * Builds DragAndDropEditor instances. It supplies the control program lord, librarian and service
 * director it was constructed with, and takes the per-window collaborators as arguments. The
 * MergeService is looked up from the service director on every call, so each editor receives
 * whatever instance the director returns at that moment.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.LockedFileListener;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;

/**
 * Creates the editors used for drag and drop.
 *
 */
public class DragAndDropService
{
    /**
     * These three are shared by every editor this service creates; each editor's other
     * dependencies come from the createDragAndDropEditor call.
     */
    private ControlProgramLord controlProgramLord;
    private Librarian librarian;
    private ServiceDirector serviceDirector;

    public DragAndDropService(ControlProgramLord controlProgramLord, Librarian librarian, ServiceDirector serviceDirector)
    {
        this.controlProgramLord = controlProgramLord;
        this.librarian = librarian;
        this.serviceDirector = serviceDirector;
    }

    /**
     * Every call returns a new editor with its own drag state and file list, so separate windows
     * or views do not share drops.
     */
    public DragAndDropEditor createDragAndDropEditor(LanguageLocaleCorrelator languageLocaleCorrelator,
		                                             LockedFileListener lockedFileListener,
                                                     EditorInteraction editorInteraction,
                                                     StatusDisplay statusDisplay,
		                                             DragAndDropEditor.DragAndDropInteraction dragAndDropInteraction,
		                                             TemplateMarker templateMarker,
		                                             FormatVersion formatVersion)
    {
        // Looked up per call rather than stored, and handed to the editor's constructor.
        MergeService mergeService = serviceDirector.getService(MergeService.class);
        final DragAndDropEditor editor = new DragAndDropEditor(controlProgramLord,
                                                               librarian,
                                                               statusDisplay,
                                                               editorInteraction,
                                                               lockedFileListener,
                                                               serviceDirector,
                                                               languageLocaleCorrelator,
                                                               mergeService,
                                                               dragAndDropInteraction,
                                                               templateMarker,
                                                               formatVersion);
        return editor;
    }
}
