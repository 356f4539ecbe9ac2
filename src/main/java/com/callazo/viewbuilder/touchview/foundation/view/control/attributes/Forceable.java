package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

/**
 * Gives access to the touch view control's force functionality.
 */
public interface Forceable {

    /**
     * True when the control offers the force function.
     */
    boolean isEnableForce();

    void setEnableForce(boolean enableForce);
}
