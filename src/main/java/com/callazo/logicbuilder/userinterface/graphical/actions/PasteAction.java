/*
 * Pastes into the logic block currently shown: when triggered, it captures the current control
 * program, logic block and application language, then runs the paste through a SwingWorker. The
 * paste service builds a MergeEditor in construct(), and finished() reads it back through
 * getValue(). It wraps that editor in a UI editor interpreter, makes it the active interpreter and
 * sends it one mouse move at the pointer's current position. A nested interaction object carries
 * serialization callbacks to the canvas error-handling base class and closes a progress dialog if
 * one was opened.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.ProgressDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.MergeEditor;
import com.callazo.logicbuilder.foundation.services.PasteService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.EditorInterpretorLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvasSerializeErrorInteraction;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorInterpreter;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingMergeInteraction;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The constructor fills every field except pasteService and swingMergeInteraction; those two stay
 * null until the first actionPerformed creates them, and later pastes reuse them.
 */
public class PasteAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable
{
    /**
     * Looked up from the service director on first use, not in the constructor.
     */
    private PasteService pasteService;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private UIEditorLord uiEditorLord;
    private EditorInterpretorLord editorInterpretorLord;
    private EditorInteraction interaction;
    private InternationalizationLord internationalizationLord;
    private ErrorCorrectionInteraction errorCorrectionInteraction;
    private ControlProgramLord controlProgramLord;
    private BlockingParent blockingParent;
    private ControlProgramUI controlProgramUI;
    private ServiceDirector serviceDirector;
    /**
     * Built on first paste from blockingParent's window and the shared view and UI objects, then
     * kept for the action's lifetime.
     */
    private SwingMergeInteraction swingMergeInteraction;

