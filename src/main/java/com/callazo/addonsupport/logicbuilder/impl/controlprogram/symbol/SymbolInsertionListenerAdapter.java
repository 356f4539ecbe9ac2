/*
 * Receives merge notifications as a MergeObserver and forwards each one to a single add-on
 * LogicInsertedListener. For every merge it builds a SymbolInsertionControlProgramAction from the
 * source program, the listener and the id map. It then runs that action through the executor on
 * the destination program, together with the merge's compound memento. Failures of the action are
 * printed and do not propagate.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.symbol;

import com.callazo.addonsupport.logicbuilder.ActionException;
import com.callazo.addonsupport.logicbuilder.impl.LogicApiObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.ControlProgramActionExecutor;
import com.callazo.addonsupport.logicbuilder.symbol.LogicInsertedListener;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.services.merge.MergeObserver;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SymbolInsertionListenerAdapter implements MergeObserver {


    @NotNull
    private final LogicInsertedListener listener;

    @NotNull
    private final LogicApiObjectFactory logicApiObjectFactory;

    @NotNull
    private final ControlProgramActionExecutor controlProgramActionExecutor;

    public SymbolInsertionListenerAdapter(@NotNull LogicInsertedListener listener,
                                          @NotNull LogicApiObjectFactory logicApiObjectFactory,
                                          @NotNull ControlProgramActionExecutor controlProgramActionExecutor) {
        this.listener = listener;
        this.logicApiObjectFactory = logicApiObjectFactory;
        this.controlProgramActionExecutor = controlProgramActionExecutor;
    }

    @Override
    public void mergeOccurred(CompoundMemento compoundMemento,
                              ControlProgram destinationControlProgram,
                              ControlProgram sourceControlProgram,
                              Map<Long, Long> idMap) {
        // A new action is built for each merge, so nothing is carried over between notifications.
        SymbolInsertionControlProgramAction action = new SymbolInsertionControlProgramAction(sourceControlProgram,
                listener, idMap, logicApiObjectFactory);
        try {
            // The destination program and the compound memento go to the executor, which calls the
            // action's execute.
            controlProgramActionExecutor.execute(destinationControlProgram, action, compoundMemento);
        } catch (ActionException e) {
            // The ActionException is printed and swallowed, so mergeOccurred returns normally to
            // its caller.
            e.printStackTrace();
        }
    }
}
