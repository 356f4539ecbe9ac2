/*
 * Starts add and edit sessions for definitionable items in the graphical editor. Each path reads
 * the current control program and logic block, gets a DefinitionableEditor from a Definition or
 * from the caller, and wraps it in a UI interpreter through the UIEditorLord. That interpreter is
 * then made the active one in the EditorInterpretorLord. When any needed piece of context is
 * missing, the call ends quietly with no editor started.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorInterpreter;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;

public class AdderAndEditor implements DefinitionableAdderAndEditor {
    private InternationalizationLord internationalizationLord;
    private ServiceDirector serviceDirector;
    private ControlProgramUI controlProgramUI;
    /**
     * Source of the current control program, logic block and view info that both the add and edit
     * paths read.
     */
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private EditorInterpretorLord editorInterpreterLord;
    private EditorInteraction interaction;
    private UIEditorLord editorLord;
    private Foundation.ApplicationContext applicationContext;

    public AdderAndEditor(ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, EditorInterpretorLord editorInterpretorLord, UIEditorLord editorLord,  InternationalizationLord internationalizationLord, EditorInteraction interaction, ControlProgramUI controlProgramUI, Foundation.ApplicationContext applicationContext) {
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.editorInterpreterLord = editorInterpretorLord;
        this.editorLord = editorLord;
        this.interaction = interaction;
        this.internationalizationLord = internationalizationLord;
        this.serviceDirector = serviceDirector;
        this.controlProgramUI = controlProgramUI;
        this.applicationContext = applicationContext;
    }

    /**
     * Returns null and installs nothing when the definition is null, no control program or logic
     * block is current, the block's logic is fully grouped, or the definition creates no editor.
     * Otherwise the new interpreter is both installed and returned.
     */
    public UIEditorInterpreter addFromDefinition(Definition definition) {
        if (definition == null)
            return null;

        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        if (controlProgram == null)
            return null;

        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null)
            return null;

        if (logicBlock.getLogicList().getGroupings().isLogicFullyGrouped())
            return null;

        // The add editor is given the program's undo lord, resource director, graphic info and
        // default value set identifier. The control program object itself is passed in four
        // parameter positions.
        DefinitionableEditor generalEditor = definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, interaction, controlProgram, controlProgram.getValueSetLord().getDefaultValueSetIdentifier(), controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), applicationContext, controlProgram, controlProgram);

        if (generalEditor == null)
            return null;

        UIEditorInterpreter uiEditorInterpreter = editorLord.getEditorInterpretor(generalEditor);
        editorInterpreterLord.setEditorInterpreter(uiEditorInterpreter);

        return uiEditorInterpreter;
    }

    /**
     * Starts an edit only when view info, a control program, a logic block and a focused selection
     * all exist; otherwise it returns silently. Unlike adding, it reads the program and block from
     * the current view info.
     */
    public void editFromDefinitionable(Definitionable definitionable) {
        if (definitionable == null)
            return;

        ControlProgramViewInfo controlProgramViewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();
        if (controlProgramViewInfo == null)
            return;

        ControlProgram controlProgram = controlProgramViewInfo.getControlProgram();
        if (controlProgram == null)
            return;

        LogicBlock logicBlock = controlProgramViewInfo.getCurrentLogicBlock();
        if (logicBlock == null)
            return;

        SelectionLord selectionLord = logicBlock.getSelectionLord();

        Selectable selectable = selectionLord.getFocusedObject();
        if (selectable == null)
            return;

        Definition definition = definitionable.getDefinition();

        // The editor works on the block's logic list and uses the view's current value set
        // identifier, not the program's default.
        DefinitionableEditor generalEditor = definition.createEditor(logicBlock.getLogicList(), definitionable, controlProgram.getUndoLord(),
                interaction, controlProgram, controlProgramViewInfo.getValueSetIdentifier());

        editorInterpreterLord.setEditorInterpreter(editorLord.getEditorInterpretor(generalEditor));
    }

    /**
     * Attaches this object's interaction before wrapping, so an editor built elsewhere uses the
     * same interaction as the editors created here.
     */
    public void startEditing(DefinitionableEditor editor) {
        editor.setInteraction(interaction);
        editorInterpreterLord.setEditorInterpreter(editorLord.getEditorInterpretor(editor));
    }
}
