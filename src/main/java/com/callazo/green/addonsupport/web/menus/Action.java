package com.callazo.green.addonsupport.web.menus;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the action to be taken when a menu is selected. Actions are a useful means for extending the built-in UI
 * with links and windows.
 */
public interface Action
{
    /**
     * The returned script is run when the entry is selected. Actions builds it as a window.open
     * call.
     */
    @NotNull
    String getJavaScript();
}
