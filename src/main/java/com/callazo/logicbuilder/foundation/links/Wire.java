package com.callazo.logicbuilder.foundation.links;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.ResizeEdge;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.interfaces.Debuggable;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.LogicPageBoundable;
import com.callazo.logicbuilder.foundation.interfaces.Mistakable;
import com.callazo.logicbuilder.foundation.interfaces.Movable;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.junction.BasicJunctionContainer;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.editor.SelectionHint;
import com.callazo.logicbuilder.foundation.links.editor.WireOptimizer;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class Wire
 * <p/>
 * A wire represents a means of propagating a value from one place to another, whether that
 * be from one Block to another Block or to make a "T" connection to a Terminal, Label, etc.
 * <p/>
 * A Wire is made up of 1 or more line segments.  Each line segment ends on a point
 * where other wires may attach or not.  Points which are on the same straight line
 * segment are not required to be broken into multiple segments.
 * <p/>
 * The first and last point may be a location where the Wire connects to a block, terminal, etc.
 * <p/>
 * In terms of our vocabulary, a wire connects at junctions. Junctions can be those
 * junctions described above, such as those within blocks, labels, terminals, etc.
 * In addition, wires also have junctions.  When a wire is attached to an existing
 * other wire, it creates a junction point.
 */

public class Wire implements Movable, TestSetupGenerator, ReferenceNameable, Selectable, Highlightable,
        Debuggable, JunctionContainer, Definitionable, Paintable, Mistakable, Collidable, UserDisplayable,
        LogicPageBoundable {

    private WireDefinition definition;
    private BasicJunctionContainer basicJunctionContainer;
    private String referenceName;
    private Type type;
    private List<Point> joints = new LinkedList<Point>();
    private Rectangle bounds = new Rectangle();
    private List<Rectangle> collisionRectangles = new ArrayList<Rectangle>(2);
    private Rectangle beginningCollisionRectangle = new Rectangle();
    private Rectangle endingCollisionRectangle = new Rectangle();

    private final static String WIRE_FORMAT = "Wire {0}{1} = {2}.addWire( new Point[] '{'{3}'}', {4}, controlProgram, Type.{5}, false, true );\n";

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String name) {
        referenceName = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Constructor for Wire.
     *
     * @param definition The skin for this wire.
     * @param joints     A list of points used to create line segments.
     * @param type       Analog or Binary.
     */
    public Wire(WireDefinition definition, List<Point> joints, Type type) {
        this.definition = definition;
        this.basicJunctionContainer = new BasicJunctionContainer(true);
        this.type = type;
        setJoints(joints);
        // The list holds the same two rectangle objects for the wire's lifetime.
        // calculateCollisionRectangle updates them in place, so getCollisionRectangles always
        // reflects the current ends.
        collisionRectangles.add(beginningCollisionRectangle);
        collisionRectangles.add(endingCollisionRectangle);
    }

    /**
     * Method getLocation
     *
     * @return Point The upper left corner of the wire's bounds.
     */
    public Point getLocation() {
        return bounds.getLocation();
    }


    /**
     * Method setLocation
     *
     * @param offset Every joint is moved to make the upper left corner of the wire's bounds be at 'offset'.
     */
    public void setLocation(Point offset) {
        // Moves every joint by the same delta so the shape is kept. Example: bounds at (10,20),
        // offset (30,25) gives a delta of (-20,-5), so each joint moves 20 right and 5 down.
        int xOffset = bounds.getLocation().x - offset.x;
        int yOffset = bounds.getLocation().y - offset.y;
        Point joint;
        for (Iterator<Point> iterator = joints.iterator(); iterator.hasNext(); ) {
            joint = iterator.next();
            joint.setLocation(joint.x - xOffset, joint.y - yOffset);
        }
        // Bounds and end collision rectangles are derived from the joints, so both are rebuilt
        // after any move.
        bounds = SmallestRectangle.getSmallestRect(joints);
        calculateCollisionRectangle();
    }

    /**
     * Method setJoints
     *
     * @param joints A list of points used to create line segments.
     */
    public void setJoints(List<Point> joints) {
        // Each point is copied, so later changes to the caller's points don't reshape this wire,
        // and moving this wire doesn't change the caller's list.
        this.joints.clear();
        Iterator<Point> it = joints.iterator();
        while (it.hasNext()) {
            Point point = it.next();
            this.joints.add(new Point(point));
        }
        // Bounds and collision rectangles must follow the joints; setJoints is the single path
        // that rebuilds both from a new list.
        SmallestRectangle sr = new SmallestRectangle();
        sr.sizeToAccomodate(this.joints);
        bounds = sr.getRectangle();
        calculateCollisionRectangle();
    }

    /**
     * Method getBounds
     *
     * @return Rectangle Bounding rectangle for all the wire's points.
     */
    public Rectangle getBounds() {
        // Returns the live field, not a copy, so callers must not change it.
        return bounds;
    }

    /**
     * Method resetBounds
     * <p/>
     * wires are used in context of blocks and other wires for many kinds of selection tests both
     * for clicking and for selection by region.  This method must be called every time that it's joints
     * are modified.
     */

    void resetBounds() {
        // Only the bounds are rebuilt here; callers that change the first or last joint also have
        // to call calculateCollisionRectangle, as removeJoint and addJoint do.
        bounds = SmallestRectangle.getSmallestRect(joints);
    }

    /**
     * Method paint
     *
     * @param g           Graphics2D context for the drawing operation.
     * @param effectiveZoom Current zoom level.
     * @param dirtyRegion Region that requires painting on the page.
     */
    public void paint(Graphics2D g, float effectiveZoom, DirtyRegion dirtyRegion, ValueSetIdentifier which) {
        definition.getWireSkin().paint(g, joints, getType(), which.getLanguageInfo());
    }

    /**
     * Method paintHandles
     * <p/>
     * This  method is called when the this wire is 'selected'.  We will cause the skin to draw
     * the handles necessary for the wire.
     *
     * @param g2           Graphics2D context for the drawing operation.
     * @param effectiveZoom  Current zoom level.
     * @param paintModeColor Color used to paint.  Changes based on paint mode like normal, background, print, etc.
     */
    public void paintHandles(Graphics2D g2, float effectiveZoom, Color paintModeColor, LanguageInfo languageInfo) {
        definition.getWireSkin().paintHandles(g2, joints, getType(), paintModeColor);
    }

    public void paintEditableHandles(Graphics2D g2, float effectiveZoom, Color paintModeColor, LanguageInfo languageInfo) {
        definition.getWireSkin().paintEditableHandles(g2, joints, getType(), paintModeColor);
    }

    /**
     * Method highlight - draw a feathered highlight
     * <p/>
     *
     * @param g        Graphics2D context for the drawing operation.
     * @param effectiveZoom Current zoom level.
     * @param effect   Effect color.
     */
    public void highlight(Graphics2D g, float effectiveZoom, Color effect, ValueSetIdentifier ignoredValueSet) {
        definition.getWireSkin().highlight(g, joints, getType(), effect);
    }

    /**
     * Method strongerHighlight - draw a bolder feather highlight
     * <p/>
     *
     * @param g        Graphics2D context for the drawing operation.
     * @param effectiveZoom  Current zoom level.
     * @param effect   Effect color.
     */
    public void strongerHighlight(Graphics2D g, float effectiveZoom, Color effect, ValueSetIdentifier ignoredValueSet) {
        definition.getWireSkin().strongerHighlight(g, joints, getType(), effect);
    }

    /**
     * Method isOnWire
     * <p/>
     *
     * @param hitPoint      Point to check
     * @param marginOfError How close we have to be to give a true response.
     * @return boolean true if hitPoint is over the wire.
     */
    public boolean isOnWire(Point hitPoint, double marginOfError) {
        // A hit near a joint counts even where no segment is close. This also covers a wire with a
        // single joint, which has no segments.
        Point point = getJoint(hitPoint, marginOfError);
        if (point != null) {
            return true;
        }

        Line2D line;
        Iterator<Point> it = joints.iterator();
        // Assumes at least one joint; next() throws on an empty wire. The same holds for the other
        // segment walks below.
        Point pointA = it.next();
        Point pointB;
        while (it.hasNext()) {
            pointB = it.next();
            line = new Line2D.Float(pointA, pointB);
            // The test is inclusive, so a distance exactly equal to marginOfError is a hit.
            if (line.ptSegDist(hitPoint.x, hitPoint.y) <= marginOfError) {
                return true;
            }
            pointA = pointB;
        }
        return false;
    }

    /**
     * Method getReshapeDirection
     * <p/>
     *
     * @param hitPoint      Point in question
     * @param marginOfError How close we have to be to give a true response.
     * @return ResizeEdge which direction the user can reshape the wire from the point in question.
     *         null if the point isn't valid for reshaping.
     */
    public ResizeEdge getReshapeDirection(Point hitPoint, double marginOfError) {
        // Joints take priority over segments, so a hit near a corner reports the corner's edge,
        // not the segment's.
        Point point = getJoint(hitPoint, marginOfError);
        if (point != null) {
            return getPointReshapeEdge(point);
        }
        Line2D line;
        ResizeEdge edge = null;
        Iterator<Point> it = joints.iterator();
        Point pointA = it.next();
        Point pointB;
        // Stops at the first segment within the margin, so overlapping segments resolve to the
        // earliest one in joint order.
        while (it.hasNext() && (edge == null)) {
            pointB = it.next();
            line = new Line2D.Float(pointA, pointB);
            if (line.ptSegDist(hitPoint.x, hitPoint.y) <= marginOfError) {
                // Only horizontal and vertical segments are expected. A vertical segment (same x)
                // can be dragged sideways, so it reports EAST_WEST; any other segment is treated
                // as horizontal and reports NORTH_SOUTH.
                if (pointA.x == pointB.x) {
                    edge = ResizeEdge.EAST_WEST;
                } else {
                    edge = ResizeEdge.NORTH_SOUTH;
                }
            }
            pointA = pointB;
        }
        return edge;
    }

    private ResizeEdge getPointReshapeEdge(Point point) {
        ResizeEdge retVal;
        // indexOf uses Point.equals, so a duplicate coordinate resolves to its first occurrence.
        int indexOfPoint = joints.indexOf(point);
        if (indexOfPoint == -1) {
            return null;
        }
        // End joints can move freely because only one segment is attached to them.
        if ((indexOfPoint == 0) || (indexOfPoint == joints.size() - 1)) {
            retVal = ResizeEdge.ANY;
        } else {
            Point before = joints.get(indexOfPoint - 1);
            Point after = joints.get(indexOfPoint + 1);
            // An interior joint gets ANY only when its x and y both differ from both neighbours.
            // Where a neighbour shares an x or y with it, it returns null and no reshape is
            // offered.
            if ((before.x != point.x) && (after.x != point.x)) {
                if ((before.y != point.y) && (after.y != point.y)) {
                    retVal = ResizeEdge.ANY;
                } else {
                    retVal = null;
                }
            } else {
                retVal = null;
            }
        }
        return retVal;
    }

    /**
     * Method getJoint
     * <p/>
     *
     * @param hitPoint        Point in question
     * @param targetTolerance How close we have to be to give a true response.
     * @return Point Return a point if the point in question is near one of the wire's joints.
     *         null if the wire doesn't have a joint at that location.
     */
    public Point getJoint(Point hitPoint, double targetTolerance) {
        Point point = null;
        Iterator<Point> it = joints.iterator();
        // Returns the first joint in list order within tolerance, not the nearest one. Tolerance 0
        // means an exact coordinate match.
        while (it.hasNext() && point == null) {
            point = it.next();
            if (point.distance(hitPoint) > targetTolerance) {
                point = null;
            }
        }
        return point;
    }

    /**
     * Method intersects
     * <p/>
     *
     * @param rectangle The rectangle in question.
     * @return boolean true if any segment of this wire intersects with rectangle.
     *         false if the whole wire is outside of the rectangle.
     */
    public boolean intersects(Rectangle rectangle) {
        Line2D line;
        Iterator<Point> it = joints.iterator();
        boolean intersects = false;
        Point pointA = it.next();
        Point pointB;
        while (it.hasNext() && (!intersects)) {
            pointB = it.next();
            line = new Line2D.Float(pointA, pointB);
            // Line2D.intersects also counts a segment lying entirely inside the rectangle, so a
            // fully enclosed wire returns true.
            if (line.intersects(rectangle)) {
                intersects = true;
            }
            pointA = pointB;
        }
        return intersects;
    }

    /**
     * Method getSegments
     * <p/>
     *
     * @return List Array of Line2D's which make up the wire.
     */
    public List getSegments() {
        // Returns a raw List of Line2D.Float; a wire with n joints yields n-1 segments.
        Line2D line;
        List segments = new LinkedList();
        Iterator<Point> it = joints.iterator();
        Point pointA = it.next();
        Point pointB;
        while (it.hasNext()) {
            pointB = it.next();
            line = new Line2D.Float(pointA, pointB);
            segments.add(line);
            pointA = pointB;
        }
        return segments;
    }

    /**
     * Method getSegmentStartingIndexAtPoint
     * <p/>
     *
     * @return int index of the first joint of the segment near the point, or -1 if none is.
     */
    public int getSegmentStartingIndexAtPoint(Point point, double marginOfError) {
        int startingIndex = -1;
        Line2D line;
        // pointA only advances when there is no hit, so it stays paired with index i on every
        // pass.
        Point pointA = joints.get(0);
        Point pointB;
        for (int i = 0; (i < joints.size() - 1) && (startingIndex == -1); i++) {
            pointB = joints.get(i + 1);
            line = new Line2D.Float(pointA, pointB);
            if (line.ptSegDist(point.x, point.y) <= marginOfError) {
                // The first matching segment in joint order wins, even if a later one is closer.
                startingIndex = i;
            } else {
                pointA = pointB;
            }
        }
        return startingIndex;
    }

    /**
     * Method createSelectionHint
     * <p/>
     *
     * @param rectangle The rectangle in question.
     * @return SelectionHint hint based on the wire's corners intersecting with the rectangle.
     *         The hint is accurate only if the wire's corners in question intersect with the rectangle.
     */
    public SelectionHint createSelectionHint(Rectangle rectangle) {
        List intersected = new LinkedList();
        Point point;
        Iterator<Point> it = joints.iterator();
        while (it.hasNext()) {
            point = it.next();
            if (rectangle.contains(point)) {
                intersected.add(point);
            }
        }

        SelectionHint hint = null;
        // Only the first and/or last point can be used
        if (!intersected.isEmpty() && (joints.size() != intersected.size())) {
            Point firstIntersected = (Point) intersected.get(0);
            Point lastIntersected = (Point) intersected.get(intersected.size() - 1);

            Point firstPoint = firstPoint();
            Point lastPoint = lastPoint();

            // The hint applies only when the enclosed run touches an end of the wire. A selection
            // of interior joints alone returns null.
            if (firstIntersected.equals(firstPoint) || firstIntersected.equals(lastPoint)
                    || lastIntersected.equals(firstPoint) || lastIntersected.equals(lastPoint)) {
                int firstIntersectedIndex = joints.indexOf(firstIntersected);
                int lastIntersectedIndex = joints.indexOf(lastIntersected);
                int min = Math.min(firstIntersectedIndex, lastIntersectedIndex);
                int max = Math.max(firstIntersectedIndex, lastIntersectedIndex);

                // When the enclosed run starts at index 0, the hint marks the beginning end with
                // the innermost enclosed joint (max). Otherwise it marks the far end with the
                // innermost joint (min). Example: with joints 0..4 and 0..1 enclosed, the result
                // is (true, joint 1).
                if (min == 0) {
                    hint = new SelectionHint(true, joints.get(max));
                } else {
                    hint = new SelectionHint(false, joints.get(min));
                }
                // Junctions inside the same rectangle are added so they move along with the
                // dragged end.
                addJunctionsToSelectionHint(hint, rectangle);
            }
        }
        return hint;
    }

    /**
     * The parameter shadows the bounds field; only the selection rectangle is tested here.
     */
    private void addJunctionsToSelectionHint(SelectionHint hint, Rectangle bounds) {
        Junction junction;
        Point junctionLocation;
        Iterator iterator = basicJunctionContainer.getJunctions().iterator();
        while (iterator.hasNext()) {
            junction = (Junction) iterator.next();
            junctionLocation = junction.getJunctionLocation();
            if (bounds.contains(junctionLocation)) {
                hint.addJunction(junction);
            }
        }
    }

    public SelectionHint createSelectionHint(Point point) {
        SelectionHint hint = null;
        // The checks run first joint, then last joint. A wire whose ends coincide therefore
        // reports the beginning.
        if (point.equals(getFirstJoint())) {
            hint = new SelectionHint(true, joints.get(0));
        } else if (point.equals(getLastJoint())) {
            int lastIndex = joints.size() - 1;
            hint = new SelectionHint(false, joints.get(lastIndex));
        } else if (joints.contains(point)) {
            // For an interior joint, the hint passes the caller's point rather than the stored
            // joint instance.
            hint = new SelectionHint(false, point);
        }

        return hint;
    }

    private Point firstPoint() {
        Point point = null;
        if (!joints.isEmpty()) {
            point = joints.get(0);
        }
        return point;
    }

    private Point lastPoint() {
        Point point = null;
        if (!joints.isEmpty()) {
            point = joints.get(joints.size() - 1);
        }
        return point;
    }


    /**
     * Method getJunctionLocation at point
     *
     * @param location      Location used as a starting point to find the closest junction
     *                      point to the parameter location.
     * @param marginOfError How close we have to be to give a true response.
     * @return Point as the junction location closest to the location parameter
     *         or null if no junctions can be found within marginOfError.
     */
    public Point getJunctionLocation(Point location, double marginOfError) {
        // This is a quick rejection test against the bounds grown by marginOfError on every side.
        // Casts truncate, so a margin of 2.5 grows each side by roughly 2.
        Rectangle rect = new Rectangle((int) (bounds.x - (marginOfError)),
                (int) (bounds.y - (marginOfError)), (int) (bounds.width + (marginOfError * 2)),
                (int) (bounds.height + (marginOfError * 2)));

        // if the location isn't near our bounds, then no junction
        if (!rect.contains(location)) {
            return null;
        }

        return getClosestAnchorableLocation(location, marginOfError);
    }

    /**
     * Method addJunction
     *
     * @see JunctionContainer#addJunction(Junction)
     */
    public void addJunction(Junction junction) {
        basicJunctionContainer.addJunction(junction);
    }

    /**
     * Method getJunctions
     *
     * @see com.callazo.logicbuilder.foundation.junction.JunctionContainer#getJunctions()
     */
    public List<Junction> getJunctions() {
        return basicJunctionContainer.getJunctions();
    }

    /**
     * Method removeJunction
     *
     * @see JunctionContainer#removeJunction(Junction)
     */
    public void removeJunction(Junction junction) {
        basicJunctionContainer.removeJunction(junction);
    }

    /**
     * Method getJunctionAt
     *
     * @see com.callazo.logicbuilder.foundation.junction.JunctionContainer#getJunctionAt(java.awt.Point)
     */
    public Junction getJunctionAt(Point point) {
        return basicJunctionContainer.getJunctionAt(point);
    }

    /**
     * Method isConnectedTo
     *
     * @see com.callazo.logicbuilder.foundation.junction.JunctionContainer#isConnectedTo(JunctionContainer)
     */
    public boolean isConnectedTo(JunctionContainer otherContainer) {
        return basicJunctionContainer.isConnectedTo(otherContainer);
    }

    public boolean isTerminator() {
        return false;
    }

    public boolean isLabel() {
        return false;
    }

    public List getEquivalentLabels() {
        return Collections.EMPTY_LIST;
    }

    public boolean isInput() {
        return false;
    }

    public boolean hasType() {
        return true;
    }

    public Point getClosestAnchorableLocation(Point location, double marginOfError) {
        // A location sitting exactly on a joint is returned unchanged, with no grid snapping.
        Point point = getJoint(location, 0);
        if (point != null) {
            return location;
        }

        Iterator<Point> it = joints.iterator();
        Point foundPoint = null;
        double foundDistance = 0;
        double distance;
        Line2D line;
        Point pointA = it.next();
        Point pointB;
        while (it.hasNext()) {
            pointB = it.next();
            line = new Line2D.Float(pointA, pointB);
            distance = line.ptSegDist(location.x, location.y);
            // Among the segments within the margin, the closest one wins. A tie keeps the earlier
            // segment.
            if (distance <= marginOfError) {
                Point potentialPoint = getAnchorableLocationBetweenPoints(location, pointA, pointB);
                if ((foundPoint == null) || (distance < foundDistance)) {
                    foundPoint = potentialPoint;
                    foundDistance = distance;
                }
            }
            pointA = pointB;
        }
        return foundPoint;
    }

    //
    // Clamps the desired point onto the horizontal or vertical segment between the two points,
    // snapping it to the grid when it lies within the segment.
    //
    public Point getAnchorableLocationBetweenPoints(Point desiredPoint, Point pointA, Point pointB) {
        int retX = 0;
        int retY = 0;
        // A segment with equal y is treated as horizontal and anything else as vertical, so a
        // diagonal segment would be projected onto its first point's x.
        if (pointA.y == pointB.y) {
            // The ends are ordered so that clamping compares against min and max. The swap only
            // reorders the locals, not the joints.
            if (pointA.x > pointB.x) {
                Point temp = pointA;
                pointA = pointB;
                pointB = temp;
            }
            if (desiredPoint.x < pointA.x) {
                retX = pointA.x;
            } else if (desiredPoint.x > pointB.x) {
                retX = pointB.x;
            } else {
                // Snapping is applied only inside the span; clamped results stay exactly on an
                // endpoint.
                retX = Utility.snapToGrid(desiredPoint.x);
            }
            retY = pointA.y;
        } else {
            if (pointA.y > pointB.y) {
                Point temp = pointA;
                pointA = pointB;
                pointB = temp;
            }
            if (desiredPoint.y < pointA.y) {
                retY = pointA.y;
            } else if (desiredPoint.y > pointB.y) {
                retY = pointB.y;
            } else {
                retY = Utility.snapToGrid(desiredPoint.y);
            }
            retX = pointA.x;
        }
        return new Point(retX, retY);
    }

    /**
     * Method compare
     * <p/>
     * This is the method used to compare expected points against actual joints during unit tests.
     *
     * @param expectedPoints
     * @return a description of the expected and found joints if they differ, otherwise null.
     */
    public String compare(Point[] expectedPoints) {
        Point expectedPoint;
        Point foundPoint;
        int index;
        boolean isMessedUp = false;
        StringBuffer debugInfoBuffer = new StringBuffer();
        // A size mismatch skips the point-by-point check, and only the counts and the two lists
        // are reported.
        if (joints.size() != expectedPoints.length) {
            String errorMessage = "Expected " + expectedPoints.length + " joints but found " + joints.size() + " joints.\n";
            debugInfoBuffer.append(errorMessage);
            isMessedUp = true;
        } else {
            String errorMessage = null;
            // Stops at the first differing index.
            for (index = 0; (index < expectedPoints.length) && (errorMessage == null); index++) {
                expectedPoint = expectedPoints[index];
                foundPoint = joints.get(index);
                if (!expectedPoint.equals(foundPoint)) {
                    errorMessage = "Expected ("
                            + expectedPoint.x + ", " + expectedPoint.y + ") at index " + index
                            + " but found (" + foundPoint.x + ", " + foundPoint.y + ")";
                    isMessedUp = true;
                }
            }
        }
        if (isMessedUp) {
            debugInfoBuffer.append("\nExpected: ");
            for (index = 0; index < expectedPoints.length; index++) {
                expectedPoint = expectedPoints[index];
                debugInfoBuffer.append(" ( ").append(expectedPoint.x).append(", ").append(expectedPoint.y).append(" ) ");
            }
            debugInfoBuffer.append("\nFound:    ");
            for (Iterator iterator = joints.iterator(); iterator.hasNext(); ) {
                foundPoint = (Point) iterator.next();
                debugInfoBuffer.append(" ( ").append(foundPoint.x).append(", ").append(foundPoint.y).append(" ) ");
            }
            return debugInfoBuffer.toString();
        }
        return null;
    }

    public String toString() {
        return "Wire '" + getReferenceName() + "' " + getType();
    }

    /**
     * join points as a string
     *
     * @see com.callazo.logicbuilder.foundation.interfaces.Debuggable#getDebugInfo()
     */
    public String getDebugInfo() {
        StringBuffer infoBuffer = new StringBuffer();
        infoBuffer.append("Bounds: ("
                + bounds.x + ", " + bounds.y
                + ", " + (bounds.x + bounds.width)
                + ", " + (bounds.y + bounds.height) + ")"
                + " [w=" + bounds.width + ", h=" + bounds.height + "]\n");
        infoBuffer.append("Points: ");
        for (Iterator iterator = joints.iterator(); iterator.hasNext(); ) {
            Point point = (Point) iterator.next();
            infoBuffer.append("(" + point.x + ", " + point.y + "), ");
        }

        return infoBuffer.toString();
    }

    public String generateJointArrayForUnitTestCreation() {
        StringBuffer pointsBuffer = new StringBuffer();
        for (Iterator it = joints.iterator(); it.hasNext(); ) {
            Point pt = (Point) it.next();
            pointsBuffer.append(" new Point( " + pt.x + ", " + pt.y + " )");
            if (it.hasNext()) pointsBuffer.append(", ");
        }
        return pointsBuffer.toString();
    }

    /**
     * genetate test code
     *
     * @see TestSetupGenerator#generateTestSetupCode(String, String, GeneratorInteraction, LogicBlock)
     */
    public void generateTestSetupCode(String testEventName,
                                      String logicBlockPortData,
                                      GeneratorInteraction interaction,
                                      LogicBlock ignored) {

        String variableName;
        if (interaction.isSelected(this, ignored)) {
            variableName = "selectedWire";
        } else {
            variableName = "wire";
        }

        // The argument order must match the {0}..{5} placeholders in WIRE_FORMAT. The quoted
        // braces there produce literal { and } around the point list.
        Object[] messageFormatData = {
                variableName,                                           // variable name
                Integer.toString(interaction.getVariableIndex(variableName)),      // index
                testEventName,                                          // my proxy
                generateJointArrayForUnitTestCreation(),                // points
                logicBlockPortData,                                     // from something (we assume it's a proxy for now)
                getType().equals(Type.ANALOG) ? "ANALOG" : "BINARY"     // type
        };
        // The index is read before it is incremented, so the first wire of a kind gets the current
        // index and the next one gets a higher index.
        interaction.incrementVariableIndex(variableName);
        String codeString = MessageFormat.format(WIRE_FORMAT, messageFormatData);
        codeString = interaction.getLineIndentionString() + codeString;
        interaction.addString(codeString);
    }

    public WireDefinition getDefinition() {
        return definition;
    }

    /**
     * This throws on an empty wire, unlike firstPoint, which returns null.
     */
    public Point getFirstJoint() {
        return joints.get(0);
    }

    public Point getLastJoint() {
        return joints.get(joints.size() - 1);
    }

    public int getJointCount() {
        return joints.size();
    }

    public List<Point> getCopyOfJoints() {
        Iterator<Point> iterator = joints.iterator();
        Point current;
        List<Point> returnValue = new LinkedList<Point>();
        while (iterator.hasNext()) {
            current = iterator.next();
            returnValue.add(new Point(current));
        }
        return returnValue;
    }

    public WireJointsToken getWireJointsToken() {
        return new WireJointsToken(this);
    }

    /**
     * inner class WireJoinsToken
     *
     * This class is used for undoable/redoable changes to the wire's jointed shape.
     */
    public class WireJointsToken {
        /**
         * The coordinates are stored as plain ints rather than Points, because the live joints are
         * mutated in place by setLocation and must not leak into the snapshot.
         */
        private int[][] originalJoints;
        private Wire wire;

        /**
         * private Wire constructor
         *
         * Wire token constructor.  Creates a token that can be used to undo/redo changes to
         * this wire in the future.  It captures the wire's current state and builds an array
         * of all the x/y pairs.  It shouldn't be used in a transient state.  It should be
         * only fully formed wires.  This is the responsibility of whoever is calling this method.
         *
         * @param wire the Wire
         */
        private WireJointsToken(Wire wire) {
            this.wire = wire;
            originalJoints = new int[wire.joints.size()][2];
            for (int i = 0; i < wire.joints.size(); i++) {
                Point joint = wire.joints.get(i);
                originalJoints[i][0] = joint.x;
                originalJoints[i][1] = joint.y;
            }
        }

        /**
         * Undo/redo the wire's state
         *
         * Restores the wire to this token's state.
         */
        public void restore() {
            List<Point> joints = new ArrayList<Point>();
            for (int[] jointArray : originalJoints) {
                int x = jointArray[0];
                int y = jointArray[1];
                Point pt = new Point(x, y);
                joints.add(pt);
            }
            // Refuses to restore a shape with fewer than 2 points, so a token taken from a
            // degenerate wire fails here rather than at capture.
            if (joints.size() < 2) {
                throw new RuntimeException("Wires must have at least 2 points! Otherwise, it's a dot or nothing.");
            }
            // setJoints copies the points and rebuilds the bounds and collision rectangles.
            wire.setJoints(joints);
        }

        /**
         * get the wire
         *
         * @return the Wire
         */
        public Wire getWire() {
            return wire;
        }

        /**
         * has this wire changed?
         *
         * @return true if it has changed, false otherwise
         */
        public boolean hasChanged() {
            boolean isChanged = false;
            if (wire.joints.size() != originalJoints.length) {
                isChanged = true;
            } else {
                for (int i = 0; (i < originalJoints.length) && (!isChanged); i++) {
                    int x = originalJoints[i][0];
                    int y = originalJoints[i][1];
                    Point pt = wire.joints.get(i);
                    // The loop exits as soon as one joint differs.
                    isChanged = (pt.x != x) || (pt.y != y);
                }
            }
            return isChanged;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(wire + "\n");
            for (int i = 0; i < originalJoints.length; i++) {
                buffer.append("(" + originalJoints[i][0] + ", " + originalJoints[i][1] + ") ");
            }
            return buffer.toString();
        }
    }

    /**
     * Method getJunctionsBetweenPoints
     *
     * This method returns a list of junctions between two points on a wire.
     *
     * @param pointA A point on the wire in question.
     * @param pointB A point on the wire in question.
     * @return List of junctions found.
     */
    public List getJunctionsBetweenPoints(Point pointA, Point pointB) {
        return WireOptimizer.getJunctionsBetweenPoints(pointA, pointB, getJunctions());
    }

    public class SegmentInfo {
        public int index;
        public boolean isVertical;
        public SegmentInfo(int index, boolean vertical) {
            this.index = index;
            isVertical = vertical;
        }
    }

    public SegmentInfo getSegmentIndex(Point locationOfWire, double marginOfError) {
        Point pictureRelativePointA;
        Point pictureRelativePointB;
        Line2D line;
        int firstPointIndex = 0;
        int secondPointIndex = 1;

        while (secondPointIndex < joints.size()) {
            pictureRelativePointA = joints.get(firstPointIndex);
            pictureRelativePointB = joints.get(secondPointIndex);
            line = new Line2D.Double(pictureRelativePointA, pictureRelativePointB);
            // This uses a strict less-than test, unlike the inclusive <= used by the other hit
            // tests. A distance equal to the margin misses here.
            if (line.ptSegDist(locationOfWire) < marginOfError) {
                boolean isVertical = (pictureRelativePointA.x == pictureRelativePointB.x);
                if (isVertical) {
                    return new SegmentInfo(firstPointIndex, true);
                } else {
                    return new SegmentInfo(firstPointIndex, false);
                }
            }
            firstPointIndex = secondPointIndex;
            secondPointIndex++;
        }
        return null;
    }

    public boolean removeJoint(Point locationOfWire, double marginOfError) {
        Point jointPoint = getJoint(locationOfWire, marginOfError);
        if (jointPoint == null) {
            return false;
        }
        if (!canRemoveJoint(jointPoint)) {
            return false;
        }
        // LinkedList.remove(Object) removes the first equal point. getJoint returned that same
        // instance unless an earlier joint shares its coordinates.
        joints.remove(jointPoint);
        resetBounds();
        calculateCollisionRectangle();
        return true;
    }

    public boolean canRemoveJoint(Point locationOfWire, double marginOfError) {
        Point jointPoint = getJoint(locationOfWire, marginOfError);
        if (jointPoint == null) {
            return false;
        }
        return canRemoveJoint(jointPoint);
    }

    public boolean canRemoveJoint(Point pointInQuestion) {
        // The check works on a copy so that optimizeJoints cannot alter this wire's joints.
        List<Point> curentJoints = getCopyOfJoints();
        List<Junction> currentJunctions = getJunctions();

        // A point that isn't a joint doesn't block removal
        if (!curentJoints.contains(pointInQuestion)) {
            // Returns true for a non-joint; removeJoint never reaches this case because it passes
            // a joint found by getJoint.
            return true;
        }

        // A wire needs at least two joints
        if (curentJoints.size() <= 2) {
            return false;
        }

        Point firstPoint = curentJoints.get(0);
        Point lastPoint = curentJoints.get(curentJoints.size() - 1);

        // For a wire with more than two joints, an end joint may always be removed. The next joint
        // then becomes the end.
        if (pointInQuestion.equals(firstPoint) || pointInQuestion.equals(lastPoint)) {
            return true;
        } else {

            // An interior joint is removable only when optimization, which takes the junctions
            // into account, would drop it anyway. In other words, it must be redundant, such as a
            // point in the middle of a straight run.
            List<Point> results = WireOptimizer.optimizeJoints(curentJoints, currentJunctions);

            return !results.contains(pointInQuestion);
        }
    }

    public boolean addJoint(Point locationOfWire, double marginOfError) {
        Point newPoint;
        int index = getSegmentStartingIndexAtPoint(locationOfWire, marginOfError);
        if (index == -1) {
            return false;
        }

        // Get the first and second joints for the selected segment into local variables.
        Point startPoint = joints.get(index);
        Point endPoint = joints.get(index + 1);

        newPoint = getAnchorableLocationBetweenPoints(locationOfWire, startPoint,
                endPoint);
        // getAnchorableLocationBetweenPoints always returns a new Point, so this null check never
        // triggers.
        if (newPoint == null) {
            return false;
        }
        // Snapping can land on an existing joint, such as a segment end; a duplicate joint is
        // refused.
        if (joints.contains(newPoint)) {
            return false;
        }

        // Inserting right after the segment's start keeps the new joint between the two ends it
        // splits.
        joints.add(index + 1, new Point(newPoint));
        resetBounds();
        calculateCollisionRectangle();

        return true;
    }

    private void calculateCollisionRectangle() {
        // On an empty joint list these points are null. What setCollisionRectangle does with null
        // is not shown here.
        Point beginningPoint = firstPoint();
        Point endingPoint = lastPoint();

        Utility.setCollisionRectangle(beginningPoint, beginningCollisionRectangle);
        Utility.setCollisionRectangle(endingPoint, endingCollisionRectangle);
    }

    public List<Rectangle> getCollisionRectangles() {
        return collisionRectangles;
    }

    public int getCollidableType() {
        return 2;
    }

    public boolean equals(Wire otherWire, boolean ignoreReferenceName, Point offset) {
        // Types are compared by reference, not with equals.
        if (type != otherWire.getType()) {
            return false;
        }

        // check reference name
        if (!ignoreReferenceName && !referenceName.equals(otherWire.referenceName)) {
            return false;
        }

        // check to make sure we have the same number of joints and joint order
        if (joints.size() != otherWire.joints.size()) {
            return false;
        }
        boolean pointsEqual;
        int i = 0;
        Point myPoint;
        Point matchingPoint;
        Point translatedPoint;
        for (pointsEqual = true; (i < joints.size()) && pointsEqual; i++) {
            myPoint = joints.get(i);
            matchingPoint = otherWire.joints.get(i);
            // Each joint here minus offset must equal the matching joint of otherWire. Example:
            // (50,40) with offset (10,10) matches (40,30).
            translatedPoint = new Point(myPoint.x - offset.x, myPoint.y - offset.y);
            pointsEqual = translatedPoint.equals(matchingPoint);
        }

        return pointsEqual;
    }

    public String getShortDescription(ValueSetIdentifier valueSetIdentifier) {
        String pattern = valueSetIdentifier.getLanguageInfo().getText("Wire_0");
        Object[] arguments = {type.toString(valueSetIdentifier.getLanguageInfo())};
        return MessageFormat.format(pattern, arguments);
    }

    public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) {
        return null;
    }

    public Rectangle getLogicPageBounds() {
        // Grows the bounds by one pixel to the left and top. The width and height grow by only 1,
        // so the right and bottom edges stay where they were.
        return new Rectangle(bounds.x - 1, bounds.y - 1,
                bounds.width + 1, bounds.height + 1);
    }
}
