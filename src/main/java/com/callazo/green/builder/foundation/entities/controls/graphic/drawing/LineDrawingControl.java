/*
 * Models a drawing made of an ordered list of points, shown as an open polyline or, when the
 * isPolygon flag is set, a shape closed back to its first point. Event handlers add, insert,
 * remove and move points, and each change to the list is followed by refreshBounds so that
 * boundary stays in step. Painting, hit testing and bounds all read the same points list and
 * isPolygon flag. A point drag starts with getMovePointEventInteraction, which captures the point
 * instance and its index, and movePointEvent then relies on that captured state.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.drawing;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.graphics.patterns.Pattern;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Controls of this type can be used to draw lines on a graphic
 */
public class LineDrawingControl extends DrawingControl {

    /**
     * A line needs at least two points; isMinimumPointCountMet compares the list size against
     * this.
     */
    private static final int MINIMUM_POINT_COUNT = 2;

    /**
     * Get an instance of this type of control populated with the information from the given control.
     * This constructor effectively makes a deep copy of the given control.
     * @param controlToCopy the control to make a copy of.
     */
    public LineDrawingControl(DrawingControl controlToCopy){
        // Any LineDrawingControl, including a subclass, is accepted; any other DrawingControl
        // throws. Attributes and points are copied through copy() and copyPoints(), so the new
        // control does not share them with the source.
        if(controlToCopy instanceof LineDrawingControl lineDrawingControlToCopy) {
            this.setDrawingAttributes(lineDrawingControlToCopy.getDrawingAttributes().copy());
            this.setPoints(lineDrawingControlToCopy.copyPoints());
            this.setIsPolygon(lineDrawingControlToCopy.isPolygon());
        } else throw new RuntimeException("Cannot build a "+LineDrawingControl.class.getName()+" from the control provided to constructor!");
    }

    /**
     * Just like the constructor {@link LineDrawingControl#LineDrawingControl(DrawingControl)} since this class is
     * semantically a copy constructor this method is added to make the interface clearer.
     * @return a deep copy of this drawing instance.
     */
    @Override
    public DrawingControl copy() {
        // Starting from the no-argument constructor means the version helper is set before the
        // copied state is filled in.
        LineDrawingControl lineDrawingControlCopy = new LineDrawingControl();
        lineDrawingControlCopy.setDrawingAttributes(this.getDrawingAttributes().copy());
        lineDrawingControlCopy.setPoints(this.copyPoints());
        // setIsPolygon is overridable, so a subclass decides whether the copied flag takes effect.
        lineDrawingControlCopy.setIsPolygon(this.isPolygon());
        return lineDrawingControlCopy;
    }

    /**
     * For example, one point gives false and two points give true.
     */
    @Override
    public boolean isMinimumPointCountMet() {
        return this.points.size() >= MINIMUM_POINT_COUNT;
    }

    /**
     * CURRENT_VERSION and MINIMUM_VERSION_REQUIRED are constants from the superclass hierarchy,
     * wrapped in a VersionHelper for this control.
     */
    public LineDrawingControl(){
        super();
        this.version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
    }

    /**
     * A null argument keeps whatever attributes super() set up.
     */
    public LineDrawingControl(DrawingAttributes da){
        this();
        if(da != null) this.setDrawingAttributes(da);
    }

    /**
     * When true, the last point joins back to the first. This changes how paintPolyline,
     * getPolygonalLines, lineContainingPoint and refreshBounds treat the list.
     */
    protected boolean isPolygon = false;

    /**
     * Points whose Euclidean distance is at or below this many coordinate units count as
     * overlapping in doPointsOverlap, which decides when a shape closes.
     */
    public static final int POINT_BUFFER = 6;

    public boolean isPolygon(){ return this.isPolygon; }
    /**
     * Protected and overridable, so subclasses can change or ignore how the flag is set.
     */
    protected void setIsPolygon(boolean isPolygon){ this.isPolygon = isPolygon; }

