/*
 * Models an editable polyline as an ordered list of points, where each consecutive pair forms one
 * segment, and keeps a cached bounding rectangle in step with those points. Edits that insert or
 * delete a vertex return undo mementos whose restore performs the opposite edit and pushes the
 * resulting memento back onto the undo list, so undo and redo can alternate. Hit-testing, painting
 * and vertex insertion all walk the same consecutive pairs. The `Internal` variants take an extra
 * flag that adds the closing segment from the last point back to the first. The class can also
 * copy and scale itself, print debug text, and emit a Java statement that recreates the line in
 * test setup code.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/***************************************************
 *  The LineFigure represents a line segment in the
 * ControlEditor.  The line is defined by a list
 * of Points which define the start, direction, and
 * end coordinates of the one or more connected
 * line segments. The line may be drawn on the control
 * editor by using method paint(), or may be drawn
 * on empty Graphics by using the static method paint()
 ***************************************************/
public class LineFigure extends Figure {
    /**
     * Order matters: consecutive entries form the segments. The list can be null only if the
     * constructor was given null, in which case bounds are not computed. Most methods call
     * `next()` on this list's iterator without checking, so they need at least one point.
     */
    protected List<Point> points;

    /**
     * Placeholders: {0} variable name, {1} its numeric suffix, {2} test foundation name, {3} point
     * constructors, {4} logic block name, {5} common figure code. The quoted '{' and '}' produce
     * literal braces around the array.
     */
    private static final String LINE_FIGURE_FORMAT =
      "LineFigure {0}{1} = {2}.addLineFigure( new Point[] '{'{3}'}', controlProgram, {4}, {5} );\n";

    public LineFigure(Definition figureDefinition, List<Point> points) {
        super(figureDefinition);
        this.points = points;
        if (points != null) {
            bounds = SmallestRectangle.getSmallestRect(points);
        }
    }

    /**
     * Each coordinate is multiplied and then truncated toward zero, so with scale 0.5 the point
     * (7,3) becomes (3,1). Creating the copy through `instantiate` lets subclasses return their
     * own type; colours are rebuilt from their RGB values.
     */
    public Figure getScaledCopy(double newScale) {
        List<Point> newPoints;
        newPoints = new ArrayList();
        Point newPoint;
        for (Point point : points) {
            newPoint = new Point((int) (newScale * point.x),
                    (int) (newScale * point.y));
            newPoints.add(newPoint);
        }
        LineFigure newFigure = instantiate(getDefinition(), newPoints);
        newFigure.setForeground(new Color(foreground.getRGB()));
        newFigure.setBackground(new Color(background.getRGB()));
        newFigure.setFilled(isFilled);
        newFigure.setFillPattern(fillPattern);
        newFigure.setLinePattern(linePattern);
        return newFigure;
    }

    /****************************************************************
     *    Instantiate allows derived classes to construct specialized
     * versions of LineFigure without having to redefine the
     * getScaledCopy() method.
     ****************************************************************/
    protected LineFigure instantiate(Definition definition, List<Point> newPoints) {
        return new LineFigure(definition, newPoints);
    }

    /**
     * Inserts before the element currently at index and marks the document as modified. The
     * returned memento undoes the insert by removing the first vertex at exactly this location
     * (margin 0), then pushes that removal's memento onto the undo list so the edit can be redone.
     */
    public Memento addPointAt(Point pointToAdd, int index, Modifiable doc) {
        points.add(index, pointToAdd);
        doc.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
        class AddVertexMemento implements Memento {
            LineFigure line;
            Point storePoint;

            public AddVertexMemento(LineFigure line, Point pointToRemove) {
                this.line = line;
                storePoint = pointToRemove;
            }

            public void restore(UndoList undoLord, Modifiable doc) {
                doc.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
                Memento mom = line.removePoint(storePoint, 0, doc);
                undoLord.add(mom);
            }

            public String getDescription(LanguageInfo languageInfo) {
                try {
                    String message = languageInfo.getText("add-vertex-msg");
                    // The x and y values fill the {0} and {1} slots of the localized text; any
                    // failure, such as a missing key, falls back to fixed English.
                    Object[] dynamicParam = new String[]{storePoint.x + "",
                            storePoint.y + ""};
                    message = MessageFormat.format(message, dynamicParam);
                    return message;
                } catch (Exception e) {
                    return "Add point.";
                }
            }
        }
        return new AddVertexMemento(this, pointToAdd);
    }

