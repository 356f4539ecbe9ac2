package com.callazo.green.core.data;

import java.util.Set;

/**
 * Adds global no-op defaults on top of AbstractChangeWatcher, so a subclass overrides only the
 * callbacks it uses.
 */
public abstract class AbstractChangeWatcherGlobal extends AbstractChangeWatcher implements ChangeWatcherGlobal {

    /**
     * Override to get called when a new node is added to the system.
     *
     * @param dbid the dbid of the node that was added.
     */
    public void nodeAdd(Long dbid){
    }

    /**
     * Returning false claims no property change for any node; override to claim changes this
     * watcher handles.
     */
    @Override
    public boolean isChangePropertyMine(CoreNode node, Set<ChangeProperty> changed) {
        return false;
    }
}