    /**
     * {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public ImageIcon getIconForPalette() {
        return this.icon;
    }

    /**
     * The static image is created during class initialisation, before any instance field
     * initialiser runs, even though it is declared further down.
     */
    ImageIcon icon = new ImageIcon(image);

    /**
     * {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public String getTitleResourceKey() {
        return "controls.line-drawing";
    }

    /**
     * {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public String getName() {
        return "line-drawing";
    }

    /**
     * The fill is painted first and the line over it, so the outline stays visible on top of the
     * fill. A thickness above 1 fills one polygon per thickened segment. A thickness of exactly 1
     * strokes a plain polyline. A thickness of 0 or less paints only the fill.
     */
    protected void paint(Graphics2D g2d, List<Point> points, boolean isPolygon){
        Color originalColor = g2d.getColor();
        //if we need a thick line, then we will be filling in our shape before drawing the thick line
        int lineThickness = this.getDrawingAttributes().getLineThickness();
        // Sets the line color before paintFill, which may replace it with the background color.
        g2d.setColor(this.getDrawingAttributes().getLineColor());
        if(lineThickness > 1){
            //if there is a fill pattern we will fill a polygon that exactly matches our line drawing points with a fill pattern

            paintFill(g2d, points, lineThickness);
            //add another polygon that is drawn relative to the line drawing points but extended out to make up the thickness of the line drawing
            Polygon[] thickenedLines = DrawingPoint.getPolygonalLines(points, this.getDrawingAttributes().getLineThickness(), isPolygon);
            // paintFill can leave the background color or a pattern paint set, so the line color
            // is applied again before the segments are filled.
            g2d.setColor(this.getDrawingAttributes().getLineColor());
            for(Polygon thickenedLine: thickenedLines)
                g2d.fillPolygon(thickenedLine);
        } else {
            // The fill still runs for thin or zero-thickness lines.
            paintFill(g2d, points, lineThickness);
            //draw a simple line for this drawing
            if(lineThickness == 1) {
                // The line color is applied again for the same reason as in the thick branch.
                g2d.setColor(this.getDrawingAttributes().getLineColor());
                this.paintPolyline(g2d, points, isPolygon);
            }
        }
        // Restores the caller's color so the Graphics2D passed in keeps its previous color after
        // painting.
        g2d.setColor(originalColor);
    }

    /**
     * Copies coordinates into int arrays for the AWT calls. For points (0,0),(10,0),(10,10),
     * drawPolygon strokes three segments, including the closing one, while drawPolyline strokes
     * two.
     */
    public void paintPolyline(Graphics2D g2d, List<Point> points, boolean isPolygon){
        int[] xCoords =new int[points.size()];
        int[] yCoords =new int[points.size()];
        for(int i =0;i<points.size();i++){
            xCoords[i] = points.get(i).x;
            yCoords[i] = points.get(i).y;
        }
        if(isPolygon)g2d.drawPolygon(xCoords, yCoords, points.size());
        else g2d.drawPolyline(xCoords, yCoords, points.size());
    }

    /**
     * Previews the drawing in progress with the cursor position as a tentative next point. It
     * works on a copy, so the stored points are never changed here.
     */
    @Override
    public void drawingEvent(Graphics2D g2d, DrawingEventInteraction drawingEventInteraction) {
        if(this.points.size() > 0){
            // This local shadows the field so the preview can show a closed shape without changing
            // the drawing's own flag.
            boolean isPolygon = false;
            ArrayList<Point> drawingPoints = (new ArrayList<>(this.points));
            Point eventPoint = this.getModifiedEventPoint(drawingEventInteraction);
            // If the cursor lands on the first point of a list with more than two points, the
            // preview closes the shape instead of adding the cursor point.
            if(!this.isEqualToLastPoint(eventPoint)) {
                isPolygon = this.doesLastPointMakeAPolygon(drawingPoints, eventPoint);
                if (!isPolygon) drawingPoints.add(eventPoint);
            } else {
                isPolygon = this.isPolygon();
            }
            // A single point has no segment to draw, so nothing is painted.
            if(drawingPoints.size() > 1) this.paint(g2d, drawingPoints, isPolygon);
        }
    }

