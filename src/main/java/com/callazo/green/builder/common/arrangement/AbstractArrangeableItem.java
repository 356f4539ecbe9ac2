/*
 * Base for arrangeable items that hold a key and display text. The one-argument constructor uses
 * the key as the display text too.
 */
package com.callazo.green.builder.common.arrangement;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractArrangeableItem implements ArrangeableItem {
    @NotNull
    private String key;
    @NotNull
    private String displayText;


    public AbstractArrangeableItem(@NotNull String key) {
        this(key, key);
    }

    public AbstractArrangeableItem(@NotNull String key, @NotNull String displayText) {
        this.key = key;
        this.displayText = displayText;
    }

    @NotNull
    public String getKey() {
        return key;
    }

    @NotNull
    public String getDisplayText() {
        // Falls back to the key when the display text field is null.
        return displayText == null ? key : displayText;
    }

}
