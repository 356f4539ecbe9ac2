/*
 * Items the arrangement code can order: a placement key plus display text.
 */
package com.callazo.green.builder.common.arrangement;

import org.jetbrains.annotations.NotNull;

public interface ArrangeableItem {
    @NotNull
    String getKey();

    @NotNull
    String getDisplayText();
}