    public int indexOf(Point vertex) {
        return points.indexOf(vertex);
    }

    public Point getPointAt(int index) {
        // Returns null rather than throwing for an index outside 0..size-1.
        if ((index > -1) && (index < points.size())) {
            return points.get(index);
        }
        return null;
    }

    /****************************************************************
     *   Find the first line segment within the margin of error of
     * the provided point, and add the point to that line segment.
     * If the new point falls near any of the existing vertexes of
     * this line, then the new vertex will _not_ be added
     ****************************************************************/
    public Memento addPointToSegment(Point newPoint, double marginOfError,
            Modifiable doc) {
        return addPointToSegmentInternal(newPoint, marginOfError, doc, false);
    }

    /**
     * Tries each segment in order and stops at the first one that accepts the point. Only when no
     * open segment matched, and `closed` is set, is the segment from the last point back to the
     * first also tried.
     */
    public Memento addPointToSegmentInternal(Point newPoint, double marginOfError,
            Modifiable doc, boolean closed) {
        Memento mom = null;
        Line2D segment = new Line2D.Double();
        Iterator pointIt = points.iterator();
        // Throws on an empty point list; a single point yields no segments, so nothing is added.
        Point lastPt = (Point) pointIt.next();
        Point point;
        while (pointIt.hasNext() && (mom == null)) {
            point = (Point) pointIt.next();
            segment.setLine(lastPt, point);
            mom = addPointToLine(segment, newPoint, marginOfError, doc);
            lastPt = point;
        }
        if (closed && (mom == null)) {
            int lastIndex = points.size() - 1;
            segment.setLine(points.get(lastIndex), points.get(0));
            mom = addPointToLine(segment, newPoint, marginOfError, doc);
        }
        recalculateBounds();
        return mom;
    }

    /**
     * Adds a vertex only when the point lies within the margin of this segment and no existing
     * vertex lies within the margin of the point; otherwise returns null.
     */
    private Memento addPointToLine(Line2D segment, Point newPoint,
            double marginOfError, Modifiable doc) {
        Memento mom = null;
        double distance = segment.ptSegDist(newPoint.x, newPoint.y);
        if (distance <= marginOfError) {
            if (getPointAt(newPoint, marginOfError) == null) {
                // Both axes are shifted by the truncated distance: a point at (10,13) that is 2.6
                // from the segment is stored as (8,11).
                Point addPoint = new Point(newPoint.x - (int) distance,
                        newPoint.y - (int) distance);
                // `getP2()` returns a `Point2D`, which matches the first vertex with the same
                // coordinates, so the new point goes just before the segment's end. For the
                // closing segment the end is the first vertex, so the index is 0.
                int index = points.indexOf(segment.getP2());
                if (index >= 0) {
                    mom = addPointAt(addPoint, index, doc);
                }
                recalculateBounds();
            }
        }
        return mom;
    }

    /****************************************************************
     *   Find the first vertex within the margin of error of the
     * provided point and return it; otherwise return null.
     ****************************************************************/
    public Point getPointAt(Point desiredVertex, double marginOfError) {
        for (Point currentPt : points) {
            if (currentPt.distance(desiredVertex) <= marginOfError) {
                return currentPt;
            }
        }
        return null;
    }

