/*
 * Starts an add-on move on the editor's current control program and ties its outcome to an undo
 * operation. startMoveInteraction builds a MoveContextImpl around a wrapped control program
 * created with a new undo operation named by the action description. It then lets the initiator
 * set the items, builds a selection move editor for those items, and installs a
 * MoveAddonUIEditorInterpreter as the active editor interpreter. Completion runs the caller's
 * completer, and cancellation undoes the last operation permanently; both then disable the
 * registry made for this move. The initiator must run before the interpreter is built, because the
 * logic list is made from the items it sets.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui.movement;

import com.callazo.addonsupport.logicbuilder.ActionException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItem;
import com.callazo.addonsupport.logicbuilder.impl.LogicApiObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.FigureImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.LabelImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.MicroblockImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.WireImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.DisablingUndoListRegistry;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.DisablingUndoListRegistryFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.UndoListOperation;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.UndoListOperationFactory;
import com.callazo.addonsupport.logicbuilder.ui.movement.MoveContext;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.services.MoveEditor;
import com.callazo.logicbuilder.userinterface.graphical.MasterEditorInterpreter;
import com.callazo.logicbuilder.userinterface.graphical.editor.MoveUIEditorInterpreter;

import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class MoveInteractionFactory {
    private LogicApiObjectFactory logicApiObjectFactory;
    private DisablingUndoListRegistryFactory disablingUndoListRegistryFactory;
    private UndoListOperationFactory undoListOperationFactory;
    private MasterEditorInterpreter masterEditorInterpreter;

    public MoveInteractionFactory(MasterEditorInterpreter masterEditorInterpreter,
                                  LogicApiObjectFactory logicApiObjectFactory,
                                  DisablingUndoListRegistryFactory disablingUndoListRegistryFactory,
                                  UndoListOperationFactory undoListOperationFactory) {
        this.masterEditorInterpreter = masterEditorInterpreter;
        this.logicApiObjectFactory = logicApiObjectFactory;
        this.disablingUndoListRegistryFactory = disablingUndoListRegistryFactory;
        this.undoListOperationFactory = undoListOperationFactory;
    }

    public MoveContextImpl startMoveInteraction(@NotNull String actionDescription, Consumer<MoveContext> initiator, Consumer<MoveContext> completer) throws ActionException {
        ControlProgram currentControlProgram = masterEditorInterpreter.getCurrentControlProgram();
        // Nothing is created when no control program is open; the caller gets an ActionException.
        if(currentControlProgram == null) throw new ActionException("Failed to find a current control program");
        MoveContextImpl newContext = createMoveContext(actionDescription, currentControlProgram, completer);
        // Runs before the move editor is built, since createLogicList reads the items the
        // initiator sets; with no initiator, the item list stays empty.
        if (initiator != null)
            initiator.accept(newContext);
        MoveAddonUIEditorInterpreter moveInterpreter = createMoveInterpreter(newContext);
        // Installing the interpreter is the last step; from here, mouse and key input drive the
        // move until finished() completes or cancels the context.
        masterEditorInterpreter.setEditorInterpreter(moveInterpreter);
        return newContext;
    }

    @NotNull
    private MoveContextImpl createMoveContext(@NotNull String actionDescription, ControlProgram currentControlProgram, Consumer<MoveContext> completer) {
        // A fresh registry per move is shared by the undo operation and by both end callbacks
        // below.
        DisablingUndoListRegistry disablingUndoListRegistry = disablingUndoListRegistryFactory.create();
        // Created with the action description and this move's registry, then handed to the wrapped
        // control program.
        UndoListOperation undoListOperation = undoListOperationFactory.createOneMementoForMultipleOperations(actionDescription, disablingUndoListRegistry);
        ControlProgramImpl controlProgram = logicApiObjectFactory.create(currentControlProgram, undoListOperation);
        Consumer<MoveContext> newCompleter = createCompleteOperation(completer, disablingUndoListRegistry);
        Consumer<MoveContext> newCanceler = createCancelOperation(controlProgram, disablingUndoListRegistry);

        return new MoveContextImpl(controlProgram, newCompleter, newCanceler);
    }

    @NotNull
    private Consumer<MoveContext> createCompleteOperation(Consumer<MoveContext> completer, DisablingUndoListRegistry disablingUndoListRegistry) {
        return moveContext -> {
            // The caller's completer may be null; the registry is disabled in either case, after
            // the completer has run.
            if (completer != null)
                completer.accept(moveContext);
            disablingUndoListRegistry.disableAll();
        };
    }

    @NotNull
    private Consumer<MoveContext> createCancelOperation(ControlProgramImpl controlProgram, DisablingUndoListRegistry disablingUndoListRegistry) {
        return moveContext -> {
            // Cancel reverts the last operation of the wrapped program's context permanently, then
            // disables the registry.
            controlProgram.getContext().undoLastOperationPermanently();
            disablingUndoListRegistry.disableAll();
        };
    }

    @NotNull
    private MoveAddonUIEditorInterpreter createMoveInterpreter(MoveContextImpl moveContext) {
        MoveEditor moveEditor = createMoveEditor(moveContext);
        // The cast requires the master interpreter to return a MoveUIEditorInterpreter for a move
        // editor; otherwise a ClassCastException is thrown here.
        MoveUIEditorInterpreter moveInterpreter = (MoveUIEditorInterpreter) masterEditorInterpreter.getEditorInterpretor(moveEditor);
        LanguageInfo languageInfo = masterEditorInterpreter.getLanguageInfo();
        return new MoveAddonUIEditorInterpreter(languageInfo, moveEditor, moveInterpreter, moveContext);
    }

    @NotNull
    private MoveEditor createMoveEditor(MoveContextImpl moveContext) {
        LogicList logicList = createLogicList(moveContext);
        // The context's field is declared as ControlProgramImpl, so this cast always holds.
        ControlProgramImpl controlProgramImpl = (ControlProgramImpl) moveContext.getControlProgram();
        LogicBlock logicBlock = controlProgramImpl.getControlProgram().getLogicBlock();
        MoveEditor moveEditor = controlProgramImpl.getContext().createSelectionMoveEditor(logicList, logicBlock);
        moveEditor.setInteraction(masterEditorInterpreter);
        // The editor starts at the top-left corner of the smallest rectangle around the items.
        moveEditor.setStartingLocation(logicList.calculateSmallestRectangle(false).getLocation());
        return moveEditor;
    }

    @NotNull
    private LogicList createLogicList(@NotNull MoveContextImpl moveContext) {
        List<LogicItem> itemsToMove = moveContext.getLogicItems();
        LogicList logicList = new LogicListInstance();
        // Each wrapper is unwrapped to its source and added by type; any other LogicItem type ends
        // the start with an IllegalArgumentException before an interpreter is installed.
        for (LogicItem logicItem : itemsToMove) {
            if (logicItem instanceof MicroblockImpl)
                logicList.addMicroblock(((MicroblockImpl) logicItem).getSource());
            else if (logicItem instanceof WireImpl)
                logicList.addWire(((WireImpl) logicItem).getSource());
            else if (logicItem instanceof LabelImpl)
                logicList.addLabel(((LabelImpl) logicItem).getSource());
            else if (logicItem instanceof FigureImpl)
                logicList.addFigure(((FigureImpl) logicItem).getSource());
            else
                throw new IllegalArgumentException("Logic Item " + logicItem + " is an unknown type");
        }
        return logicList;
    }
}
