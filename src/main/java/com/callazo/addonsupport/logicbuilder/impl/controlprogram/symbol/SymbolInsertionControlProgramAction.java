/*
 * Run by ControlProgramActionExecutor as a compound-memento-based action when logic is merged. On
 * execute it wraps the source program in an API ControlProgramImpl through the factory together
 * with the current undo operation. It then exposes that wrapper as an InsertedSymbolImpl and calls
 * the add-on listener with the symbol, the destination program and the id map. The listener
 * therefore runs inside the executor's execute call.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.symbol;

import com.callazo.addonsupport.logicbuilder.ActionException;
import com.callazo.addonsupport.logicbuilder.impl.LogicApiObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.ControlProgramActionExecutor;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.UndoListOperation;
import com.callazo.addonsupport.logicbuilder.symbol.IdMap;
import com.callazo.addonsupport.logicbuilder.symbol.LogicInsertedListener;
import com.callazo.logicbuilder.foundation.ControlProgram;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SymbolInsertionControlProgramAction implements ControlProgramActionExecutor.CompoundMementoBasedAction {

    @NotNull
    private final ControlProgram sourceControlProgram;

    @NotNull
    private final LogicInsertedListener listener;

    /**
     * Keyed by an item's previous id, with its new id as the value, as getNewId reads it.
     */
    @NotNull
    private final Map<Long, Long> idMap;

    @NotNull
    private final LogicApiObjectFactory logicApiObjectFactory;

    public SymbolInsertionControlProgramAction(@NotNull ControlProgram sourceControlProgram,
                                               @NotNull LogicInsertedListener listener, @NotNull Map<Long, Long> idMap,
                                               @NotNull LogicApiObjectFactory logicApiObjectFactory) {
        this.sourceControlProgram = sourceControlProgram;
        this.logicApiObjectFactory = logicApiObjectFactory;
        this.listener = listener;
        this.idMap = idMap;
    }


    @Override
    public void execute(@NotNull com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgram controlProgram,
                        @NotNull UndoListOperation undoListOperation) throws ActionException {
        // The undo operation is handed to the factory together with the source program, so the
        // wrapper is tied to this execution.
        ControlProgramImpl symbolControlProgram = logicApiObjectFactory.create(sourceControlProgram,  undoListOperation);
        InsertedSymbolImpl insertedSymbol = new InsertedSymbolImpl(symbolControlProgram);
        // A new IdMapImpl view over the same map is made for each call.
        listener.symbolInserted(insertedSymbol, controlProgram, new IdMapImpl(idMap));
    }

    private class IdMapImpl implements IdMap{

        private Map<Long, Long> idMap;

        public IdMapImpl(Map<Long, Long> idMap) {
            this.idMap = idMap;
        }

        @Nullable
        @Override
        public Long getNewId(long previousId) {
            // The long argument is boxed for lookup; with a map of 5 to 12, getNewId(5) returns 12
            // and getNewId(7) returns null.
            return idMap.get(previousId);
        }

        @NotNull
        @Override
        public Set<Id> getAllIds() {
            // A new set is built on each call, with one Id per map entry.
            return idMap.entrySet().stream().map(entry -> new Id(entry.getKey(), entry.getValue())).collect(Collectors.toSet());
        }
    }
}