    /**
     * Removes the first vertex within the margin of the given point and returns an undo memento.
     * Returns null, and changes nothing, when no vertex is close enough.
     */
    public Memento removePoint(Point newPoint, double marginOfError, Modifiable doc) {
        Memento mom = null;
        Point pointToRemove = getPointAt(newPoint, marginOfError);
        if (pointToRemove != null) {
            // The index is captured before removal so that undo can reinsert the vertex at its old
            // position.
            int index = points.indexOf(pointToRemove);
            points.remove(pointToRemove);
            recalculateBounds();
            class RemoveVertexMemento implements Memento {
                LineFigure line;
                Point storePoint;
                int storeIndex;

                public RemoveVertexMemento(LineFigure line, Point pointToRemove,
                        int index) {
                    this.line = line;
                    storePoint = pointToRemove;
                    storeIndex = index;
                }

                public void restore(UndoList undoLord, Modifiable doc) {
                    doc.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
                    Memento mom = line.addPointAt(storePoint, storeIndex, doc);
                    undoLord.add(mom);
                }

                public String getDescription(LanguageInfo languageInfo) {
                    try {
                        String message = languageInfo.getText("remove-vertex-msg");
                        Object[] dynamicParam = new String[]{storePoint.x + "",
                                storePoint.y + ""};
                        message = MessageFormat.format(message, dynamicParam);
                        return message;
                    } catch (Exception e) {
                        return "Remove point.";
                    }
                }
            }
            mom = new RemoveVertexMemento(this, pointToRemove, index);
        }
        return mom;
    }

    public void setLocation(Point newLocation) {
        // This holds the offset from the new location to the old one, not a location. For example,
        // bounds at (10,20) moved to (15,25) gives (-5,-5), and subtracting it moves every vertex
        // by +5,+5.
        Point oldLocation = new Point(bounds.getLocation().x - newLocation.x,
                bounds.getLocation().y - newLocation.y);
        bounds.setLocation(newLocation);
        for (Point point : points) {
            // Vertices are mutated in place, so callers that hold these `Point` objects see them
            // move.
            point.setLocation(point.x - oldLocation.x,
                    point.y - oldLocation.y);
        }
        recalculateBounds();
    }

    public List<Point> getCopyOfPoints() {
        // A new list, but it holds the same `Point` instances, so mutating them moves this
        // figure's vertices.
        return new ArrayList<>(points);
    }

    public void setFilled(boolean filled) {
        isFilled = filled;
    }

    public Rectangle getBounds() {
        // Returns the live rectangle, which `recalculateBounds` updates in place, not a copy.
        return bounds;
    }

    public void paintHandles(java.awt.Graphics2D overlay, float scale, Color handleColor,
            LanguageInfo languageInfo) {
        overlay.setColor(handleColor);
        for (Point point : points) {
            Utility.paintHandle(overlay, point.x, point.y);
        }
    }

    public void paint(Graphics2D g2, float scale, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetId) {
        // The stroke is saved before `initializeFigurePaint` changes the graphics state and
        // restored afterward, so later drawing is unaffected.
        Stroke oldStroke = g2.getStroke();
        initializeFigurePaint(g2);
        realPaint(g2, points, foreground);
        g2.setStroke(oldStroke);
    }

    /**
     * Draws the polyline, then, if a trailing point is given and the list is non-empty, draws an
     * extra segment from the last listed point to it. With `isPoly` it also draws one from the
     * first point, closing the shape through the trailing point.
     */
    public static void paint(Graphics2D g2, List pIn, Point lastPoint, Color foregroundColor, boolean isPoly) {
        realPaint(g2, pIn, foregroundColor);
        if ((lastPoint != null) && (!pIn.isEmpty())) {
            java.awt.geom.Line2D segment = new Line2D.Double();
            segment.setLine((Point) pIn.get(pIn.size() - 1), lastPoint);
            g2.draw(segment);
            if (isPoly) {
                segment.setLine((Point) pIn.get(0), lastPoint);
                g2.draw(segment);
            }
        }
    }