    /**
     * Inserts a clicked point into the segment it lies on, directly after that segment's start
     * point. For example, with A(0,0),B(10,0), a click at (5,0) gives A,(5,0),B. A click on a
     * polygon's closing segment has the last point as its start, so the new point is appended
     * between the last and first points.
     */
    @Override
    public void addPointEvent(AddPointEventInteraction addPointEventInteraction){
        if(points.size() > 0) {
            Line2D containingLine = this.lineContainingPoint(addPointEventInteraction.getAddPoint());
            if(containingLine != null && !this.isDuplicatePoint(addPointEventInteraction.getAddPoint())){
                // The loop runs over a snapshot so inserting into points does not disturb
                // iteration. The indexes come from the snapshot, before any insertion.
                // Point.equals also accepts the Point2D.Double returned by getP1 and compares
                // coordinates.
                List<Point> pointsMirror = new ArrayList<>(this.points);
                for(Point p : pointsMirror){
                    if(p.equals(containingLine.getP1())){
                        this.points.add(pointsMirror.indexOf(p)+1, addPointEventInteraction.getAddPoint());
                    }
                }
                this.refreshBounds();
            }
        }
    }

    /**
     * getDrawingsEqualPoint maps the given point to the drawing's own equal point.
     * List.remove(Object) then removes the first element equal to it.
     */
    @Override
    public void removePointEvent(RemovePointEventInteraction removePointEventInteraction){
        Point point = this.getDrawingsEqualPoint(removePointEventInteraction.getRemovePoint());
        if(point != null) {
            this.points.remove(point);
            this.refreshBounds();
        }
    }

    /**
     * Moves the dragged point to its snapped location and returns that location. Other interaction
     * types, or an empty drawing, get back their new location unchanged. The overlap test in
     * makesAPolygon uses the unsnapped new location, not modifiedNewLoc.
     */
    @Override
    public Point movePointEvent(MovePointEventInteraction movePointEventInteraction) {
        if(movePointEventInteraction instanceof LineDrawingMovePointEventInteraction lineDrawingMovePointEventInteraction && points.size() > 0) {
            Point modifiedNewLoc = this.getModifiedEditPoint(lineDrawingMovePointEventInteraction);
            //if the moving point now closes the drawing into a polygon, its instance is taken out of the points list;
            //otherwise it is put back into the points list at its original index if it is missing
            if(lineDrawingMovePointEventInteraction.getTheMovingPoint() != null){
                if(!this.isPolygon() && this.makesAPolygon(lineDrawingMovePointEventInteraction)){
                    removePointInstance(lineDrawingMovePointEventInteraction.getTheMovingPoint());
                    this.setIsPolygon(true);
                } else if(!makesAPolygon(lineDrawingMovePointEventInteraction) && !containsPointInstance(lineDrawingMovePointEventInteraction.getTheMovingPoint())) {
                    points.add(lineDrawingMovePointEventInteraction.getPointsIndexInDrawing(), lineDrawingMovePointEventInteraction.getTheMovingPoint());
                    this.setIsPolygon(false);
                }
                // The point instance is updated in place. While it is in the list, the drawing
                // changes without replacing the object. If it was taken out, it still holds the
                // latest location in case it is put back later in the drag.
                lineDrawingMovePointEventInteraction.getTheMovingPoint().setLocation(modifiedNewLoc.x, modifiedNewLoc.y);
            }

            // Bounds are recomputed even when no moving point was set.
            this.refreshBounds();
            return modifiedNewLoc;
        } else return movePointEventInteraction.getNewLocation();
    }

