package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GlobalKeyManager;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.MoveService;
import com.callazo.logicbuilder.foundation.services.ReroutingMoveEditor;
import com.callazo.logicbuilder.foundation.services.SelectionEditor;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.editor.ProxyUIEditorInterpreter;
import com.callazo.logicbuilder.userinterface.graphical.editor.SelectionUIEditorInterpreter;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorInterpreter;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;

import java.awt.Point;

/**
 * The one editor interpreter the canvas talks to. It forwards painting and mouse/key input to
 * the interpreter of the current editing operation (adding a microblock, drawing a wire,
 * moving ...). When an operation stops, or when another control program or logic page becomes
 * active, it goes back to selecting on the current logic block. It is also the EditorInteraction
 * the editors report repaint regions to.
 */
public class MasterEditorInterpreter extends ProxyUIEditorInterpreter implements EditorInterpretorLord, EditorInteraction, ActiveControlProgramObserver
{
    private ServiceDirector serviceDirector;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private UIEditorLord editorLord;
    private LogicBlockCanvas logicBlockCanvas;
    private InternationalizationLord internationalizationLord;
    private ControlProgramUI controlProgramUI;
    private ActionLord actionLord;
    private PropertyEditorLord propertyEditorLord;
    private ValueSetService valueSetService;
    private GlobalKeyManager globalKeyManager;
    private AdderAndEditor adderAndEditor;
    private Librarian librarian;
    private LogicBuilderBackgroundValidationEditor backgroundValidationEditor;
    private Point leftPressPoint;

    public void initialize(ActionLord actionLord, ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord,
                           UIEditorLord editorLord, LogicBlockCanvas logicBlockCanvas, PropertyEditorLord propertyEditorLord,
                           ValueSetService valueSetService, InternationalizationLord internationalizationLord,
                           GlobalKeyManager globalKeyManager, ControlProgramUI controlProgramUI, AdderAndEditor adderAndEditor,
                           Librarian librarian, LogicBuilderBackgroundValidationEditor backgroundValidationEditor)
    {
        this.actionLord = actionLord;
        this.serviceDirector = serviceDirector;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.editorLord = editorLord;
        this.logicBlockCanvas = logicBlockCanvas;
        this.propertyEditorLord = propertyEditorLord;
        this.valueSetService = valueSetService;
        this.internationalizationLord = internationalizationLord;
        this.globalKeyManager = globalKeyManager;
        this.controlProgramUI = controlProgramUI;
        this.adderAndEditor = adderAndEditor;
        this.librarian = librarian;
        this.backgroundValidationEditor = backgroundValidationEditor;
        // Ends by installing the selection interpreter, so the canvas has an interpreter as soon
        // as initialize returns.
        startSelecting();
    }

    public ControlProgram getCurrentControlProgram()
    {
        return controlProgramViewInfoLord == null ? null : controlProgramViewInfoLord.getCurrentControlProgram();
    }

    public LanguageInfo getLanguageInfo()
    {
        return internationalizationLord.getCurrentApplicationLanguageInfo();
    }

    /**
     * @return the interpreter for the editor, already given the editor
     */
    public UIEditorInterpreter getEditorInterpretor(DefinitionableEditor editor)
    {
        return editorLord.getEditorInterpretor(editor);
    }

    /**
     * Makes the interpreter the current one; null goes back to selecting.
     */
    public void setEditorInterpreter(UIEditorInterpreter uiEditorInterpreter)
    {
        if (uiEditorInterpreter == null)
        {
            startSelecting();
            return;
        }
        // A non-null interpreter replaces the current one directly, and the canvas is repainted to
        // show it.
        setUiEditorInterpreter(uiEditorInterpreter);
        if (logicBlockCanvas != null)
            logicBlockCanvas.repaint();
    }

