/*
 * Watcher for graphs that never change: hasChanged is always false and close does nothing, so one
 * shared instance serves everyone.
 */
package com.callazo.green.addonsupport.web.graph;

import com.callazo.green.addonsupport.web.util.PolledChangeWatcher;

public class UnchangingWatcher implements PolledChangeWatcher {
    public static final UnchangingWatcher INSTANCE = new UnchangingWatcher();

    @Override
    public boolean hasChanged() {
        return false;
    }

    @Override
    public void close() throws Exception {
    }
}
