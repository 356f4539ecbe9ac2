package com.callazo.green.builder.common.line;

import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Vector;

/**
 * A class to manage generating a label line for each association object, either orthogonal or
 * straight.
 * The algorithm is simple.
 * 1.  Does a label need a label line?
 * 2.  If yes, based on the termination point, pick the side of the label rectangle the line ends on.
 * 3.  The line runs from the termination point to a tick point outside that side, then a joint of
 * JOINT_LENGTH leads towards the label, stopping LINE_BUFFER away from it.
 */
public class LabelLineGenerator
{
    private static int LINE_BUFFER = 5;
    private static int JOINT_LENGTH = 10;    //Length of the joint between the tick point and the label


    public void generateLabelLine(ImageAssociationWithNode association, boolean orthoganal, boolean horizontalBias)
    {
        Point terminationPoint = association.getLabelLineTerminationPoint();
        Rectangle endingRectangle = association.getLabelRectangle();

        boolean labelLineNeeded = true;

        if(endingRectangle != null)
        {
            // The label's centre; if the navigation area already contains it, no line is drawn.
            Point centerOfLabelLocation = new Point(endingRectangle.x + endingRectangle.width / 2, endingRectangle.y + endingRectangle.height / 2);
            labelLineNeeded = !association.navigationContains(centerOfLabelLocation);
        }
        else
            labelLineNeeded = false;

        if(!labelLineNeeded)
        {
            //only the termination point is kept as a joint
            makeFakeLine(association, terminationPoint);
            return;
        }

        PointInfo pointInfo;

        //First, figure out the tick points around the label rectangle
        pointInfo = getEntryPoints(terminationPoint, endingRectangle);

        //Calculate which side of the rectangle this line will most likely terminate on
        if(terminationPoint.x <= pointInfo.leftTickPoint.x)
            doLeft(association, pointInfo);
        else if(terminationPoint.x >= pointInfo.rightTickPoint.x)
            doRight(association, pointInfo);
        else if(terminationPoint.y <= pointInfo.topTickPoint.y)
            doTop(association, pointInfo);
        else if(terminationPoint.y >= pointInfo.bottomTickPoint.y)
            doBottom(association, pointInfo);
        else
        {
            //the termination point lies within the tick points around the label, so only the termination point is kept
            makeFakeLine(association, terminationPoint);
            return;
        }

        // Each do* method has set tickPoint and pointAtLabel, which both line builders need.
        if(orthoganal)
            makeOrthogonalLine(association, pointInfo, horizontalBias);
        else
            makeStraightLine(association, pointInfo);
    }


    /**
     * Offsets the label center's y value by the distance between the termination point and the
     * vertical center of the rectangle.
     * @return the offset y value
     */
    public int getYEntryForStraightHorizontalLine(Point terminationPoint, Point labelCenter, Rectangle rectangle)
    {
        // Vertical centre of the rectangle; height/2 uses integer division, so odd heights round
        // the centre down by half a pixel.
        int yEntry = (int) (rectangle.getMaxY() - rectangle.height / 2);
        int offset = terminationPoint.y - yEntry;

        int newY = labelCenter.y + offset;
        return newY;
    }


    /**
     * 4 tick points are defined.
     * The left point, the top point, the bottom point  and the right point.
     * @return
     */
    private PointInfo getEntryPoints(Point terminationPoint, Rectangle rectangle)
    {
        // Each tick point is aligned with the centre of its side.
        int xEntry = (int) rectangle.getCenterX();
        int yEntry = (int) (rectangle.getMaxY() - rectangle.height / 2);

        PointInfo pointInfo = new PointInfo();
        pointInfo.terminationPoint = terminationPoint;
        pointInfo.leftTickPoint = new Point(rectangle.x - LINE_BUFFER - JOINT_LENGTH, yEntry);
        pointInfo.rightTickPoint = new Point((int) rectangle.getMaxX() + LINE_BUFFER + JOINT_LENGTH, yEntry);
        pointInfo.topTickPoint = new Point(xEntry, rectangle.y - LINE_BUFFER - JOINT_LENGTH);
        pointInfo.bottomTickPoint = new Point(xEntry, (int) rectangle.getMaxY() + LINE_BUFFER + JOINT_LENGTH);

        return pointInfo;
    }

    private void doLeft(ImageAssociationWithNode association, PointInfo pointInfo)
    {
        // pointAtLabel is JOINT_LENGTH closer to the label, leaving LINE_BUFFER of space before
        // the label edge.
        pointInfo.pointAtLabel = new Point(pointInfo.leftTickPoint.x + JOINT_LENGTH, pointInfo.leftTickPoint.y);
        pointInfo.tickPoint = pointInfo.leftTickPoint;
        association.setLabelAlignment(LabelLine.RIGHT);
    }


