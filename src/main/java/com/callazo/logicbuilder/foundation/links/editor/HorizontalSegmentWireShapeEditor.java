/*
 * Drags one horizontal segment of a wire up or down on a private copy of its joints. The segment's
 * two end joints move together to a grid-snapped row. On the first move, a copy of an end joint is
 * inserted wherever the neighbouring segment lies on the same row, so that a vertical link appears
 * once the segment leaves that row. paint draws the working copy with the wire's skin and marks
 * the moving segment in white. getFinalPoints removes an end joint when it ends up equal to the
 * joint beside it.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.green.common.foundation.SmallestRectangle;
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

public
class HorizontalSegmentWireShapeEditor
implements
    WireShapeEditor
{
    /**
     * A copy taken from the wire. pointA and pointB are entries of this list, so moving them
     * changes the list too.
     */
    private final List<Point> joints;
    /**
     * The start row. move adds the total delta to it, so delta is the offset from where the drag
     * began, not a step.
     */
    private final int             originalY;
    private final Point             pointA;
    private final Point             pointB;

    private boolean              isFirstPass = true;
    /**
     * Constant false, so getFinalPoints always prunes duplicates.
     */
    private final boolean        keepEndsAtSameLocation = false;
    /**
     * Index of pointA in joints. It grows by one when a joint is inserted before pointA.
     */
    private int                   startingIndex;

    private final Type      wireType;
    private final WireSkin wireSkin;

    /**
     * segmentToMoveIndex + 1 must be a valid joint index. pointA's Y is taken as the row for both
     * ends.
     */
    public
    HorizontalSegmentWireShapeEditor(
        int    segmentToMoveIndex,
        Wire wireBeingEdited
    )
    {
        startingIndex = segmentToMoveIndex;
        joints        = wireBeingEdited.getCopyOfJoints();
        pointA        = joints.get( segmentToMoveIndex );
        pointB        = joints.get( segmentToMoveIndex + 1 );
        originalY     = pointA.y;
        wireType      = wireBeingEdited.getType();
        wireSkin      = wireBeingEdited.getDefinition().getWireSkin();
    }


    @Override
    public void move( Point delta )
    {
        // Extra joints are inserted once, on the first move, before the segment leaves its row;
        // later moves reuse them.
        if ( isFirstPass )
        {
            isFirstPass = false;
            addAdditionalJointsAsNecessary();
        }

        // Only Y changes; both ends snap to the same row, so the segment stays horizontal.
        pointA.setLocation(
            pointA.x,
            Utility.snapToGrid( originalY + delta.y ) );

        pointB.setLocation(
            pointB.x,
            Utility.snapToGrid( originalY + delta.y ) );
    }


    /**
     * Example: joints (0,10),(20,10),(40,10),(60,10), segment 1. (0,10) shares A's row, so a copy
     * of A goes in at index 1 and startingIndex becomes 2. (60,10), at index 4, shares B's row, so
     * a copy of B goes in at index 4. Moving down 16 then gives vertical links at x = 20 and x =
     * 40.
     */
    private void addAdditionalJointsAsNecessary()
    {
        if ( startingIndex > 0 )
        {
            Point point = joints.get( startingIndex - 1 );

            if ( ( point .y == pointA.y ) )
            {
                joints.add( startingIndex, new Point( pointA ) );
                startingIndex += 1;
            }
        }
        else if ( startingIndex == 0 )
        {
        }

        int indexToPointB = startingIndex + 2;

        if ( indexToPointB < joints.size() )
        {
            Point point = joints.get( indexToPointB );

            if ( ( point.y == pointB.y ) )
            {
                joints.add( indexToPointB, new Point( pointB ) );
            }
        }
        else
        if ( indexToPointB == joints.size() )
        {
        }
    }


    @Override
    public void paint(
        Graphics2D         graphics2D,
        float              zoomFactor,
        DirtyRegion        dirtyRegion,
        ValueSetIdentifier valueSetIdentifier
    )
    {
        wireSkin.paint(
            graphics2D,
            joints,
            wireType,
            valueSetIdentifier
                .getLanguageInfo() );

        // After the skin draws the whole wire, the segment being dragged is drawn over it in
        // white.
        graphics2D.setColor( Color.white );
        graphics2D.drawLine( pointA.x, pointA.y, pointB.x, pointB.y );
    }


    @Override
    public List<Point> getWorkingPoints()
    {
        return joints;
    }


    @Override
    public List<Point> getFinalPoints()
    {
        if ( keepEndsAtSameLocation == false )
        {
            // If the segment ends on its original row, the inserted copies equal the ends; each
            // call removes at most one equal neighbour.
            removePointIfUnnecessary(
                joints,
                pointA );

            removePointIfUnnecessary(
                joints,
                pointB );
        }

        return joints;
    }


    @Override
    public Rectangle getBounds()
    {
        return
            getBounds(
                joints,
                pointA,
                pointB );
    }


    /**
     * indexOf matches by equality, so the first equal point in the list is found, which may be an
     * inserted copy rather than the end itself. The first and last joints are never removed.
     */
    static void removePointIfUnnecessary(
        List<Point> joints,
        Point       lineSegmentPoint
    )
    {
        int currentIndex = joints.indexOf( lineSegmentPoint );

        int previousIndex   = currentIndex - 1;

        int nextIndex  = currentIndex + 1;

        if (    currentIndex == -1
             || nextIndex    == joints.size()
             || previousIndex < 0 )
        {
            return;
        }

        Point previousPoint = joints.get( previousIndex );

        Point nextPoint = joints.get( nextIndex );

        if ( previousPoint.equals( lineSegmentPoint ) )
        {
            joints.remove( currentIndex );
        }
        else
        if ( nextPoint.equals( lineSegmentPoint  ) )
        {
            joints.remove( currentIndex );
        }
    }

    /**
     * The smallest rectangle that holds every joint plus both segment ends.
     */
    static Rectangle getBounds(
        List<Point> joints,
        Point       pointA,
        Point       pointB
    )
    {
        SmallestRectangle boundsBuilder = new SmallestRectangle();

        boundsBuilder.sizeToAccomodate( joints );
        boundsBuilder.sizeToAccomodate( pointA );
        boundsBuilder.sizeToAccomodate( pointB );

        return boundsBuilder.getRectangle();
    }
}
