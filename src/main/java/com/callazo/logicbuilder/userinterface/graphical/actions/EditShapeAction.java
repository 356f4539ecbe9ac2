/*
 * Starts in-place editing of the wire or figure that has focus in the current logic block. The
 * action walks from the current view info to its control program and logic block, then to the
 * selection lord's focused object, and returns whenever one of these is missing. For a wire or
 * figure it asks the object's definition for an editor, has the UIEditorLord wrap that editor in
 * an interpreter, installs the interpreter in the EditorInterpretorLord and requests a repaint.
 * Any other focused type is ignored.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EditorInterpretorLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;

import java.awt.event.ActionEvent;

/**
 * Starts editing the focused wire or figure of the current logic block.
 */
public class EditShapeAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {

    private ControlProgramViewInfoLord controlProgramViewInfoLord;

    private EditorInteraction interaction;
    
    private InternationalizationLord internationalizationLord;
    
    private EditorInterpretorLord editorInterpretorLord;
    
    private UIEditorLord editorLord;
    
    public EditShapeAction(ControlProgramViewInfoLord controlProgramViewInfoLord, EditorInteraction interaction, InternationalizationLord language, EditorInterpretorLord editorInterpretorLord, UIEditorLord editorLord) {
        
    	// No mnemonic key is given, unlike most of the other menu actions.
    	super(language.getCurrentApplicationLanguageInfo(), "edit-shape-menu-item", "resources/toolbar/empty.gif", null, null, null);
        
    	this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.interaction = interaction;
        this.internationalizationLord = language;
        this.editorInterpretorLord = editorInterpretorLord;
        this.editorLord = editorLord;
        
    }

    public void actionPerformed(ActionEvent e) {
        
    	ControlProgramViewInfo controlProgramViewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();
    	
        if (controlProgramViewInfo == null) {
            return;
        }
        
        ControlProgram controlProgram = controlProgramViewInfo.getControlProgram();
        LogicBlock currentLogicBlock = controlProgramViewInfo.getCurrentLogicBlock();

        // Both are required: the editor is built from the block's logic list and the program's
        // undo lord.
        if ((controlProgram == null) || (currentLogicBlock == null)) {
            return;
        }

        Selectable selectable = currentLogicBlock.getSelectionLord().getFocusedObject();

        if (selectable == null) {
            return;
        }

        // Only wires and figures are edited this way; a focused object of any other type leaves
        // the action without effect.
        if ((selectable instanceof Wire) || (selectable instanceof Figure)) {
            
        	// Relies on both Wire and Figure implementing Definitionable; if either did not, this
        	// cast would throw ClassCastException.
        	Definitionable definitionable = (Definitionable)selectable;
            
            // The editor receives the block's logic list, the program's undo lord and the view's
            // value set identifier, with the program also passed as its own argument.
            DefinitionableEditor editor = definitionable.getDefinition().createEditor(currentLogicBlock.getLogicList(), definitionable, controlProgram.getUndoLord(), interaction, controlProgram, controlProgramViewInfo.getValueSetIdentifier());
            
            // Replaces whatever interpreter was installed before with one wrapping the new editor.
            editorInterpretorLord.setEditorInterpreter(editorLord.getEditorInterpretor(editor));
             
            // Requests a repaint so the newly installed editor's state is drawn.
            interaction.needsRepainting(null);
        }
    }
}
