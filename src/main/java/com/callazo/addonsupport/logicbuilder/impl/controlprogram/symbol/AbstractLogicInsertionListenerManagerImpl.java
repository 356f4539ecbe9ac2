/*
 * Bridges add-on LogicInsertedListeners to merge observers. Each added listener is wrapped in a
 * fresh adapter from the factory, and the adapter is stored in a map keyed by the listener before
 * the subclass hook registers it. On removal the adapter is looked up in that map, so the subclass
 * unregisters the exact object it registered.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.symbol;

import com.callazo.addonsupport.logicbuilder.listener.ListenerManager;
import com.callazo.addonsupport.logicbuilder.symbol.LogicInsertedListener;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractLogicInsertionListenerManagerImpl<T extends LogicInsertedListener> implements ListenerManager<T> {

    /**
     * Listener-to-adapter lookup; it uses the listener's equals and hashCode as a HashMap.
     */
    @NotNull
    private final Map<LogicInsertedListener, SymbolInsertionListenerAdapter> listenerMap = new HashMap<>();

    @NotNull
    private final SymbolInsertionListenerAdapterFactory adapterFactory;

    public AbstractLogicInsertionListenerManagerImpl(SymbolInsertionListenerAdapterFactory adapterFactory) {
        this.adapterFactory = adapterFactory;
    }

    @Override
    public void addListener(@NotNull T logicInsertedListener) {
        SymbolInsertionListenerAdapter adapter = adapterFactory.create(logicInsertedListener);
        // Stored before the hook runs, so a later removeListener can find this adapter.
        listenerMap.put(logicInsertedListener, adapter);
        addListener(adapter);
    }

    protected abstract void addListener(SymbolInsertionListenerAdapter adapter);

    protected abstract void removeListener(SymbolInsertionListenerAdapter adapter);

    @Override
    public void removeListener(@NotNull T logicInsertedListener) {
        SymbolInsertionListenerAdapter adapter = listenerMap.remove(logicInsertedListener);
        // A listener that was never added, or was already removed, yields null and is skipped
        // without calling the hook.
        if(adapter != null) {
            removeListener(adapter);
        }
    }


}
