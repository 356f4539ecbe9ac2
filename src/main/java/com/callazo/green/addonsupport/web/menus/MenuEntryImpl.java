/*
 * Stores one menu item: its key, plus optional display text, accelerator and action. The getters
 * for the optional accelerator and action throw IllegalStateException when that part is absent, so
 * callers check the matching has method first.
 */
package com.callazo.green.addonsupport.web.menus;

import org.jetbrains.annotations.NotNull;

public class MenuEntryImpl implements MenuEntry {
    private String key;
    private String displayText;
    private AcceleratorImpl accelerator;
    private Action action;

    public MenuEntryImpl(String key, String displayText, Accelerator accelerator, Action action) {
        this.key = key;
        this.displayText = displayText;
        // A non-null accelerator of any other Accelerator type makes this cast throw
        // ClassCastException.
        this.accelerator = (AcceleratorImpl) accelerator;
        this.action = action;
    }

    @Override
    @NotNull
    public String getKey() {
        return key;
    }

    @NotNull
    public String getDisplayText() {
        // Falls back to the key, so an entry with key "save" and null display text shows "save".
        return displayText == null ? key : displayText;
    }

    @Override
    @NotNull
    public AcceleratorImpl getAccelerator() {
        if (accelerator == null)
            throw new IllegalStateException("No accelerator defined");
        return accelerator;
    }

    public boolean hasAccelerator() {
        return accelerator != null;
    }

    @NotNull
    public Action getAction() {
        if (action == null)
            throw new IllegalStateException("No action defined");
        return action;
    }

    public boolean hasAction() {
        return action != null;
    }
}
