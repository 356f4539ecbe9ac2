/*
 * Registers paste listeners with the global merge observer manager as logic-pasted observers. The
 * base class wraps each listener and keeps track of it for removal.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.symbol;

import com.callazo.addonsupport.logicbuilder.symbol.PasteListener;
import com.callazo.addonsupport.logicbuilder.symbol.PasteListenerManager;
import com.callazo.logicbuilder.foundation.services.merge.MergeObserverManager;

public class PasteListenerManagerImpl extends AbstractLogicInsertionListenerManagerImpl<PasteListener> implements PasteListenerManager {


    public PasteListenerManagerImpl(SymbolInsertionListenerAdapterFactory adapterFactory) {
        super(adapterFactory);
    }

    @Override
    protected void addListener(SymbolInsertionListenerAdapter adapter) {
        // Subscribes to paste merges through the shared singleton manager.
        MergeObserverManager.SINGLETON.addLogicPastedObserver(adapter);
    }

    @Override
    protected void removeListener(SymbolInsertionListenerAdapter adapter) {
        // Removes the same adapter object that was added.
        MergeObserverManager.SINGLETON.removeLogicPastedObserver(adapter);
    }


}