    /**
     * Compares by identity (==), not equals, because another point in the list may have the same
     * coordinates.
     */
    private boolean containsPointInstance(Point pointToRemove){
        boolean isPointInstanceInList = false;
        for(int i=0;i<points.size()&& !isPointInstanceInList;i++){
            if(points.get(i) == pointToRemove) isPointInstanceInList = true;
        }
        return isPointInstanceInList;
    }

    /**
     * Removes only the first identical instance and reports whether one was found.
     */
    private boolean removePointInstance(Point pointToRemove){
        boolean isPointInstanceRemoved = false;
        for(int i=0;i<points.size() && !isPointInstanceRemoved;i++){
            if(points.get(i) == pointToRemove){
                points.remove(i);
                isPointInstanceRemoved = true;
            }
        }
        return isPointInstanceRemoved;
    }

    /**
     * Only a point that was first or last when the drag began can close the shape. The first other
     * point within POINT_BUFFER of the new location decides the result: true only if that point is
     * itself first or last. For example, dragging C in A(0,0),B(10,0),C(10,10) to (2,3) is about
     * 3.6 from A, so it closes.
     */
    protected boolean makesAPolygon(LineDrawingMovePointEventInteraction lineDrawingMovePointEventInteraction) {
        boolean doesMakeAPolygon = false;
        if(lineDrawingMovePointEventInteraction.getPointsIndexInDrawing() == 0 || lineDrawingMovePointEventInteraction.getPointsIndexInDrawing() == points.size()-1) {
            for (Point p : points) {
                if (p != lineDrawingMovePointEventInteraction.getTheMovingPoint() && this.doPointsOverlap(p, lineDrawingMovePointEventInteraction.getNewLocation())) {
                    doesMakeAPolygon = points.indexOf(p) == 0 || points.indexOf(p) == points.size() - 1;
                    break;
                }
            }
        }
        return doesMakeAPolygon;
    }

    /**
     * Returns the point closest in Euclidean distance with no distance limit. Ties keep the
     * earlier point, and an empty list gives null.
     */
    @Override
    public Point getNearestEditPoint(Point point){
        Point nearestEditPoint = null;
        double distance = Double.MAX_VALUE;
        for(Point p : points){
            double pointDistance = point.distance(p);
            if(pointDistance < distance){
                distance = pointDistance;
                nearestEditPoint = p;
            }
        }
        return nearestEditPoint;
    }

    @Override
    public void renderPreview(View view) {
        // BufferedImage requires a positive width and height, so refreshBounds must already have
        // produced a non-empty boundary.
        previewImage = new BufferedImage(this.boundary.width, this.boundary.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D)(previewImage.getGraphics());
        // Shifts drawing coordinates so the boundary's top-left corner lands at the image origin.
        g2d.translate(-this.boundary.getLocation().x, -this.boundary.getLocation().y);
        this.paint(g2d, this.points, this.isPolygon());
        g2d.translate(this.boundary.getLocation().x, this.boundary.getLocation().y);
        g2d.dispose();
    }

    /*
     For line drawings we will compare the first point in the points list to the most recently added point. This is done in order to
     find out if the most recently added point should close a polygon (assuming that there are more than two elements in the reference
     list); that is, the end point represents the last point in this drawing and it should be compared against
     the points beginning point for polygon closing detection.
     */
    protected boolean doesLastPointMakeAPolygon(List<Point> points, Point lastPoint){
        // For example, with A(0,0),B(10,0),C(10,10) and a last point at (4,4), the distance to A
        // is about 5.66, which is no more than 6, so the shape closes. With two or fewer points it
        // never closes.
        if(points.size() > 2) return this.doPointsOverlap(points.get(0), lastPoint);
        else return false;
    }

    protected boolean doPointsOverlap(Point endPoint, Point newPoint){
        // The limit is inclusive: (0,0) and (6,0) overlap, while (0,0) and (5,4), about 6.4 apart,
        // do not.
        return newPoint.distance(endPoint) <= POINT_BUFFER;
    }

