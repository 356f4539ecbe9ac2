/*
 * Holds the object factory and action executor that every adapter needs, so listener managers can
 * wrap listeners without supplying either dependency. Both are fixed at construction and shared by
 * every adapter the factory creates.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.symbol;

import com.callazo.addonsupport.logicbuilder.impl.LogicApiObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.ControlProgramActionExecutor;
import com.callazo.addonsupport.logicbuilder.symbol.LogicInsertedListener;

import org.jetbrains.annotations.NotNull;

public class SymbolInsertionListenerAdapterFactory {

    @NotNull
    private final LogicApiObjectFactory logicApiObjectFactory;
    @NotNull
    private final ControlProgramActionExecutor controlProgramActionExecutor;

    public SymbolInsertionListenerAdapterFactory(@NotNull LogicApiObjectFactory logicApiObjectFactory,
                                                 @NotNull ControlProgramActionExecutor controlProgramActionExecutor) {

        this.logicApiObjectFactory = logicApiObjectFactory;
        this.controlProgramActionExecutor = controlProgramActionExecutor;
    }

    /**
     * Returns a new adapter on each call, even for the same listener. The base manager relies on
     * its map to find the adapter again for removal.
     */
    public SymbolInsertionListenerAdapter create(@NotNull LogicInsertedListener logicInsertedListener){
        return new SymbolInsertionListenerAdapter(logicInsertedListener, logicApiObjectFactory, controlProgramActionExecutor);
    }
}
