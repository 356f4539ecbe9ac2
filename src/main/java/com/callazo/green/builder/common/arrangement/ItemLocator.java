/*
 * Fluent placement calls, returned when an item or group is added. Each returns a locator, so the
 * choice of group and position can be chained.
 */
package com.callazo.green.builder.common.arrangement;

import org.jetbrains.annotations.NotNull;

public interface ItemLocator {
    @NotNull
    ItemLocator inGroup(@NotNull String groupName);

    @NotNull
    ItemLocator first();

    @NotNull
    ItemLocator last();

    @NotNull
    ItemLocator before(@NotNull String key);

    @NotNull
    ItemLocator after(@NotNull String key);

}