    /**
     * Zero or one point draws nothing; n points draw n-1 segments in the foreground colour.
     */
    private static void realPaint(Graphics2D g2, List pIn, Color foregroundColor) {
        g2.setColor(foregroundColor);
        Iterator pointIt = pIn.iterator();
        java.awt.geom.Line2D segment = new Line2D.Double();
        if ((pointIt != null) && (pointIt.hasNext())) {
            Point point1 = (Point) pointIt.next();
            Point point2;
            while (pointIt.hasNext()) {
                point2 = (Point) pointIt.next();
                segment.setLine(point1, point2);
                g2.draw(segment);
                point1 = point2;
            }
        }
    }

    protected void paintFilledPolygon(Graphics2D g2, float scale, List pIn, DirtyRegion dirtyRegion,
            ValueSetIdentifier valueSetId) {
        Stroke oldStroke = g2.getStroke();
        initializeFigurePaint(g2);
        // Copies coordinates into parallel arrays because `fillPolygon` takes separate x and y
        // arrays; the polygon is implicitly closed.
        int[] xpoints = new int[pIn.size()];
        int[] ypoints = new int[pIn.size()];
        for (int i = 0; i < pIn.size(); i++) {
            xpoints[i] = ((Point) pIn.get(i)).x;
            ypoints[i] = ((Point) pIn.get(i)).y;
        }
        g2.fillPolygon(xpoints, ypoints, pIn.size());
        g2.setStroke(oldStroke);
    }

    public boolean isOnFigure(Point point, double marginOfError) {
        return isOnFigureInternal(point, marginOfError, false);
    }

    /**
     * Checks for a cheap bounding-box miss first. For a filled closed shape, any interior point
     * counts as a hit. Otherwise the point must lie within the margin of some segment, including
     * the closing segment when `isPoly` is set.
     */
    public boolean isOnFigureInternal(Point point, double marginOfError, boolean isPoly) {
        boolean onFigure = false;
        Rectangle largerRect = new Rectangle(bounds);
        // The margin is truncated for the box test, so a margin of 2.9 grows the box by 2 on each
        // side, while segment distances still use 2.9.
        largerRect.grow((int) marginOfError, (int) marginOfError);
        if (largerRect.contains(point)) {
            if ((isPoly) && (isFilled) && (isInPolygon(point))) {
                return true;
            }
            Line2D segment = new Line2D.Double();
            Iterator pointIt = points.iterator();
            // Throws on an empty point list, but only after the point has passed the box test.
            Point lastPt = (Point) pointIt.next();
            Point currentPt;
            while (pointIt.hasNext() && (!onFigure)) {
                currentPt = (Point) pointIt.next();
                segment.setLine(lastPt, currentPt);
                if (segment.ptSegDist(point.x, point.y) <= marginOfError) {
                    onFigure = true;
                }
                lastPt = currentPt;
            }
            if (isPoly) {
                Point startPoint = points.get(0);
                // `lastPt` is the final vertex here, since the loop either ran to the end or
                // stopped only after setting `onFigure`.
                segment.setLine(lastPt, startPoint);
                if (segment.ptSegDist(point.x, point.y) <= marginOfError) {
                    onFigure = true;
                }
            }
        }
        return onFigure;
    }

    private boolean isInPolygon(Point point) {
        int[] xpoints = new int[points.size()];
        int[] ypoints = new int[points.size()];
        for (int i = 0; i < points.size(); i++) {
            Point thisPoint = points.get(i);
            xpoints[i] = thisPoint.x;
            ypoints[i] = thisPoint.y;
        }
        Polygon polygon = new Polygon(xpoints, ypoints, points.size());
        return polygon.contains(point);
    }

    public boolean intersects(Rectangle rect) {
        return intersectsInternal(rect, false);
    }

