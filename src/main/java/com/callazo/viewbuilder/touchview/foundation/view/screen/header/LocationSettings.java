/*
 * Size and placement contract for header parts; HeaderSystemButtonAspect reports its button's size
 * and inherits setLocation from Aspect.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.header;

import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;

import java.awt.Dimension;

public interface LocationSettings {

    Dimension getSize();

    /**
     * Set the location of the component
     */
    void setLocation(Location location);
}
