package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.shape.skins.WireSkin;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

/**
 * Moves one vertical segment of a wire sideways, working on a copy of the wire's joints so the
 * wire itself is untouched until the final points are taken.
 */
public class VerticalSegmentWireShapeEditor implements WireShapeEditor {
    private final List<Point> joints;

    private final int originalX;
    private final Point pointA;
    private final Point pointB;
    private boolean isFirstPass = true;
    private int startingIndex;
    private final boolean keepEndsAtSameLocation = false;
    private final Type wireType;
    private final WireSkin wireSkin;

    /**
     * The segment runs from joint startingIndex to startingIndex + 1, so startingIndex must leave
     * room for a following joint.
     */
    public VerticalSegmentWireShapeEditor(int startingIndex, Wire wire) {
        this.startingIndex = startingIndex;
        this.joints = wire.getCopyOfJoints();
        pointA = joints.get(startingIndex);
        pointB = joints.get(startingIndex + 1);
        // Every move is measured from this x, so deltas are absolute from the drag start, not
        // cumulative.
        this.originalX = pointA.x;
        this.wireType = wire.getType();
        wireSkin = wire.getDefinition().getWireSkin();
    }

    @Override
    public void move(Point movementDelta) {
        // if either end of the segment is anchored, add additional joints to preserve
        // the anchor properties of the wire
        if (isFirstPass) {
            // Extra joints are added once, before the first move, while neighbours still share x
            // with the segment ends.
            isFirstPass = false;
            // this isn't fool proof because the other end might not be aligned
            // so then you would need to add a joint that is not aligned with the current axis
            addAdditionalJointsAsNecessary();
        }

        // Both ends get the same snapped x, so the segment stays vertical; y never changes.
        pointA.setLocation(Utility.snapToGrid(originalX + movementDelta.x), pointA.y);
        pointB.setLocation(Utility.snapToGrid(originalX + movementDelta.x), pointB.y);
    }

    private void addAdditionalJointsAsNecessary() {
        // if there's a joint before us and it shares x with us, add a joint that matches us so that
        // our x does not move
        if (startingIndex > 0) {
            // If the previous joint shares x with pointA, moving pointA would drag that
            // neighbouring segment off its axis; a copy of pointA left behind keeps it fixed.
            Point beforeA = joints.get(startingIndex - 1);

            if (beforeA.x == pointA.x) {
                joints.add(startingIndex, new Point(pointA));
                // The insert shifts pointA one place right, so the index must follow it.
                startingIndex++;
            }
        } else if (startingIndex == 0) {
            if (keepEndsAtSameLocation) {
                // add additional joints
            }
        }

        // Index of the joint after pointB, computed after any insert before pointA.
        int afterBIndex = startingIndex + 2;

        // if there's a joint after us with the same x value, add a joint after us to freeze that location
        if (afterBIndex < joints.size()) {
            Point afterB = joints.get(afterBIndex);

            if (afterB.x == pointB.x) {
                // A copy of pointB inserted here stays at the old x and anchors the following
                // segment.
                joints.add(afterBIndex, new Point(pointB));
            }
        } else if (afterBIndex == joints.size()) {
            if (keepEndsAtSameLocation) {
                // add additional joints
            }
        }
    }

    @Override
    public void paint(Graphics2D g2d, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetInfo) {
        // Draws the whole working wire, then the moving segment in white on top to mark it.
        wireSkin.paint(g2d, joints,  wireType, valueSetInfo.getLanguageInfo());

        g2d.setColor(Color.white);
        g2d.drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
    }

    @Override
    public List<Point> getWorkingPoints() {
        return joints;
    }

    @Override
    public List<Point> getFinalPoints() {
        // Joints added for anchoring may end up redundant once the move is done; they are pruned
        // here.
        HorizontalSegmentWireShapeEditor.removePointIfUnnecessary(joints, pointA);
        HorizontalSegmentWireShapeEditor.removePointIfUnnecessary(joints, pointB);
        return joints;
    }

    @Override
    public Rectangle getBounds() {
        return HorizontalSegmentWireShapeEditor.getBounds(joints, pointA, pointB);
    }
}