    /**
     * Loaded once when the class is initialised and shared by every instance's icon.
     */
    private static BufferedImage image = ControlAbstract.loadImage("drawing/line-drawing-icon.png");

    @Override
    public void handlePrimaryEvent(DrawingEventInteraction drawingEventInteraction) {
        // Adds the raw event point, without axis snapping or a polygon-closing check.
        this.addEventPoint(drawingEventInteraction.getEventPoint());
    }

    @Override
    public void handleSecondaryEvent(DrawingEventInteraction drawingEventInteraction) {
        Point eventPoint = this.getModifiedEventPoint(drawingEventInteraction);
        // The flag is reset on each secondary event, so a point that does not overlap the first
        // one makes the drawing open again.
        this.setIsPolygon(doesLastPointMakeAPolygon(this.points, eventPoint));
        // A closing point is not stored because the first point already serves as the closing
        // vertex.
        if(!this.isPolygon()){
            this.addEventPoint(eventPoint);
        }
    }

    @Override
    public void handleFinalEvent(DrawingEventInteraction drawingEventInteraction) {
        // Finishing the drawing follows exactly the same rules as a secondary event.
        this.handleSecondaryEvent(drawingEventInteraction);
    }

    /**
     * With the modifier active and at least one point, the event point is forced onto a horizontal
     * or vertical line through the last point, keeping the dominant axis. For example, last
     * (10,10) and event (30,14) give dx=20 > dy=4, so the result is (30,10). When dx equals dy, x
     * is snapped.
     */
    protected Point getModifiedEventPoint(DrawingEventInteraction drawingEventInteraction){
        if(drawingEventInteraction.isModifiedEvent() && points.size() > 0){
            Point lastPoint = points.get(points.size()-1);
            Point eventPoint = drawingEventInteraction.getEventPoint();
            int xDifference = Math.abs(eventPoint.x - lastPoint.x);
            int yDifference = Math.abs(eventPoint.y - lastPoint.y);
            if(xDifference > yDifference){
                // Writes directly into the Point object returned by getEventPoint rather than into
                // a copy.
                eventPoint.y = lastPoint.y;
            } else {
                eventPoint.x = lastPoint.x;
            }
            return eventPoint;
        } else return drawingEventInteraction.getEventPoint();
    }

    /**
     * Snaps like getModifiedEventPoint, but relative to the previous point in sequence, working on
     * a copy of the new location. For example, moving index 0 of (0,0),(10,0),(10,10) to (3,9)
     * uses (10,10) as the previous point, so dx=7 > dy=1 and the result is (3,10).
     */
    protected Point getModifiedEditPoint(LineDrawingMovePointEventInteraction lineDrawingMovePointEventInteraction){
        if(lineDrawingMovePointEventInteraction.isModifiedEvent() && points.size() > 0) {
            int pointIndex = lineDrawingMovePointEventInteraction.getPointsIndexInDrawing();
            //find the previous point in sequence so we can make our modified point more straight with the previous point
            Point previousSequentialPoint = points.get(pointIndex == 0 ? points.size() - 1 : pointIndex - 1);
            Point modifiedNewLoc = new Point(lineDrawingMovePointEventInteraction.getNewLocation());
            int xDifference = Math.abs(modifiedNewLoc.x - previousSequentialPoint.x);
            int yDifference = Math.abs(modifiedNewLoc.y - previousSequentialPoint.y);
            if(xDifference > yDifference)modifiedNewLoc.y = previousSequentialPoint.y;
            else modifiedNewLoc.x = previousSequentialPoint.x;
            return modifiedNewLoc;
        } else return lineDrawingMovePointEventInteraction.getNewLocation();
    }

