/*
 * Holds the bounds rectangle and z-order common to every control, set once in the constructor and
 * returned as given by the getters.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;

import java.awt.Rectangle;

public abstract class AbstractControlInfo implements ControlInfo {

    private Rectangle bounds;
    private int zOrder;

    public AbstractControlInfo(Rectangle bounds, int zOrder) {
        this.bounds = bounds;
        this.zOrder = zOrder;
    }

    @Override
    public Rectangle getBounds() {
        return bounds;
    }

    @Override
    public int getZOrder() {
        return zOrder;
    }
}
