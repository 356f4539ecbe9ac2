package com.callazo.green.addonsupport.web;

import org.jetbrains.annotations.NotNull;

/**
 * Locates an item in the web UI.
 */
public interface ItemLocator {
    /**
     * Each method returns an ItemLocator, which allows chained calls.
     */
    ItemLocator after(@NotNull String typeName);

    ItemLocator first();

    ItemLocator last();

    ItemLocator before(@NotNull String typeName);
}
