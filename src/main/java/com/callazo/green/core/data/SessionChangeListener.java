package com.callazo.green.core.data;

import java.util.List;

/**
 * Told of the nodes changed by a commit of any data session (see CoreDataSession).
 */
public interface SessionChangeListener
{
    /**
     * @param dirtyDbids the DirtyData of each node changed
     */
    public void changedDbids(List<DirtyData> dirtyDbids);
}
