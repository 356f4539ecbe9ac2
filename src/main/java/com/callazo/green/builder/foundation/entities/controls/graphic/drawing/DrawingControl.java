/*
 * Base for drawings built from an ordered list of points, holding those points and a
 * DrawingAttributes that sets how they are stroked and filled. Subclasses receive primary,
 * secondary, add, remove, move and final events through the abstract handlers. They grow the list
 * with addEventPoint and recompute the boundary in refreshBounds, which the base calls after
 * changes to the points or line thickness. The Point objects in the list are shared with callers
 * of getPoints, getHandlePoints and getDrawingsEqualPoint, so moving the drawing shifts them in
 * place; copyPoints returns fresh Points.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.drawing;

import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.view.View;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * The @DrawingControl class contains the base functionality common to all
 * graphic drawings, including drawing creation, movement and rendering.
 */
public abstract class DrawingControl extends ControlAbstract {
    protected static String CURRENT_VERSION = "2.5.009";
    protected static String MINIMUM_VERSION_REQUIRED = "2.5";

    /**
     * Ordered vertices; setLocation mutates these Point objects directly.
     */
    protected ArrayList<Point> points = new ArrayList<Point>();

    ////////////////////////////////////////////////////////////
    // ********* BEGIN: DrawingControl Related Events **********
    public interface  ModifiableEvent {
        void setIsModifiedEvent(boolean modified);
        boolean isModifiedEvent();
    }

    // DrawingEventInteraction ////////////////////////////////////////
    public interface DrawingEventInteraction extends ModifiableEvent {
        Point getEventPoint();
    }

    // AddPointEventInteraction ////////////////////////////////////////
    public interface AddPointEventInteraction {
        Point getAddPoint();
    }

    // RemovePointEventInteraction ////////////////////////////////////////
    public interface RemovePointEventInteraction {
        Point getRemovePoint();
    }

    // MovePointEventInteraction ////////////////////////////////////////
    public interface MovePointEventInteraction extends ModifiableEvent {
        void updateOldLocation(Point oldLocation);
        Point getOldLocation();
        void updateNewLocation(Point newLocation);
        Point getNewLocation();
    }

    /**
     * Pixel adjustments for a stroke's thickness, built by getLineThicknessOffsets; as an inner
     * class, each instance belongs to a drawing.
     */
    protected class LineThicknessOffsets {
        protected LineThicknessOffsets(int locationOffset, int widthHeightOffset) {
            this.locationOffset = locationOffset;
            this.widthHeightOffset = widthHeightOffset;
        }
        int locationOffset = 0;
        int widthHeightOffset = 0;
    }

    public abstract void drawingEvent(Graphics2D stageGraphicsContext, DrawingEventInteraction interaction);
    public abstract void handlePrimaryEvent(DrawingEventInteraction interaction);
    public abstract void handleSecondaryEvent(DrawingEventInteraction interaction);
    public abstract void addPointEvent(AddPointEventInteraction interaction);
    public abstract void removePointEvent(RemovePointEventInteraction interaction);
    public abstract void handleFinalEvent(DrawingEventInteraction interaction);
    /** move event: the returned point is the resulting location of the moved point */
    public abstract Point movePointEvent(MovePointEventInteraction interaction);
    // ********** END: DrawingControl Related Events **********
    ////////////////////////////////////////////////////////////

    public List<Point> getPoints() {
        // Returns the live list, so a caller's edits change the drawing without a refreshBounds
        // call.
        return points;
    }

    public int getPointCount() {
        return points.size();
    }

    public void setPoints(List<Point> points) {
        // Copies the list but not the Points, so the caller's Point objects become this drawing's
        // vertices.
        this.points = new ArrayList<Point>(points);

        refreshBounds();
    }

    public abstract boolean isMinimumPointCountMet();
    public abstract DrawingControl copy();

    public abstract MovePointEventInteraction getMovePointEventInteraction(Point Originpoint);

    protected static int CONTAINMENT_BUFFER = 3;

