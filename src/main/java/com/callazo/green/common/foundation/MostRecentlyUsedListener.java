package com.callazo.green.common.foundation;

/**
 * Told when a list of recently used files changes.
 */
public interface MostRecentlyUsedListener
{
    /**
     * The listener is not given the new list; it reads it from the list itself.
     */
    void mostRecentlyUsedChanged();
}
