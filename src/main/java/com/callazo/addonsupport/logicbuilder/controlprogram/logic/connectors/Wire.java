package com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItem;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Receptacle;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A wire has one connection type and a list of points. The connect methods link either its two
 * ends to points or both ends to receptacles.
 */
public interface Wire extends LogicItem
{
    /**
     * Never null; the value is either Binary or Analog.
     */
    @NotNull
    ConnectionType getWireType();

    /**
     * Gets the bounding rectangle for this wire.
     *
     * @return the bounding rectangle for this wire
     */
    @Override
    @NotNull
    Rectangle getBounds();

    /**
     * Gets the points of this wire.
     *
     * @return the points of this wire.
     */
    @NotNull
    List<Point> getPoints();

    /**
     * Replaces the points of the wire and returns this wire, so calls can be chained.
     */
    @NotNull
    Wire setPoints(@NotNull final List<Point> points);

    /**
     * Connects the wire to open points, labels, laps or otherwise.
     *
     * @param startPoint the point to which the start point of this wire should be connected
     * @param endPoint the point to which the end point of this wire should be connected
     * @return this wire
     */
    @NotNull
    Wire connect(@NotNull final Point startPoint, @NotNull final Point endPoint);

    /**
     * Connects the wire to open receptacles -- typically an open input or output.
     *
     * @param startReceptacle the receptacle to which the start of this wire should be connected
     * @param endReceptacle the receptacle to which the end of this wire should be connected
     * @return this wire
     */
    @NotNull
    Wire connect(@NotNull final Receptacle startReceptacle, @NotNull final Receptacle endReceptacle);
}