    protected void addEventPoint(Point newPoint) {
        // The size check short-circuits before isEqualToLastPoint, which would index an empty
        // list. A point equal to the last or first vertex is skipped: with [(0,0),(5,5)], adding
        // (5,5) or (0,0) changes nothing, while (6,6) is appended as a copy.
        if( points.size() == 0 || !isEqualToLastPoint(newPoint) ) {
            points.add( new Point(newPoint) );
            refreshBounds();
        }
    }

    protected Point getDrawingsEqualPoint(Point point) {
        // Returns the stored instance rather than a copy, so callers can move that vertex in
        // place; null when no vertex has equal coordinates.
        for (Point drawingPoint : points) {
            if (point.equals(drawingPoint))
                return drawingPoint;
        }

        return null;
    }

    // Compares against both the last and the first point
    protected boolean isEqualToLastPoint(Point point) {
        // Requires a non-empty list, since both ends are read.
        return  (point.equals(points.get(points.size() - 1)) || point.equals(points.get(0)));
    }

    protected boolean isDuplicatePoint(Point point) {
        Point p = getDrawingsEqualPoint(point);
        if(p != null)
            return true;

        return false;
    }

    public List<Point> copyPoints() {
        ArrayList<Point> copiedPoints = new ArrayList<Point>(points.size());
        for(Point point : points) {
            copiedPoints.add(new Point(point.x, point.y));
        }

        return copiedPoints;
    }

    /**
     * Every drawing shares the same empty traits, and search does nothing, so drawings never
     * produce search matches.
     */
    public Traits getTraits() { return Traits.DEFAULT_EMPTY_TRAITS; }
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction holder) { }

    /**
     * Held by reference, so edits made through whoever passed it in also change this drawing.
     */
    private DrawingAttributes drawingAttributes = new DrawingAttributes();
    public DrawingAttributes getDrawingAttributes() {
        return drawingAttributes;
    }
    public void setDrawingAttributes(DrawingAttributes drawingAttributes) {
        if(drawingAttributes != null) {
            // Only a thickness change alters the bounds, so refreshBounds is skipped when the new
            // attributes keep the same thickness.
            if(this.drawingAttributes.getLineThickness() != drawingAttributes.getLineThickness()) {
                this.drawingAttributes = drawingAttributes;
                refreshBounds();
            }
            else this.drawingAttributes = drawingAttributes;
        }
        else {
            throw new RuntimeException("DrawingAttributes value can not be null!");
        }
    }
    protected boolean isFilledDrawing() {
        return (getDrawingAttributes().getFillPattern() != null || getDrawingAttributes().getBackgroundColor() != null);
    }

    @Override
    public Point[] getHandlePoints() {
        // The array holds the same Point objects as the list, so moving a handle moves the vertex.
        Point[] pts = new Point[points.size()];
        points.toArray(pts);
        return pts;
    }

    /**
     * Moves the drawing by shifting all of its points by the offset
     * between the new location and the current boundary location.
     *
     * @param x int
     * @param y int
     */
    public void setLocation(int x, int y) {
        // The offset is measured from the current boundary, which relies on refreshBounds having
        // kept it current: with the boundary at (10,20), setLocation(15,20) adds 5 to every x and
        // leaves y alone.
        int xDelta = x - this.boundary.x;
        int yDelta = y - this.boundary.y;

        for(Point p : points) {
            p.x += xDelta;
            p.y += yDelta;
        }

        refreshBounds();
    }

    protected abstract void refreshBounds();

    public abstract Point getNearestEditPoint(Point mousePoint);
    public abstract boolean isPointOnLine(Point mousePoint);

    public LineThicknessOffsets getLineThicknessOffsets(){
        int locationOffset = 0;
        int widthHeightOffset = 0;
        // Thickness 1 or less needs no adjustment. Otherwise the location shifts by half the
        // thickness, and the size by twice that, less one when the thickness is even: thickness 4
        // gives 2 and 3, thickness 5 gives 2 and 4.
        int lineThickness = getDrawingAttributes().getLineThickness();
        if (lineThickness > 1){
            locationOffset = lineThickness/2;
            widthHeightOffset = 2*locationOffset - (lineThickness % 2 == 0 ? 1 : 0 );
        }
        return new LineThicknessOffsets(locationOffset, widthHeightOffset);
    }

}
