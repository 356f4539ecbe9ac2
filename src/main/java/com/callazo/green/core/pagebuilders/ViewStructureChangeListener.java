package com.callazo.green.core.pagebuilders;

import java.util.EventListener;

/**
 * Told by {@link ViewInfoCache} when the set of views changes.
 */
public interface ViewStructureChangeListener extends EventListener
{
    void viewStructureChanged(ViewStructureChangeEvent event);
}
