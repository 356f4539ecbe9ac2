/*
 * Registers SymbolInsertionListeners with the global merge observer manager as symbol-insertion
 * observers. The base class wraps each listener in an adapter and tracks it so it can be removed.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.symbol;

import com.callazo.addonsupport.logicbuilder.symbol.SymbolInsertionListener;
import com.callazo.addonsupport.logicbuilder.symbol.SymbolInsertionListenerManager;
import com.callazo.logicbuilder.foundation.services.merge.MergeObserverManager;

public class SymbolInsertionListenerManagerImpl extends AbstractLogicInsertionListenerManagerImpl<SymbolInsertionListener> implements SymbolInsertionListenerManager {


    public SymbolInsertionListenerManagerImpl(SymbolInsertionListenerAdapterFactory adapterFactory) {
        super(adapterFactory);
    }

    @Override
    protected void addListener(SymbolInsertionListenerAdapter adapter) {
        // Subscribes to symbol insertion merges through the shared singleton manager.
        MergeObserverManager.SINGLETON.addSymbolInsertionObserver(adapter);
    }

    @Override
    protected void removeListener(SymbolInsertionListenerAdapter adapter) {
        // Removes the adapter that the base class looked up for the listener.
        MergeObserverManager.SINGLETON.removeSymbolInsertionObserver(adapter);
    }


}
