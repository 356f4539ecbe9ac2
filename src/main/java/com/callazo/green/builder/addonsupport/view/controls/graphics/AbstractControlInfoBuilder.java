/*
 * Mutable staging for the bounds and z-order a reader extracts, kept in protected fields so
 * subclasses can read them directly.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics;

import com.callazo.green.builder.addonsupport.view.ControlInfoBuilder;

import java.awt.Rectangle;

public abstract class AbstractControlInfoBuilder implements ControlInfoBuilder {
    protected Rectangle bounds;
    protected int zOrder;


    @Override
    public void setBounds(Rectangle bounds) {
        this.bounds = bounds;
    }

    @Override
    public void setzOrder(int zOrder) {
        this.zOrder = zOrder;
    }

}
