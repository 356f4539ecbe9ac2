/*
 * A rectangle drawing control that keeps its shape as two opposite corner points in the inherited
 * points list. While drawing, a primary event records the first corner, drawingEvent paints a live
 * preview from that corner to the pointer, and the final event adds the second corner. For
 * editing, getMovePointEventInteraction picks the nearest of the four corners and anchors the
 * opposite one; movePointEvent then rebuilds the points from the anchor and the new location, and
 * refreshBounds normalizes them and updates the boundary. Corner lookups, hit tests and handles
 * all need exactly two points, and getFourCorners throws otherwise.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.drawing;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.graphics.patterns.Pattern;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.ImageIcon;

public class RectangleDrawingControl extends DrawingControl {
    public RectangleDrawingControl()
    {
        super();
        // Every instance, including those made by the other constructor and by copy, gets its
        // version helper here.
        this.version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
    }
    
    /**
     * This instance field reads the static image, which class initialization has already loaded
     * before any instance exists.
     */
    ImageIcon icon = new ImageIcon(image);
    
    public RectangleDrawingControl(DrawingAttributes drawingAttributes)
    {
        // With null attributes the control keeps whatever attributes the no-argument constructor
        // leaves in place.
        this();
        if(drawingAttributes != null)
            setDrawingAttributes(drawingAttributes);
    }

    /**
     * The attributes and points are copied into the new control, so editing the copy does not move
     * this rectangle; version and icon come from the copy's own constructor.
     */
    public DrawingControl copy() 
    {
        RectangleDrawingControl rectangleDrawingControlCopy = new RectangleDrawingControl();
        rectangleDrawingControlCopy.setDrawingAttributes(getDrawingAttributes().copy());
        rectangleDrawingControlCopy.setPoints(copyPoints());
        return rectangleDrawingControlCopy;
    }

    private static final int MINIMUM_POINT_COUNT = 2;
    /**
     * Equality rather than at-least matters here, because a rectangle is complete only once both
     * corners exist.
     */
    public boolean isMinimumPointCountMet() 
    {
        return points.size() == MINIMUM_POINT_COUNT;
    }

    /**
     * Ordinals index the array built by getFourCorners and run clockwise, so opposite corners are
     * always two positions apart, which getOppositeCorner relies on.
     */
    public enum Corner { 
       TopLeft, 
       TopRight, 
       BottomRight, 
       BottomLeft 
    }

    @Override
    public ImageIcon getIconForPalette()
    {
        return icon;
    }

    @Override
    public String getTitleResourceKey() 
    {
        return "controls.rect-drawing";
    }
    
    @Override
    public String getName()
    {
        return "rectangle-drawing";
    }
    
    /**
     * The fill is painted first so the outline lands on top of it; a line thickness of 0 paints
     * the fill only.
     */
    protected void paint(Graphics2D g2d, Rectangle eventRectangle)
    {
        
        Color oldColor = g2d.getColor();
        paintFill(g2d, eventRectangle);
        if(getDrawingAttributes().getLineThickness() > 0)
        {
            LineThicknessOffsets lineThicknessOffsets = getLineThicknessOffsets();
            int locationOffset = lineThicknessOffsets.locationOffset;
            int widthHeightOffset = lineThicknessOffsets.widthHeightOffset;
            Stroke stroke = new BasicStroke(getDrawingAttributes().getLineThickness());
            Stroke oldStroke = g2d.getStroke();
            g2d.setStroke(stroke);
            g2d.setColor(getDrawingAttributes().getLineColor());
            // One is subtracted from width and height because drawRect covers width + 1 by height
            // + 1 pixels; the offsets keep a thick stroke inside the rectangle.
            g2d.drawRect(eventRectangle.x + locationOffset, eventRectangle.y + locationOffset, eventRectangle.width - 1 - widthHeightOffset, eventRectangle.height - 1 - widthHeightOffset);
            // Color and stroke are restored so later painting on the same Graphics2D is not
            // affected.
            g2d.setColor(oldColor);
            g2d.setStroke(oldStroke);
        }
    }

    /**
     * Once the final event has added the second point the size is 2, so this paints nothing.
     */
    public void drawingEvent(Graphics2D g2d, DrawingEventInteraction drawingEventInteraction)
    {
        //this is a single primary event type (mouse down) paradigm. No other painting needed.
        if(points.size() == 1)
        {
            Point previousEventPoint = points.get(0);
            Point currentEventPoint = getModifiedEventPoint(drawingEventInteraction);
            // The pointer may sit above or left of the first corner, so both points are passed
            // through SmallestRectangle to get a rectangle with positive size.
            Rectangle eventRectangle = SmallestRectangle.getSmallestRect(Arrays.asList(new Point[]{previousEventPoint, currentEventPoint}));
            paint(g2d, eventRectangle);
        }
    }

    /**
     * Empty because a rectangle always has exactly two points; adding or removing would break
     * getFourCorners.
     */
    public void addPointEvent(AddPointEventInteraction addPointEventInteraction)
    {

    }

    public void removePointEvent(RemovePointEventInteraction removePointEventInteraction)
    {

    }

    /**
     * Interactions of any other type leave the points untouched and only echo their new location.
     */
    public Point movePointEvent(MovePointEventInteraction movePointEventInteraction)
    {
        if(movePointEventInteraction instanceof RectangleDrawingMovePointEventInteraction)
        {
            RectangleDrawingMovePointEventInteraction rectangleDrawingMovePointEventInteraction = (RectangleDrawingMovePointEventInteraction)movePointEventInteraction;
            Point anchoredCorner = rectangleDrawingMovePointEventInteraction.getAnchoredCorner();
            Point newLocation = getModifiedEditPoint(rectangleDrawingMovePointEventInteraction);
            // The moved corner and its fixed opposite become the only two points, and
            // refreshBounds then reorders them into top-left and bottom-right so later corner
            // lookups stay consistent.
            points.clear();
            points.add(anchoredCorner);
            points.add(newLocation);
            refreshBounds();
            return newLocation;
        }
        else
            return movePointEventInteraction.getNewLocation();
    }

    protected void paintFill(Graphics2D g2d, Rectangle eventRectangle) {
        LineThicknessOffsets lineThicknessOffsets = getLineThicknessOffsets();
        int locationOffset = lineThicknessOffsets.locationOffset;
        int widthHeightOffset = lineThicknessOffsets.widthHeightOffset;
        // A fill pattern takes precedence over a plain background color; when neither is set,
        // nothing is filled.
        if(getDrawingAttributes().getFillPattern() != null)
        {
            Pattern fillPattern = getDrawingAttributes().getFillPattern();
            fillPattern.setPatternPaint(g2d, getDrawingAttributes().getFillPatternColor(), getDrawingAttributes().getBackgroundColor());
            g2d.fillRect(eventRectangle.x + locationOffset, eventRectangle.y + locationOffset, 
                         eventRectangle.width - widthHeightOffset, eventRectangle.height - widthHeightOffset);
        }
        else if(getDrawingAttributes().getBackgroundColor() != null)
        {
            g2d.setColor(getDrawingAttributes().getBackgroundColor());
            g2d.fillRect(eventRectangle.x + locationOffset, eventRectangle.y + locationOffset, 
                    eventRectangle.width - widthHeightOffset, eventRectangle.height - widthHeightOffset);
        }
    }

    /**
    * Gets the nearest edit point.
    * @param eventPoint any point.
    * @return the most likely point in this <code>Drawing</code> that is being targeted by the given point
    */
    public Point getNearestEditPoint(Point eventPoint)
    {
        // The comparison is strict, so on a tie the earlier corner in TopLeft, TopRight,
        // BottomRight, BottomLeft order wins.
        Point mostLikelyEditPoint = null;
        double leastDistance = Double.MAX_VALUE;
        Point[] fourCorners = getFourCorners();
        for (Point point : fourCorners)
        {
           double distance = eventPoint.distance(point);
           if(distance < leastDistance)
           {
              leastDistance = distance;
              mostLikelyEditPoint = point;
           }
        }
        return mostLikelyEditPoint;
    }
    
    public void renderPreview(View view)
    {
        // The image is exactly the boundary's size, and the translation maps the boundary's
        // top-left to pixel (0,0) so paint can keep using drawing coordinates.
        previewImage = new BufferedImage(boundary.width, boundary.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = (Graphics2D)previewImage.getGraphics();
        graphics2D.translate(-boundary.getLocation().x, -boundary.getLocation().y);
        paint(graphics2D, boundary);
        // The translation is undone before dispose, returning the graphics to its starting
        // transform.
        graphics2D.translate(boundary.getLocation().x, boundary.getLocation().y);
        graphics2D.dispose();
    }

    private static BufferedImage image = ControlAbstract.loadImage("drawing/rect-drawing-icon.png");

    public void handlePrimaryEvent(DrawingEventInteraction drawingEventInteraction)
    {
        // The raw point is stored here because squaring needs a previous point and none exists
        // yet.
        addEventPoint(drawingEventInteraction.getEventPoint());
    }

    public void handleSecondaryEvent(DrawingEventInteraction drawingEventInteraction)
    {
        //do nothing for this type
    }

    public void handleFinalEvent(DrawingEventInteraction drawingEventInteraction)
    {
        // The final corner may be squared against the first one when the event is modified.
        addEventPoint(getModifiedEventPoint(drawingEventInteraction));
    }

    protected Point getModifiedEventPoint(DrawingEventInteraction drawingEventInteraction)
    {
        // With no stored point there is nothing to square against, so the raw event point is
        // returned.
        if(drawingEventInteraction.isModifiedEvent() && points.size() == 1) //only return the modified value if there is a previous point
            return getSquaredPoint(drawingEventInteraction.getEventPoint(), points.get(0));
        else
            return drawingEventInteraction.getEventPoint();
    }

    /**
     * Editing squares against the anchored corner rather than the stored points, which are
     * replaced during the move.
     */
    protected Point getModifiedEditPoint(RectangleDrawingMovePointEventInteraction rectangleDrawingMovePointEventInteraction)
    {
        if(rectangleDrawingMovePointEventInteraction.isModifiedEvent())
        {
            return getSquaredPoint(rectangleDrawingMovePointEventInteraction.getNewLocation(), rectangleDrawingMovePointEventInteraction.getAnchoredCorner());
        }
        else
            return rectangleDrawingMovePointEventInteraction.getNewLocation();
    }

    /**
     * The larger of the two distances is kept and the other axis is stretched to match, keeping
     * the direction, so the result is a square corner.
     */
    protected Point getSquaredPoint(Point currentPoint, Point previousPoint)
    {
        Point newPoint = new Point(currentPoint);
        int xDiff = newPoint.x - previousPoint.x;
        int yDiff = newPoint.y - previousPoint.y;
        int deltaX = Math.abs(newPoint.x - previousPoint.x);
        // Example: previous (10,10) and current (40,20) give deltaX 30 and deltaY 10, so y becomes
        // 10 + 30 and the result is (40,40); current (5,30) gives deltaX 5 and deltaY 20, so x
        // becomes 10 - 20 and the result is (-10,30).
        int deltaY = Math.abs(newPoint.y - previousPoint.y);
        //re-align point to an aspect of 1:1 relative to the previous point
        if(deltaX > deltaY)
            newPoint.y = previousPoint.y + (yDiff < 0 ? -deltaX : deltaX);
        else
            newPoint.x = previousPoint.x + (xDiff < 0 ? -deltaY : deltaY);
        return newPoint;
    }

    /**
     * Matching uses exact Point equality, so the test point must be one of the four corners as
     * returned by getFourCorners.
     */
    private Point getOppositeCorner(Point testPoint)
    {
        Point[] fourCorners = getFourCorners();
        // If no corner matches, the index stays -1, and the wrap in the int overload turns it into
        // 3 - 2 - ... giving index 1 (TopRight).
        int cornersIndex = -1;
        for (int i = 0; i < 4; i++) 
        {
            if(fourCorners[i].equals(testPoint))
                cornersIndex = i;
        }
        return getOppositeCorner(cornersIndex);
    }

    private Point getOppositeCorner(int cornersIndex)
    {
        Point[] corners = getFourCorners();
        // Subtracting 2 and wrapping by the array length maps 0 to 2, 1 to 3, 2 to 0 and 3 to 1.
        int oppositeCornersIndex = cornersIndex - 2;
        if(oppositeCornersIndex < 0)
            oppositeCornersIndex = corners.length + oppositeCornersIndex;
        return corners[oppositeCornersIndex];
    }

    public Point[] getHandlePoints()
    {
        return getFourCorners();
    }

    protected Point[] getFourCorners()
    {
        if(points.size() == 2)
        {
            Rectangle smallestRect = SmallestRectangle.getSmallestRect(Arrays.asList(new Point[]{points.get(0), points.get(1)}));
            Point[] corners = new Point[4];
            corners[Corner.TopLeft.ordinal()] = smallestRect.getLocation();
            // The width - 1 and height - 1 offsets place corners on the last covered coordinate,
            // matching how refreshBounds stores the bottom-right point.
            corners[Corner.TopRight.ordinal()] = new Point(smallestRect.x + (smallestRect.width - 1), smallestRect.y);
            corners[Corner.BottomRight.ordinal()] = new Point(smallestRect.x + (smallestRect.width - 1), smallestRect.y + (smallestRect.height - 1));
            corners[Corner.BottomLeft.ordinal()] = new Point(smallestRect.x, smallestRect.y + (smallestRect.height - 1));
            return corners;
        }
        else
            throw new RuntimeException("RectangleDrawingControl.getFourCorners() " + this.getClass().getName() + " is in an invalid state. It has invalid point count!");
    }

    protected boolean drawingContains(Point testPoint)
    {
        Rectangle smallestRect = SmallestRectangle.getSmallestRect(this.points);
        // The bounding rectangle grows by CONTAINMENT_BUFFER on every side so clicks slightly
        // outside the outline still count.
        Rectangle outterTempRect = new Rectangle(smallestRect.x - CONTAINMENT_BUFFER,
                                                 smallestRect.y - CONTAINMENT_BUFFER,
                                                 smallestRect.width + (2*CONTAINMENT_BUFFER),
                                                 smallestRect.height + (2*CONTAINMENT_BUFFER));

        Rectangle2D.Float outterRect = new Rectangle2D.Float(outterTempRect.x, outterTempRect.y, outterTempRect.width, outterTempRect.height);
        if(outterRect.contains(testPoint))
        {
            //if I'm here, the test point was at least contained at the shell (outer-most) containment
            //check to see if drawing is filled now
            if(isFilledDrawing())
                return true;
            //otherwise only a point on the outline counts as contained
            return isPointOnLine(testPoint); 
        }
        else
            return false;
    }

    public boolean isPointOnLine(Point testPoint) 
    {
        Rectangle smallestRect = SmallestRectangle.getSmallestRect(this.points);
        Rectangle outterTempRect = new Rectangle(smallestRect.x - CONTAINMENT_BUFFER,
                                                 smallestRect.y - CONTAINMENT_BUFFER,
                                                 smallestRect.width + (2*CONTAINMENT_BUFFER),
                                                 smallestRect.height + (2*CONTAINMENT_BUFFER));

        Rectangle2D.Float outterRect = new Rectangle2D.Float(outterTempRect.x, outterTempRect.y, outterTempRect.width, outterTempRect.height);
        if(outterRect.contains(testPoint))
        {
            //if I'm here, the test point was at least contained at the shell (outer-most) containment
            int lineThicknessEffect = getDrawingAttributes().getLineThickness();
            // The inner box shrinks by the buffer plus the line thickness on each side; a point in
            // the outer box but not the inner one lies on the outline band.
            Rectangle innerTempRect = new Rectangle(smallestRect.x + lineThicknessEffect + CONTAINMENT_BUFFER,
                                                     smallestRect.y + lineThicknessEffect + CONTAINMENT_BUFFER,
                                                     smallestRect.width - (2*(CONTAINMENT_BUFFER + lineThicknessEffect)),
                                                     smallestRect.height - (2*(CONTAINMENT_BUFFER + lineThicknessEffect)));

            // If the shrunk width or height is zero or negative, the inner rectangle is empty and
            // contains nothing, so the whole outer box counts as the line.
            Rectangle2D.Float innerRect = new Rectangle2D.Float(innerTempRect.x, innerTempRect.y, innerTempRect.width, innerTempRect.height);
            return !innerRect.contains(testPoint);
        }
        else
            return false;
    }
                
    public boolean canBeSelected(Point checkPoint)
    {
        return drawingContains(checkPoint);
    }
    
    /**
     * Only the four edges are tested, so a selection box that lies wholly inside the rectangle
     * without crossing an edge does not select it.
     */
    public boolean canBeSelected(Rectangle checkBounds)
    {
        boolean canBeSelected = false;
        Point[] corners = getFourCorners();
        for (int i = 0; i < corners.length && !canBeSelected; i++) 
        {
            // The second index wraps from 3 back to 0 so the last edge closes BottomLeft to
            // TopLeft; the loop stops at the first edge that intersects.
            Line2D.Float lineInDrawing = new Line2D.Float(corners[i], corners[i + 1 == corners.length ? 0 : i + 1]);
            canBeSelected = checkBounds.intersectsLine(lineInDrawing);
        }
        return canBeSelected;
    }

    protected void refreshBounds()
    {
        // With fewer than two points there is no rectangle yet, so points and boundary are left
        // unchanged.
        if(points.size() > 1)
        {
            Rectangle boundsRect = SmallestRectangle.getSmallestRect(points);
            points.clear();
            // The points are rewritten as the bounding box's top-left and its x + width - 1, y +
            // height - 1 corner, whatever order the input corners had.
            points.add(boundsRect.getLocation());
            points.add(new Point(boundsRect.x + boundsRect.width - 1, boundsRect.y + boundsRect.height - 1));
            this.boundary = SmallestRectangle.getSmallestRect(points);
        }
    }
    
    /**
     * As an inner class it uses the enclosing control's corners, so it must be created while the
     * control holds exactly two points.
     */
    protected final class RectangleDrawingMovePointEventInteraction implements MovePointEventInteraction
    {
        private Point anchoredCorner;
        private Point oldLocation;
        private Point newLocation;
        
        protected RectangleDrawingMovePointEventInteraction(Point movingCorner)
        {
            super();
            // The opposite corner is fixed once at creation and stays put for the whole move.
            anchoredCorner = getOppositeCorner(movingCorner);
            // Copies are stored so later updates never change the Point held in the corner array.
            updateOldLocation(new Point(movingCorner));
            updateNewLocation(new Point(movingCorner));
        }
        
        protected Point getAnchoredCorner() { return anchoredCorner; }

        public Point getOldLocation()
        {
            // A copy is returned so callers cannot change the stored location through it.
            return new Point(oldLocation);
        }

        public void updateOldLocation(Point oldLocation)
        {
            this.oldLocation = oldLocation;
        }

        public Point getNewLocation()
        {
            return new Point(newLocation);
        }

        public void updateNewLocation(Point newLocation)
        {
            this.newLocation = newLocation;
        }

        /**
         * Set by the caller to request a squared edit through getModifiedEditPoint.
         */
        private boolean isModifiedEvent = false;
        public boolean isModifiedEvent()
        {
            return isModifiedEvent;
        }
        
        public void setIsModifiedEvent(boolean isModifiedEvent)
        {
            this.isModifiedEvent = isModifiedEvent;
        }
    }

    public MovePointEventInteraction getMovePointEventInteraction(Point location)
    {
        // The nearest corner becomes the moving corner of the new interaction.
        Point nearestPoint = getNearestEditPoint(location);
        if(nearestPoint != null)
            return new RectangleDrawingMovePointEventInteraction(nearestPoint);
        else
            throw new RuntimeException("The given point value is not near any point in this drawing!");
    }
}
