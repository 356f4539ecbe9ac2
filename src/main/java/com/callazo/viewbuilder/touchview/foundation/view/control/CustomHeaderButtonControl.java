/*
 * Header control contract for custom header buttons: aspect type and title accessors, a theme name
 * left out of JSON, and a hit test for a point.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Point;

public interface CustomHeaderButtonControl extends HeaderControl {

    Aspect.Type getAspectType();

    void setAspectType(Aspect.Type aspectType);

    @JsonIgnore
    String getThemeName();

    String getAspectTitle();

    void setAspectTitle(String aspectTitle);

    boolean contains(Point point);
}
