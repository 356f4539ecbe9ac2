/*
 * Position contract for items drawn on a sheet: read or set a point and read the bounds.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic;

import java.awt.Point;
import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;

public interface Placeable {
    boolean setCoordinates(@NotNull Point p);

    @NotNull
    Point getCoordinates();

    @NotNull
    Rectangle getBounds();
}
