package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

/**
 * Selects the aspects a search returns (see {@link Location#find}).
 */
public interface AspectAcceptor<T extends Aspect> {
    /**
     * Return true to include the item in the search result.
     */
    boolean accept(@NotNull T item);
}
