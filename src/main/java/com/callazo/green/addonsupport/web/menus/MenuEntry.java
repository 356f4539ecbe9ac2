package com.callazo.green.addonsupport.web.menus;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a specific entry in a menu, including the text that appears, an optional accelerator, and an
 * optional action.
 * <p>The 'key' component identifies a specific menu function regardless of the text. Thus, in a customized
 * system, this key can be used to associate an existing or previous customization with the new display text.
 */
public interface MenuEntry
{
    /**
     * Return a string that uniquely identifies this entry. It can, but does
     * not need to match the display text.
     * @return the key
     */
    @NotNull String getKey();

    /**
     * Return the text that appears
     * @return display text
     */
    @NotNull String getDisplayText();
    
    /**
     * Does this menu entry have an accelerator key?
     * @return <code>true</code> if and only if this menu has an accelerator
     */
    boolean hasAccelerator();
    
    /**
     * Get the accelerator key. This value can only be used if the method {@link #hasAccelerator} returns <code>true</code>
     * @return the accelerator
     * @throws IllegalStateException if this menu does not have an accelerator (use <code>hasAccelerator</code> first)
     */
    @NotNull Accelerator getAccelerator() throws IllegalStateException;
    
    /**
     * Does this menu entry have an action to be performed when selected?
     * @return <code>true</code> if and only if this menu entry has an action
     */
    boolean hasAction();
    
    /**
     * Get the action to be performed. This value can only be used if this
     * action is present. It can be tested using <code>hasAction</code>.
     */
    @NotNull Action getAction() throws IllegalStateException;

}