    public PasteAction(BlockingParent blockingParent, UIEditorLord uiEditorLord, EditorInterpretorLord editorInterpretorLord, EditorInteraction interaction, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramUI controlProgramUI, ServiceDirector serviceDirector, InternationalizationLord internationalizationLord, ErrorCorrectionInteraction errorCorrectionInteraction, ControlProgramLord controlProgramLord)
    {
        // The label "Paste", the toolbar icon path and the mnemonic, tooltip and accelerator keys
        // are resolved in the application language current at construction time.
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "Paste", "resources/toolbar/paste.gif", "paste-mnemonic", "paste-tooltip", "paste-accelerator");
        this.blockingParent = blockingParent;
        this.controlProgramUI = controlProgramUI;
        this.serviceDirector = serviceDirector;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.uiEditorLord = uiEditorLord;
        this.editorInterpretorLord = editorInterpretorLord;
        this.interaction = interaction;
        this.internationalizationLord = internationalizationLord;
        this.errorCorrectionInteraction = errorCorrectionInteraction;
        this.controlProgramLord = controlProgramLord;
    }
    public void actionPerformed(ActionEvent e)
    {
        // Only the first paste queries the service director; every later paste reuses the cached
        // service.
        if (pasteService == null)
        {
            pasteService = serviceDirector.getService(PasteService.class);
        }
        // The program and block are held in final locals, so the worker pastes into whatever was
        // current when the action fired, even if the view changes while it runs.
        final ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // With no open program or no current block there is nothing to paste into, so the action
        // returns before creating the worker.
        if (currentControlProgram == null)
        {
            return;
        }
        final LogicBlock currentLogicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (currentLogicBlock == null)
        {
            return;
        }
        if (swingMergeInteraction  == null)
        {
            swingMergeInteraction = new SwingMergeInteraction(blockingParent.getWindow(), controlProgramUI, controlProgramViewInfoLord, serviceDirector, internationalizationLord);
        }
        // Read once here, so the interaction and the paste service get the same language for this
        // paste.
        final LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        SwingWorker worker = new SwingWorker()
            {
                public Object construct()
                {
                    // A new interaction is built for each paste, so its progress dialog and
                    // completion flag never carry over from an earlier paste.
                    PasteActionInteraction pasteInteraction = new PasteActionInteraction(blockingParent, languageInfo, controlProgramUI.getLogicBlockCanvas(), errorCorrectionInteraction, controlProgramLord);
                    // The service gets the current program, its value-set and undo lords, the
                    // merge interaction and the editor interaction, and returns a MergeEditor.
                    // That result, which may be null, becomes the worker's value.
                    MergeEditor editor = pasteService.paste(pasteInteraction, swingMergeInteraction, currentControlProgram, currentLogicBlock, currentControlProgram.getValueSetLord(), languageInfo, currentControlProgram.getUndoLord(), currentControlProgram, interaction, internationalizationLord);
                    return editor;
                }
                public void finished()
                {
                    MergeEditor editor = (MergeEditor)getValue();
                    // A null editor means nothing is to be placed, so the active interpreter is
                    // left unchanged.
                    if (editor == null)
                    {
                        return;
                    }
                    // The interpreter for this editor is installed as the active one before it
                    // receives any mouse input.
                    UIEditorInterpreter uiEditorInterpreter = uiEditorLord.getEditorInterpretor(editor);
                    editorInterpretorLord.setEditorInterpreter(uiEditorInterpreter);
                    // The pointer location is in screen coordinates and is converted to
                    // control-program coordinates. A synthetic move with false as its flag gives
                    // the new editor a position at once, without waiting for the user to move the
                    // mouse.
                    PointerInfo pointerInfo = MouseInfo.getPointerInfo();
                    Point point = controlProgramUI.getLogicBlockCanvas().convertPointFromScreenToControlProgramCoordinates(pointerInfo.getLocation());
                    uiEditorInterpreter.mouseMoved(point, false);
                }
            };
        worker.start();
    }
    /**
     * Serialization callback object for one paste; it keeps the canvas error handling of its base
     * class and adds an optional progress dialog.
     */
    private class PasteActionInteraction extends LogicBlockCanvasSerializeErrorInteraction implements PasteService.PasteInteraction
    {
        /**
         * Remains null unless displayProgressDialog created it; notifySerializationComplete checks
         * for that before closing it.
         */
        private ProgressDialog progressDialog;
        private boolean isComplete = false;
        private Timer timer;
        public PasteActionInteraction(BlockingParent blockingParent, LanguageInfo languageInfo, LogicBlockCanvas logicBlockCanvas, ErrorCorrectionInteraction errorCorrectionInteraction, ControlProgramLord controlProgramLord)
        {
            super(blockingParent, languageInfo, logicBlockCanvas, errorCorrectionInteraction, controlProgramLord);
        }
        /**
         * Nothing happens when serialization starts; in particular no progress dialog is opened
         * here.
         */
        public void notifySerializationStarted(String informationAboutSerialization)
        {
        }
        /**
         * Stops the timer first. If the paste is already marked complete it returns without
         * showing anything; otherwise it creates the dialog and waits until it has been shown.
         */
        private void displayProgressDialog()
        {
            timer.stop();
            if (isComplete)
            {
                return;
            }
            progressDialog = new ProgressDialog(PasteAction.this.blockingParent, languageInfo);
            try
            {
                // invokeAndWait blocks the caller until the dialog is shown, so progressDialog is
                // visible before this method returns.
                SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            progressDialog.setTitle("Pasting_Progress_Title");
                            progressDialog.setDescription(null);
                            progressDialog.show();
                        }
                    });
            }
            catch (Throwable e)
            {
                // An interruption or a failure inside run() is only printed; the paste itself goes
                // on.
                e.printStackTrace();
            }
        }
        /**
         * Closes the progress dialog only if one was created, then lets the base class finish its
         * canvas handling for the pasted program.
         */
        public void notifySerializationComplete(ControlProgram controlProgram)
        {
            if (progressDialog != null)
            {
                progressDialog.close();
            }
            super.notifySerializationComplete(controlProgram);
        }
    }
}