    private void doRight(ImageAssociationWithNode association, PointInfo pointInfo)
    {
        pointInfo.pointAtLabel = new Point(pointInfo.rightTickPoint.x - JOINT_LENGTH, pointInfo.rightTickPoint.y);
        pointInfo.tickPoint = pointInfo.rightTickPoint;
        // The right side sets TOP alignment, while left sets RIGHT and top and bottom both set
        // LEFT.
        association.setLabelAlignment(LabelLine.TOP);
    }


    private void doTop(ImageAssociationWithNode association, PointInfo pointInfo)
    {
        pointInfo.pointAtLabel = new Point(pointInfo.topTickPoint.x, pointInfo.topTickPoint.y + JOINT_LENGTH);
        pointInfo.tickPoint = pointInfo.topTickPoint;
        association.setLabelAlignment(LabelLine.LEFT);
    }


    private void doBottom(ImageAssociationWithNode association, PointInfo pointInfo)
    {
        pointInfo.pointAtLabel = new Point(pointInfo.bottomTickPoint.x, pointInfo.bottomTickPoint.y - JOINT_LENGTH);
        pointInfo.tickPoint = pointInfo.bottomTickPoint;
        association.setLabelAlignment(LabelLine.LEFT);
    }


    /**
     * A line that is comprised of x-direction line segments, then y-direction line segments.
     * The horizontal bias boolean determines if initial line is x-direction or y-direction.
     *
     * @param association
     * @param pointInfo
     * @param horizontalBias
     */
    private void makeOrthogonalLine(ImageAssociationWithNode association, PointInfo pointInfo, boolean horizontalBias)
    {
        Point middlePoint;

        // With horizontal bias the line first runs along x at the termination y, then along y to
        // the tick point.
        if(horizontalBias)
            middlePoint = new Point(pointInfo.tickPoint.x, pointInfo.terminationPoint.y);
        else
            middlePoint = new Point(pointInfo.terminationPoint.x, pointInfo.tickPoint.y);

        // Each call replaces the joint list with a new one, so earlier joints are dropped.
        association.setLabelLineJoints(new Vector());
        association.getLabelLineJoints().add(pointInfo.terminationPoint);
        association.getLabelLineJoints().add(middlePoint);
        association.getLabelLineJoints().add(pointInfo.tickPoint);
        association.getLabelLineJoints().add(pointInfo.pointAtLabel);
    }

    private void makeStraightLine(ImageAssociationWithNode association, PointInfo pointInfo)
    {
        association.setLabelLineJoints(new Vector());
        association.getLabelLineJoints().add(pointInfo.terminationPoint);
        association.getLabelLineJoints().add(pointInfo.tickPoint);
        association.getLabelLineJoints().add(pointInfo.pointAtLabel);
    }

    private void makeFakeLine(ImageAssociationWithNode association, Point terminationPoint)
    {
        association.setLabelLineJoints(new Vector());
        association.getLabelLineJoints().add(terminationPoint);
    }


    /**
     * The alignment argument is ignored; every result is BOTTOM.
     */
    public LabelLine convertJointsToLabelLine(List joints, int alignment)
    {
        return new LabelLine(joints, LabelLine.BOTTOM);
    }

    /**
     * Appends points from start toward end, stepping x and y together until each stops one short
     * of its end, so the end point itself is not added. Points already in the list are skipped.
     */
    public static void getRightAngledPoints(int startingX, int startingY, int endingX, int endingY, List points)
    {
        boolean addX = true;
        boolean addY = true;
        boolean doneX = false;
        boolean doneY = false;

        //Determine what direction the list will go.  if addX, then we will keep adding one to x until we are done or ending point
        if(startingX > endingX)
            addX = false;
        if(startingY > endingY)
            addY = false;

        int x = startingX;
        int y = startingY;
        //this stuff actually figures out all the points.
        while(!doneX || !doneY)
        {
            Point point = new Point(x, y);
            if(!points.contains(point))
                points.add(point);

            if(!doneX)
            {
                if(addX)
                {
                    // Stops when the next step would reach the end, so equal start and end add
                    // only the start.
                    if(x + 1 >= endingX)
                        doneX = true;
                    else
                        x++;
                }
                else
                {
                    if(x - 1 <= endingX)
                        doneX = true;
                    else
                        x--;
                }
            }
            if(!doneY)
            {
                if(addY)
                {
                    if(y + 1 >= endingY)
                        doneY = true;
                    else
                        y++;
                }
                else
                {
                    if(y - 1 <= endingY)
                        doneY = true;
                    else
                        y--;
                }
            }
        }

    }

    private class PointInfo
    {
        Point leftTickPoint;
        Point rightTickPoint;
        Point topTickPoint;
        Point bottomTickPoint;

        Point terminationPoint;
        Point pointAtLabel;
        Point tickPoint;
    }


}
