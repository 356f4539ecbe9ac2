/*
 * Builds a ListenerManagerContainer from five caller-supplied listener managers. Each manager is
 * keyed by the manager interface class that ListenerManagerContainer.getListenerManager later
 * looks up. The factory keeps no state, so each create call builds a new map and a new container.
 */
package com.callazo.addonsupport.logicbuilder.impl;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramListener;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramListenerManager;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.active.ActiveLogicListener;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.active.ActiveLogicListenerManager;
import com.callazo.addonsupport.logicbuilder.listener.ListenerManager;
import com.callazo.addonsupport.logicbuilder.selection.SelectionChangedListener;
import com.callazo.addonsupport.logicbuilder.selection.SelectionChangedListenerManager;
import com.callazo.addonsupport.logicbuilder.symbol.PasteListener;
import com.callazo.addonsupport.logicbuilder.symbol.PasteListenerManager;
import com.callazo.addonsupport.logicbuilder.symbol.SymbolInsertionListener;
import com.callazo.addonsupport.logicbuilder.symbol.SymbolInsertionListenerManager;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Factory class to create the {@link ListenerManagerContainer} object.
 *
 * @noinspection unused
 */
public class ListenerManagerContainerFactory {

    /**
     * Each argument becomes the value for exactly one key. A null argument is still stored, and it
     * only surfaces later, when getListenerManager finds a null value and throws its "Unknown
     * ListenerManager class" exception.
     */
    public ListenerManagerContainer create(
            @NotNull ListenerManager<SelectionChangedListener> selectionChangeHandler,
            @NotNull ListenerManager<ControlProgramListener> controlProgramListenerProxy,
            @NotNull ListenerManager<ActiveLogicListener> activeLogicListenerManagerProxy,
            @NotNull ListenerManager<SymbolInsertionListener> symbolInsertionListenerListenerManager,
            @NotNull ListenerManager<PasteListener> pasteListenerManager) {

        HashMap<Class<? extends ListenerManager>, ListenerManager> classToListenerManagerMap =
                new HashMap<>();
        // Keys are the manager interface classes, not the runtime classes of the arguments.
        // Lookups must therefore use these exact interface classes, and the unchecked cast in
        // getListenerManager depends on each argument actually implementing the interface it is
        // keyed under.
        classToListenerManagerMap.put(SelectionChangedListenerManager.class, selectionChangeHandler);
        classToListenerManagerMap.put(ControlProgramListenerManager.class, controlProgramListenerProxy);
        classToListenerManagerMap.put(ActiveLogicListenerManager.class, activeLogicListenerManagerProxy);
        classToListenerManagerMap.put(SymbolInsertionListenerManager.class, symbolInsertionListenerListenerManager);
        classToListenerManagerMap.put(PasteListenerManager.class, pasteListenerManager );
        // The map is local to this call, so after this line the container is its only holder.
        return new ListenerManagerContainer(classToListenerManagerMap);
    }
}