    /**
     * Installs a selection editor on the current logic block, or the do-nothing interpreter when
     * no logic block is shown.
     */
    private void startSelecting()
    {
        // Before initialize there is no editor lord, so nothing is installed.
        if (editorLord == null)
            return;
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        UIEditorInterpreter interpreter = null;
        if (logicBlock != null)
        {
            // A new selection editor is made on every call, with this object as its
            // EditorInteraction, so its repaints and its end come back here.
            SelectionEditor selectionEditor = serviceDirector.getService(SelectionService.class)
                .createSelectionEditor(this, logicBlock.getLogicList(), logicBlock.getSelectionLord());
            interpreter = editorLord.getEditorInterpretor(selectionEditor);
        }
        // Used when there is no logic block or the lord gives no interpreter for the editor, so
        // the proxy always has an interpreter.
        if (interpreter == null)
            interpreter = editorLord.getNoopUIEditorInterpreter();
        setUiEditorInterpreter(interpreter);
        if (logicBlockCanvas != null)
            logicBlockCanvas.repaint();
    }

    @Override
    public void mousePressed(Point p, boolean rightButton)
    {
        // Only a left press is remembered; a right press clears it, so a right drag never starts a
        // move.
        leftPressPoint = rightButton ? null : p;
        super.mousePressed(p, rightButton);
    }

    /**
     * A left drag that starts on an item the press selected moves the selection: the selection is
     * settled as on a release, and a move starts from the press point.
     */
    @Override
    public void mouseDragged(Point p, boolean rightButton)
    {
        Point from = leftPressPoint;
        // Cleared on the first drag, so only the first drag after a press can start a move; later
        // drags go straight to the current interpreter.
        leftPressPoint = null;
        if (from != null && getUiEditorInterpreter() instanceof SelectionUIEditorInterpreter
            && ((SelectionUIEditorInterpreter) getUiEditorInterpreter()).wasSelectionMadeOnLastMousePress())
        {
            // The selection interpreter gets a release at the drag point, so its selection is
            // settled before the move editor reads the selection lord.
            getUiEditorInterpreter().mouseReleased(p, false);
            LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
            ControlProgram controlProgram = getCurrentControlProgram();
            ReroutingMoveEditor moveEditor = serviceDirector.getService(MoveService.class).move(logicBlock.getLogicList(),
                controlProgram.getUndoLord(), logicBlock.getSelectionLord(), this, controlProgram);
            // When no move editor is returned, the selection interpreter keeps handling the drag
            // below.
            if (moveEditor != null)
            {
                setEditorInterpreter(getEditorInterpretor(moveEditor));
                // The move interpreter gets a press at the original point, so it sees the press
                // there followed by this drag.
                super.mousePressed(from, false);
            }
        }
        super.mouseDragged(p, rightButton);
    }

    /**
     * The release goes to the current operation first, then to the property editor, which opens
     * the focused object's properties on a double click.
     */
    @Override
    public void mouseReleased(Point p, boolean rightButton)
    {
        super.mouseReleased(p, rightButton);
        propertyEditorLord.mouseReleased(p, rightButton);
    }

    public void needsRepainting(DirtyRegion repaintRegion)
    {
        // Without a program UI, repaint requests are dropped.
        if (controlProgramUI != null)
            controlProgramUI.needsRepainting(repaintRegion);
    }

    /**
     * The current operation is over: repaint what it changed and go back to selecting.
     */
    public void editingStopped(DirtyRegion modifiedRegion)
    {
        // Repaint first, then queue validation, then go back to selecting; the stopped editor's
        // interpreter is replaced last.
        needsRepainting(modifiedRegion);
        ControlProgram controlProgram = getCurrentControlProgram();
        // Every finished operation queues the current program for validation.
        if (backgroundValidationEditor != null && controlProgram != null)
            backgroundValidationEditor.validateLater(controlProgram);
        startSelecting();
    }

    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
    {
        // Any operation running on the previous program or page is replaced by selecting on the
        // new current logic block.
        startSelecting();
    }

    public void availableControlProgramsChanged()
    {
        // nothing to do
    }

    @Override
    public void languageInfoChanged(LanguageInfo applicationLanguageInfo)
    {
        // Only the canvas is given the new language info.
        if (logicBlockCanvas != null)
            logicBlockCanvas.setApplicationLanguageInfo(applicationLanguageInfo);
    }
}
