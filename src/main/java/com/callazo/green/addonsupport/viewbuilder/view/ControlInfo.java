package com.callazo.green.addonsupport.viewbuilder.view;

import java.awt.Rectangle;

public interface ControlInfo {
    /**
     * Returns the type of the control.
     * @return the control type
     */
    String getType();

    /**
     * Returns the bounds of the control within the view.
     */
    Rectangle getBounds();

    /**
     * Stacking position of the control within the view relative to other controls.
     */
    int getZOrder();
}
