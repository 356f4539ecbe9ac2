package com.callazo.green.builder.userinterface.graphical.statusbar;

/**
 * The enumeration for the various Status Bar Components and their IDs
 * This enumeration was created for use by the {@link StatusBarUICache} which uses
 * the enumeration {@link #name()} as the key into its mapping of UI elements.
 */
public enum StatusBarComponents
{
    /**
     * Declaration order does not matter to the cache, because it keys on name(). Renaming a
     * constant changes its key, so every lookup must use the same constant.
     */
    STATUS_LABEL, // The label giving status about what is happening
    NON_TOUCHVIEW_LINK_INDICATOR_LABEL, // The icon indicator for the currently selected non-touchview linked control
    TOUCHVIEW_LINK_INDICATOR_LABEL, // The icon indicator for the currently selected touchview linked control
    NON_TOUCHVIEW_SHOW_HIDE_INDICATOR_LABEL, // The show/hide icon indicator for the currently selected non-touchview control
    TOUCHVIEW_SHOW_HIDE_INDICATOR_LABEL, // The show/hide icon indicator for the currently selected touchview control
    ENABLE_DISABLE_INDICATOR_LABEL, // The enable/disable icon indicator for the currently selected conditionally controlled control
    VARIABLE_COLOR_INDICATOR_LABEL, // The variable color icon indicator for the currently selected conditionally controlled control
    POSITION_LABEL,  // The label that gives the x and y coordinates of the cursor
    EXTRA_POSITION_LABEL,  // The label that gives the position or size of the currently selected control
    ERROR_INDICATOR_LABEL,  // The icon indicator whether there are any errors/warnings on the current view
    PROGRESS_LABEL  // The label for any progress indicator
}