    /*
    if this drawing is at least a line (more than one point), then this method checks to see if the given point is
    contained inside of this drawing's polygon (if it's set to be a polygon) or if the point is on the line of this drawing.
     */
    protected boolean drawingContains(Point point){
        boolean isContained = false;
        if(this.points.size() > 1){
            // A filled drawing first tests the interior of the implicitly closed polygon, then
            // falls back to proximity to its segments.
            if(this.isFilledDrawing()){
                Polygon p = getPolygon(points);
                isContained = p.contains(point);
            }
            if(!isContained){
                isContained = this.lineContainingPoint(point) != null;
            }
        }
        return isContained;
    }

    @Override
    public boolean isPointOnLine(Point point){
        return this.lineContainingPoint(point) != null;
    }

    /**
     * Finds the first segment near the point, or returns null when none is near. Thick lines test
     * containment in each segment polygon from getPolygonalLines. Thin lines test distance to each
     * segment against CONTAINMENT_BUFFER.
     */
    public Line2D lineContainingPoint(Point point){
        Line2D lineContainingPoint = null;
        if(this.getDrawingAttributes().getLineThickness() > 1) {
            Polygon[] thickenedLines = DrawingPoint.getPolygonalLines(this.points, this.getDrawingAttributes().getLineThickness(), this.isPolygon());
            for(int i=0;i<thickenedLines.length&& lineContainingPoint == null;i++){
                Polygon thickenedLine = thickenedLines[i];
                if(thickenedLine.contains(point)){
                    // The segment runs from point i to the next point, wrapping to index 0 once
                    // i+1 reaches the polygon count.
                    lineContainingPoint = new Line2D.Double(this.points.get(i), points.get(i+1<thickenedLines.length ? i+1 : 0));
                }
            }
        } else {
            //a polygon also checks the closing segment from the last point back to the first one
            for(int i=0;(this.isPolygon() ? i : i+1)<points.size() && lineContainingPoint == null;i++){
                // With three points, an open line checks segments 0-1 and 1-2, while a polygon
                // also checks 2-0 through the wrap to index 0.
                Line2D.Double line = new Line2D.Double(
                        this.points.get(i),
                        this.points.get(i+1<this.points.size() ? i+1 : 0)
                );
                // ptSegDist measures distance to the finite segment, not to the infinite line
                // through it.
                double dist = line.ptSegDist(point);
                if(dist <= CONTAINMENT_BUFFER) lineContainingPoint = line;
            }
        }
        return lineContainingPoint;
    }

    @Override
    public boolean canBeSelected(Point point){
        return this.drawingContains(point);
    }

    /**
     * Mirrors drawingContains, but tests rectangle intersection. Thin lines are tested only
     * between consecutive points, with no closing segment.
     */
    @Override
    public boolean canBeSelected(Rectangle rect){
        boolean intersects = false;
        if(this.points.size() > 1){
            if(this.isFilledDrawing()){
                Polygon p = getPolygon(points);
                intersects = p.intersects(rect);
            }
            if(!intersects){
                if(this.getDrawingAttributes().getLineThickness() > 1){
                    Polygon[] lines = DrawingPoint.getPolygonalLines(points, this.getDrawingAttributes().getLineThickness(), this.isPolygon());
                    for(int i=0;i<lines.length&&!intersects;i++){
                        Polygon line = lines[i];
                        intersects = line.intersects(rect);
                    }
                } else {
                    for(int i=0;i+1<points.size()&&!intersects;i++){
                        Line2D.Float line = new Line2D.Float(
                                points.get(i),
                                points.get(i+1)
                        );
                        intersects = rect.intersectsLine(line);
                    }
                }
            }
        }
        return intersects;
    }

    @Override
    protected void refreshBounds(){
        // Thick lines use the rounded outline points of the thickened line, so the bounds cover
        // the full stroke width. Thin lines use the smallest rectangle around the points
        // themselves.
        if(this.getDrawingAttributes().getLineThickness() > 1){
            Point[] boundRectPoints = DrawingPoint.roundPoints(DrawingPoint.getThickenedLine(this.points, this.getDrawingAttributes().getLineThickness(), this.isPolygon()));
            this.boundary = SmallestRectangle.getSmallestRect(Arrays.asList(boundRectPoints));
        } else {
            this.boundary = SmallestRectangle.getSmallestRect(points);
        }
    }

