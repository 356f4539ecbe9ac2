package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

/**
 * Marks whether the control is locked against modification on the screen.
 */
public interface Lockable {

    /**
     * True when the control may not be changed on the screen.
     */
    boolean isLocked();

    void setLocked(boolean locked);
}
