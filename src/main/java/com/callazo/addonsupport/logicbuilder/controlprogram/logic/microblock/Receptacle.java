/*
 * A connection point on a microblock, reporting its position, whether it is an input, its binary
 * or analog type, and descriptive text.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.ConnectionType;

import java.awt.Point;

import org.jetbrains.annotations.NotNull;

public interface Receptacle
{
    @NotNull
    Point getCoordinates();

    boolean isInput();

    @NotNull
    ConnectionType getType();

    @NotNull
    String getName();

    @NotNull
    String getDescription();
}
