package com.callazo.green.common.ui;

/**
 * Tells whether the modifier keys are held down.
 */
public interface KeyStateManager
{
    /**
     * GlobalKeyManager also counts the meta key as control.
     */
    public boolean isControlKeyPressed();

    public boolean isShiftKeyPressed();

    public boolean isAltKeyPressed();
}
