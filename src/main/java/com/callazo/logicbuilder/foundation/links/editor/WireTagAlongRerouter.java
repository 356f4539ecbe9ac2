/*
 * Keeps a second wire attached while the wire it connects to is being rerouted. The constructor
 * takes the wire selected near the original connection point and makes an editable copy of it. It
 * uses the joint returned by getJointBeforeReroute and adds two joints from insert(), placing all
 * three at that joint's point. Each reroute call moves one joint to the location the parent wire
 * computes from the drag offset. When that move leaves the new point off both axes of the fixed
 * joint, a corner joint is shown so the wire keeps straight horizontal and vertical segments.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.links.Wire;

import java.awt.Point;
import java.awt.Rectangle;

public class WireTagAlongRerouter implements WireRerouter
{
    private final ReroutingWire parentWire;
    private final ReroutingWire editableWire;

    private final Point originalConnectionPoint;

    private final EditableJoint destinationPoint;
    private final EditableJoint wayPoint;
    private final EditableJoint oldEndPoint;

    public WireTagAlongRerouter(final ReroutingWire parentWire, Wire ourWire, Point originalConnectionPoint)
    {
        this.parentWire = parentWire;

        editableWire = new ReroutingWire(ourWire, ourWire.createSelectionHint(originalConnectionPoint), false);

        this.originalConnectionPoint = originalConnectionPoint;

        // destinationPoint is the existing joint that follows the parent; wayPoint and oldEndPoint
        // are new joints added through insert().
        destinationPoint = editableWire.getJointBeforeReroute();
        wayPoint = editableWire.insert();
        oldEndPoint = editableWire.insert();

        oldEndPoint.setVisible(true);
        destinationPoint.setVisible(true);

        // Placing all three on one point leaves the wire's visible shape unchanged until the first
        // reroute; oldEndPoint is never moved afterward, so it stays as the fixed anchor that
        // reroute measures against.
        oldEndPoint.setLocation(editableWire.getJointBeforeReroute().getPoint());
        destinationPoint.setLocation(editableWire.getJointBeforeReroute().getPoint());
        wayPoint.setLocation(editableWire.getJointBeforeReroute().getPoint());
    }

    public ReroutingWire getEditableWire()
    {
        return editableWire;
    }

    public Wire.WireJointsToken save()
    {
        return editableWire.save();
    }

    public void reroute(Point offset, Rectangle affectedBounds)
    {
        final Point toLocation = parentWire.getNewTagAlongLocation(offset, originalConnectionPoint, originalConnectionPoint);

        destinationPoint.setLocation(toLocation);
        // The caller's rectangle grows to cover the moved joint.
        affectedBounds.add(toLocation);

        // Example: oldEndPoint at (10,20) and destination at (40,50) differ in both x and y, so a
        // corner is needed; a destination of (10,50) lies on the same vertical line, so the corner
        // is hidden instead.
        if (destinationPoint.getX() != oldEndPoint.getX() && destinationPoint.getY() != oldEndPoint.getY())
        {
            wayPoint.setVisible(true);
            // The corner follows the orientation the parent had at the rerouted segment:
            // horizontal gives (40,20) in the example above, and otherwise it gives (10,50).
            if (parentWire.wasOriginallyHorizontalAtReroutedSegment())
                wayPoint.setLocation(toLocation.x, oldEndPoint.getY());
            else
                wayPoint.setLocation(oldEndPoint.getX(), toLocation.y);

            // The corner is added to the affected rectangle as well, so the region the caller
            // receives covers both new segments.
            affectedBounds.add(wayPoint.getX(), wayPoint.getY());
        }
        else
            wayPoint.setVisible(false);
    }

    public Collidable intersects(final Rectangle bounds)
    {
        return editableWire.intersects(bounds);
    }

}
