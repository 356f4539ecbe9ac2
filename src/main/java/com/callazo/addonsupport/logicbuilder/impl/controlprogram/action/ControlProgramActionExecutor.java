/*
 * Runs add-on actions against a control program so that the edits made during one call are grouped
 * under one undo operation. Each execute overload follows the same path. It creates a fresh
 * DisablingUndoListRegistry and builds an UndoListOperation from it plus either a description or a
 * CompoundMemento. It then wraps the raw ControlProgram in a ControlProgramImpl bound to that
 * operation, optionally wraps a LogicBlock on top, runs the action, and calls disableAll in a
 * finally block. initialize must be called before any execute, because the wrapper factory is only
 * set there.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.action;

import com.callazo.addonsupport.logicbuilder.ActionException;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramAction;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramActionResult;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicAction;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicActionResult;
import com.callazo.addonsupport.logicbuilder.impl.LogicApiObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.LogicImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.DisablingUndoListRegistry;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.DisablingUndoListRegistryFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.UndoListOperation;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.UndoListOperationFactory;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;

import org.jetbrains.annotations.NotNull;

public class ControlProgramActionExecutor {
    /**
     * Assigned only in initialize, not in the constructor, so it is null until then and any
     * execute would fail with a NullPointerException at the wrapper-creation step.
     */
    @NotNull
    private LogicApiObjectFactory logicApiObjectFactory;
    @NotNull
    private DisablingUndoListRegistryFactory disablingUndoListRegistryFactory;
    @NotNull
    private UndoListOperationFactory undoListOperationFactory;

    public ControlProgramActionExecutor(@NotNull DisablingUndoListRegistryFactory disablingUndoListRegistryFactory,
                                        @NotNull UndoListOperationFactory undoListOperationFactory) {
        this.disablingUndoListRegistryFactory = disablingUndoListRegistryFactory;
        this.undoListOperationFactory = undoListOperationFactory;
    }

    /**
     * Supplies the factory that every execute uses to wrap programs and logic blocks; calling it
     * again replaces the factory for later calls.
     */
    public void initialize(@NotNull LogicApiObjectFactory logicApiObjectFactory) {
        this.logicApiObjectFactory = logicApiObjectFactory;
    }

    public <R> R execute(@NotNull ControlProgram controlProgram,
                         @NotNull ControlProgramActionResult<R> controlProgramAction,
                         @NotNull String actionDescription) throws ActionException {
        // A new registry per call, so calls never share one; this same instance is given to the
        // undo operation below and is the one disabled in the finally block.
        DisablingUndoListRegistry disablingUndoListRegistry = disablingUndoListRegistryFactory.create();
        // The description and registry go into one operation, which is then handed to the wrapper,
        // so the action reaches the program only through an object bound to this call's operation.
        UndoListOperation undoListOperation = undoListOperationFactory.createOneMementoForMultipleOperations(actionDescription, disablingUndoListRegistry);

        ControlProgramImpl controlProgramImpl = logicApiObjectFactory.create(controlProgram, undoListOperation);

        R result;
        try {
            // If the action throws ActionException or a runtime exception, the finally block still
            // runs disableAll, and the exception propagates with no result returned.
            result = controlProgramAction.execute(controlProgramImpl);
        } finally {
            // Runs on success and failure alike, so the registry is disabled before control
            // returns to the caller either way.
            disablingUndoListRegistry.disableAll();
        }

        return result;
    }

    /**
     * Same steps as the result-returning overload above, for actions that produce no value.
     */
    public void execute(@NotNull ControlProgram controlProgram,
                        @NotNull ControlProgramAction controlProgramAction,
                        @NotNull String actionDescription) throws ActionException {
        DisablingUndoListRegistry disablingUndoListRegistry = disablingUndoListRegistryFactory.create();
        UndoListOperation undoListOperation = undoListOperationFactory.createOneMementoForMultipleOperations(actionDescription, disablingUndoListRegistry);

        ControlProgramImpl controlProgramImpl = logicApiObjectFactory.create(controlProgram, undoListOperation);

        try {
            controlProgramAction.execute(controlProgramImpl);
        } finally {
            disablingUndoListRegistry.disableAll();
        }
    }

    /**
     * Variant where the undo operation is built from an existing CompoundMemento instead of a text
     * description, and the action is handed that operation alongside the wrapper.
     */
    public void execute(@NotNull ControlProgram controlProgram,
                        @NotNull CompoundMementoBasedAction action,
                        @NotNull CompoundMemento compoundMemento) throws ActionException {
        DisablingUndoListRegistry disablingUndoListRegistry = disablingUndoListRegistryFactory.create();
        UndoListOperation undoListOperation = undoListOperationFactory.createOneMementoForMultipleOperations(compoundMemento, disablingUndoListRegistry);

        ControlProgramImpl controlProgramImpl = logicApiObjectFactory.create(controlProgram, undoListOperation);

        try {
            // controlProgramImpl is passed where the interface expects the add-on API
            // ControlProgram, so ControlProgramImpl must implement that type; the action receives
            // the same undoListOperation the wrapper was built with.
            action.execute(controlProgramImpl, undoListOperation);
        } finally {
            disablingUndoListRegistry.disableAll();
        }
    }

    /**
     * Scopes the action to one LogicBlock: the action sees only a LogicImpl built from the
     * per-call wrapper rather than from the raw program, and its result is returned after
     * disableAll has run.
     */
    public <R> R execute(@NotNull ControlProgram controlProgram,
                         @NotNull LogicBlock logicBlock,
                         @NotNull LogicActionResult<R> logicAction,
                         @NotNull String actionDescription) throws ActionException {
        DisablingUndoListRegistry disablingUndoListRegistry = disablingUndoListRegistryFactory.create();
        UndoListOperation undoListOperation = undoListOperationFactory.createOneMementoForMultipleOperations(actionDescription, disablingUndoListRegistry);

        ControlProgramImpl controlProgramImpl = logicApiObjectFactory.create(controlProgram, undoListOperation);
        LogicImpl logic = logicApiObjectFactory.createLogic(controlProgramImpl, logicBlock);

        R result;
        try {
            result = logicAction.execute(logic);
        } finally {
            disablingUndoListRegistry.disableAll();
        }

        return result;
    }

    public void execute(@NotNull ControlProgram controlProgram,
                        @NotNull LogicBlock logicBlock,
                        @NotNull LogicAction logicAction,
                        @NotNull String actionDescription) throws ActionException {
        DisablingUndoListRegistry disablingUndoListRegistry = disablingUndoListRegistryFactory.create();
        UndoListOperation undoListOperation = undoListOperationFactory.createOneMementoForMultipleOperations(actionDescription, disablingUndoListRegistry);

        ControlProgramImpl controlProgramImpl = logicApiObjectFactory.create(controlProgram, undoListOperation);
        LogicImpl logic = logicApiObjectFactory.createLogic(controlProgramImpl, logicBlock);

        try {
            logicAction.execute(logic);
        } finally {
            disablingUndoListRegistry.disableAll();
        }
    }

    /**
     * Callback for the CompoundMemento overload; it receives the add-on API view of the program
     * and the undo operation created for that call.
     */
    public interface CompoundMementoBasedAction {
        void execute(@NotNull com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgram controlProgram, @NotNull UndoListOperation undoListOperation) throws ActionException;
    }
}
