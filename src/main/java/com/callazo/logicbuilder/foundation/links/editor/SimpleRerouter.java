package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.links.Wire;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Adds one joint to the wire that has been rerouted, shown only when needed to keep it orthogonal.
 */
public class SimpleRerouter implements WireRerouter {
  private final ReroutingWire editableWire;
  private final EditableJoint addedJoint;

  public SimpleRerouter(ReroutingWire editableWire) {
    this.editableWire = editableWire;
    // Inserting in the constructor gives exactly one added joint per rerouter; calling insert
    // again would move startingIndex a second time.
    addedJoint = this.editableWire.insert();
  }

  public ReroutingWire getEditableWire() {
    return editableWire;
  }

  public Wire.WireJointsToken save() {
    return editableWire.save();
  }

  public void reroute(Point offset, Rectangle affectedBounds) {
    // The moved joints are updated first, since the orthogonal check reads their new positions.
    editableWire.moveJointsBeforeTheReroute(offset, affectedBounds);
    makeOrthogonal(affectedBounds);
  }

  private void makeOrthogonal(Rectangle affectedBounds) {
    Point beforeReroute = editableWire.getJointBeforeReroute().getPoint();
    Point afterReroute = editableWire.getJointAfterReroute().getPoint();
    affectedBounds.add(beforeReroute);
    affectedBounds.add(afterReroute);
    // An aligned segment needs no corner, so the added joint is hidden and later left out of the
    // saved points.
    if((beforeReroute.x == afterReroute.x) || (beforeReroute.y == afterReroute.y)) {
      // we're horizontal or vertical, don't need to add a point
      addedJoint.setVisible(false);
    } else {
      // we're diagonal in either direction, add a point.
      addedJoint.setVisible(true);
      // The corner follows the segment's original direction, so the part next to the fixed joint
      // keeps that direction. For example, a horizontal segment from (0,0) to (10,5) gets its
      // corner at (10,0).
      if(editableWire.wasOriginallyHorizontalAtReroutedSegment()) {
        // this will make it orthagonal if I'm a horizonal line and the jumper moved down a bit
        addedJoint.getPoint().setLocation(afterReroute.x, beforeReroute.y);
      } else {
        // this will make it orthagonal if I'm a vertical line and the jumper moved down a bit
        addedJoint.getPoint().setLocation(beforeReroute.x, afterReroute.y);
      }
      affectedBounds.add(addedJoint.getX(), addedJoint.getY());
    }
  }

  public Collidable intersects(Rectangle rectangle) {
    return editableWire.intersects(rectangle);
  }
}
