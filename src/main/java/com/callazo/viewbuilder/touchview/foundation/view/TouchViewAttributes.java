/*
 * Read-only accessors for a touch view's type, its geometry, images, default background color and
 * alarm screen id; implementations decide whether values are stored or computed.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * Allows access to various touch view attributes.
 */
public interface TouchViewAttributes {

    TouchViewType getType();

    Size getScreenSize();

    Point getScreenOrigin();

    Size getAuthoringAreaSize();

    Point getAuthoringAreaOrigin();

    BufferedImage getBackgroundImage();

    BufferedImage getHeaderImage();

    Size getHeaderSize();

    Color fetchDefaultBackgroundColor();

    Size getViewSize();

    int getAlarmScreenId();
}
