/*
 * Holds a wire together with a list of its earlier joint points. Both are set at construction and
 * returned by the getters as they were given, without copying.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.links.Wire;

import java.awt.Point;
import java.util.List;

/**
 * Wire change memento.
 */
class WireMoveMemento
{
    private Wire wire;
    private List<Point> originalPoints;

    public WireMoveMemento(Wire wire, List<Point> originalPoints)
    {
        this.wire = wire;
        this.originalPoints = originalPoints;
    }

    public List<Point> getOriginalPoints()
    {
        return originalPoints;
    }

    public Wire getWire()
    {
        return wire;
    }
}
