/*
 * Moves a wire by an offset inside an affected area, exposing its ReroutingWire and a saved joints
 * token.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.links.Wire;

import java.awt.Point;
import java.awt.Rectangle;

public interface WireRerouter extends CollisionIntersection {
    void reroute(Point offset, Rectangle affectedBounds);
    ReroutingWire getEditableWire();
    Wire.WireJointsToken save();
}
