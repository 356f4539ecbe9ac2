/*
 * Contract for building a ControlInfo: set its bounds and z-order, then call build.
 */
package com.callazo.green.builder.addonsupport.view;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;

import java.awt.Rectangle;

public interface ControlInfoBuilder {
    void setBounds(Rectangle bounds);

    void setzOrder(int zOrder);

    ControlInfo build();
}
