package com.callazo.green.web.actionset;

import org.jetbrains.annotations.NotNull;

/**
 * Names must be unique among siblings. The factory looks items up by name.
 */
public interface ActionSetItem {
	
	/**
	 * Unique name of this ActionSetItem within its parent.
	 * 
	 * @return A unique name of this ActionSetItem within its parent.
	 */
    @NotNull
    String getName();

    /**
     * Get the display name of this ActionSetItem which will be displayed
     * by the Front-end.
     *  
     * @return The display name of this ActionSetItem
     */
    @NotNull
    String getDisplayName();
}