    /**
     * Has no bounding-box shortcut: it tests each segment against the rectangle and, with
     * `isPoly`, the closing segment as well. Needs at least one point.
     */
    protected boolean intersectsInternal(Rectangle rect, boolean isPoly) {
        boolean intersects = false;
        Line2D segment = new Line2D.Double();
        Iterator pointIt = points.iterator();
        Point lastPt = (Point) pointIt.next();
        Point currentPt;
        while (pointIt.hasNext() && (!intersects)) {
            currentPt = (Point) pointIt.next();
            segment.setLine(lastPt, currentPt);
            if (segment.intersects(rect)) {
                intersects = true;
            }
            lastPt = currentPt;
        }
        if (isPoly) {
            Point startPoint = points.get(0);
            segment.setLine(lastPt, startPoint);
            if (segment.intersects(rect)) {
                intersects = true;
            }
        }
        return intersects;
    }

    /**
     * Each vertex is copied into a new `Point`, so the two figures' vertices are independent;
     * colours and bounds are also rebuilt rather than shared.
     */
    public void copyTo(LineFigure newFigure) {
        newFigure.points = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            newFigure.points.add(new Point(points.get(i)));
        }
        newFigure.foreground = new Color(foreground.getRGB());
        newFigure.background = new Color(background.getRGB());
        newFigure.bounds = new Rectangle(bounds);
        newFigure.fillPattern = fillPattern;
        newFigure.linePattern = linePattern;
    }

    public String getDebugInfo() {
        StringBuffer buff = new StringBuffer(super.getDebugInfo());
        buff.append("Points: ");
        buff.append("( ");
        for (Point point : points) {
            buff.append("[" + point.x + "," + point.y + "] ");
        }
        buff.append(")\n");
        buff.append("(" + getDefinition().getDefinitionName() + ")\n");
        if (fillPattern != null) {
            buff.append("Fill Pattern: " + fillPattern.getName() + "\n");
        }
        if (linePattern != null) {
            buff.append("Line Pattern: " + linePattern.getName() + "\n");
        }
        return buff.toString();
    }

    @Override
    public void generateTestSetupCode(String testFoundationName, String logicBlockName,
            TestSetupGenerator.GeneratorInteraction interaction,
            LogicBlock parentLogicBlock) {
        String figureVariableName;
        // Selected lines get a distinct variable name, so each name keeps its own numbering.
        if (interaction.isSelected(this, parentLogicBlock)) {
            figureVariableName = "selectedLine";
        } else {
            figureVariableName = "line";
        }

        String[] textArguments = new String[6];
        textArguments[0] = figureVariableName;
        // The current index is read and then incremented, so the next line with this name gets a
        // different suffix, for example `line0` followed by `line1`.
        textArguments[1] = Integer.toString(interaction.getVariableIndex(figureVariableName));
        interaction.incrementVariableIndex(figureVariableName);
        textArguments[2] = testFoundationName;
        textArguments[3] = generateUnitTestPointArrayInfo();
        textArguments[4] = logicBlockName;
        textArguments[5] = generateCommonFigureTestSetupCode();

        String lineFigureText = MessageFormat.format(LINE_FIGURE_FORMAT, (Object[]) textArguments);
        interaction.addString(interaction.getLineIndentionString());
        interaction.addString(lineFigureText);
    }

    protected String generateUnitTestPointArrayInfo() {
        StringBuffer sb = new StringBuffer();
        for (Iterator pointIt = points.iterator(); pointIt.hasNext();) {
            Point point = (Point) pointIt.next();
            sb.append(" new Point( ").append(point.x).append(", ").append(point.y).append(" )");
            // Separators are written only between points, so there is no trailing comma.
            if (pointIt.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /***********************************************
     *  Resize bounds to the smallest rectangle
     *  enclosing all points.
     ***********************************************/
    public void recalculateBounds() {
        // Mutates the existing bounds object rather than replacing it, so references from
        // `getBounds` stay current.
        SmallestRectangle r = new SmallestRectangle();
        r.sizeToAccomodate(points);
        bounds.setBounds(r.getRectangle());
    }

    @Override
    public Rectangle getLogicPageBounds() {
        // Shrinks width and height by one: bounds (0,0,10,5) become (0,0,9,4).
        return new Rectangle(bounds.x, bounds.y, bounds.width - 1,
                bounds.height - 1);
    }
}