    /**
     * java.awt.Polygon is implicitly closed, so no repeat of the first point is needed.
     */
    protected Polygon getPolygon(List<Point> points){
        int[] xPoints = new int[points.size()];
        int[] yPoints = new int[points.size()];
        for(int i=0;i<points.size();i++){
            xPoints[i] = points.get(i).x;
            yPoints[i] = points.get(i).y;
        }
        return new Polygon(xPoints, yPoints, points.size());
    }

    protected void paintFill(Graphics2D g2d, List<Point> points, int lineThickness){
        // A fill pattern takes priority over a plain background color. The pattern paint is built
        // from the fill pattern color and the background color. With neither set, nothing is
        // filled.
        if(this.getDrawingAttributes().getFillPattern() != null) {
            Pattern fill = this.getDrawingAttributes().getFillPattern();
            fill.setPatternPaint(g2d, this.getDrawingAttributes().getFillPatternColor(), this.getDrawingAttributes().getBackgroundColor());
            Polygon innerPolygon = this.getPolygon(points);
            g2d.fillPolygon(innerPolygon);
        } else if(this.getDrawingAttributes().getBackgroundColor() != null){
            Polygon innerPolygon = this.getPolygon(points);
            g2d.setColor(this.getDrawingAttributes().getBackgroundColor());
            g2d.fillPolygon(innerPolygon);
        }
    }

    /**
     * An inner, non-static class, so it reads the enclosing drawing's points. It holds the dragged
     * point instance, its index at creation, and old and new locations.
     */
    protected final class LineDrawingMovePointEventInteraction implements MovePointEventInteraction {

        protected LineDrawingMovePointEventInteraction(Point theMovingPoint){
            this.theMovingPointInstance = theMovingPoint;
            // indexOf uses equals, so this is the first point with equal coordinates, or -1 if
            // none matches.
            this.pointsIndexInDrawing = points.indexOf(this.theMovingPointInstance);
            // Stores copies, so later setLocation calls on the moving instance do not change the
            // recorded locations.
            this.updateOldLocation(new Point(theMovingPoint));
            this.updateNewLocation(new Point(theMovingPoint));
        }

        private Point theMovingPointInstance;
        protected Point getTheMovingPoint() { return this.theMovingPointInstance; }
        private int pointsIndexInDrawing = -1;
        protected int getPointsIndexInDrawing(){ return this.pointsIndexInDrawing; }

        private Point oldLocation;
        @Override
        public Point getOldLocation() {
            // Returns copies so callers cannot alter the stored locations. updateOldLocation and
            // updateNewLocation store the given object itself.
            return new Point(this.oldLocation);
        }

        @Override
        public void updateOldLocation(Point point) {
            this.oldLocation = point;
        }

        private Point newLocation;
        @Override
        public Point getNewLocation() {
            return new Point(this.newLocation);
        }

        @Override
        public void updateNewLocation(Point point) {
            this.newLocation = point;
        }

        /**
         * Stays false unless the caller sets it. When true, movePointEvent snaps the move to an
         * axis.
         */
        private boolean isModifiedEvent = false;
        @Override
        public boolean isModifiedEvent() {
            return this.isModifiedEvent;
        }

        @Override
        public void setIsModifiedEvent(boolean isModified) {
            this.isModifiedEvent = isModified;
        }

    }

    @Override
    public MovePointEventInteraction getMovePointEventInteraction(Point relativePoint){
        // The nearest point is taken with no distance limit, so the exception is thrown only when
        // the drawing has no points.
        Point nearestEditPoint = this.getNearestEditPoint(relativePoint);
        if(nearestEditPoint != null){
            return new LineDrawingMovePointEventInteraction(nearestEditPoint);
        } throw new RuntimeException("The given point value is not near any point in this drawing!");
    }

}
