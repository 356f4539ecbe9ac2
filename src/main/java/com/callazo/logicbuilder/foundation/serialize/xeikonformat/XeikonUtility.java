package com.callazo.logicbuilder.foundation.serialize.xeikonformat;

import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.Pattern;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * This class contains general utility and helper methods for the xeikon format file writers.
 */
public class XeikonUtility {
    /**
     * Not read or changed by any method in this class.
     */
    static public int mbId = 0;

    /**
     * Horizontal inset of the label anchor from the edge of its bounds: added to the left edge for
     * input labels, subtracted from the right edge for output labels.
     */
    public static final int LABEL_X_OFFSET = 1;
    /**
     * Vertical offset of the label anchor below the top of its bounds; for bounds at (10, 20)
     * width 30, an input label anchors at (11, 25) and an output label at (39, 25).
     */
    public static final int LABEL_Y_OFFSET = 5;

    /**
     * Returns the integer coordinate point as contained in the specified
     * column.
     *
     * @param pt_column  the DOM element that contains the coordinate point
     * @return  the coordinate point contained in pt_column; otherwise null
     */
    public static Point getPoint(Element pt_column) {
        // getChildText returns null for a missing child, and parseInt then throws
        // NumberFormatException, so a missing X or Y yields a null point rather than an exception.
        String x            = pt_column.getChildText("X");
        String y            = pt_column.getChildText("Y");

        return getPoint(x, y);
    }


    /**
     * Gets the location of a label (based on an existing, valid bounds)
     *
     * @param label the label to return location of
     * @return      the location of the label
     */
    public static Point getLabelLocation(Label label) {
        Rectangle bounds = label.getBounds();

        // Input labels are measured from the left edge, output labels from the right edge
        int x = label.isInput() ? bounds.x + LABEL_X_OFFSET : bounds.x + bounds.width - LABEL_X_OFFSET;
        int y = bounds.y + LABEL_Y_OFFSET;

        return new Point(x, y);
    }

    /**
     * Adds the integer coordinate point as X and Y child elements of the specified
     * column.
     *
     * @param pt_column  the DOM element that contains the x and y coordinate child elements
     * @param pt         the coordinate point value
     */
    public static void addPoint(Element pt_column, Point pt) {
        Element x = new Element("X");
        Element y = new Element("Y");

        x.setText(Integer.toString(pt.x));
        y.setText(Integer.toString(pt.y));

        pt_column.addContent(x);
        pt_column.addContent(y);
   }


   /**
    * Relative endpoints are stored as endpointX, endpointY.  They are expected relative to
    * the origin point.
    *
    * @param parent the parent element in the Dom
    * @param points the list of points being added
    */
    public static void addEndPoints(Element parent, List points) {

        // Starts at index 1 because the first point is the origin, written elsewhere; a list of
        // zero or one points writes no Endpoint elements.
        for (int i = 1; i < points.size(); i++) {
            Point pt = (Point) points.get(i);   // Integer point

            Element endPnt = new Element("Endpoint");

            addPoint(endPnt, pt);

            parent.addContent(endPnt);
        }
    }

    /**
     * Returns the integer coordinate point as specified given the x and y coordinate Strings.
     *
     * @param xString   the x coordinate String
     * @param yString   the y coordinate String
     *
     * @return the Point in integer coordinate space specified by the xString and yString parameters; otherwise null
     */
    public static Point getPoint(String xString, String yString) {
        // Stays null if either string is null or not a valid int, so callers must check for null
        // before using the point.
        Point point = null;

        try {
            int x = Integer.parseInt(xString);
            int y = Integer.parseInt(yString);

            point = new Point(x, y);
        } catch (NumberFormatException nfe) {
            // Do nothing
        }

        return point;
    }

    /**
     * Gets the int value from a String.
     *
     * @param intString     String containing an int value.
     *
     * @return int value represented by intString
     *
     * @throws NumberFormatException if intString does not contain an integer value.
     */
    public static int getInt(String intString) {
        return Integer.parseInt(intString);
    }


    /**
     * Returns the extents as contained in the specified DOM element
     *
     * @param extents DOM element that contains the extents
     *
     * @return an Extents object containing the point objects that correspond to the diagonal corners of the bounding
     * rectangle specified by the extents parameter
     */
    public static Extents getExtents(Element extents) {
        Extents ext = new Extents();

        try {
            // A missing child gives a null string and getPoint then returns null, so a corner can
            // be null even when ext itself is not null.
            String left    = extents.getChildText("Left");
            String top     = extents.getChildText("Top");
            String right   = extents.getChildText("Right");
            String bottom  = extents.getChildText("Bottom");

            ext.topLeft = getPoint(left, top);
            ext.bottomRight = getPoint(right, bottom);

        } catch (Exception e) {
            // Only an exception from the element itself (for example a null extents argument)
            // reaches here; bad numbers only leave a corner null.
            ext = null;     // Clear ext to indicate a failure
        }
        return ext;
    }

    /**
     * Creates a Extents element
     *
     * @param bounds  the bouding Rectangle
     *
     * @return a DOM element containing the extents specified by rectangle parameter
     */
    public static Element createExtents(Rectangle bounds) {
        Element extents = new Element("Extents");
        Element left    = new Element("Left");
        Element top     = new Element("Top");
        Element right   = new Element("Right");
        Element bottom  = new Element("Bottom");

        left.setText(Integer.toString(bounds.x));
        top.setText(Integer.toString(bounds.y));

        // Right and bottom are exclusive edges: bounds (10, 20, 30, 40) write Left 10, Top 20,
        // Right 40, Bottom 60.
        right.setText(Integer.toString(bounds.width + bounds.x));
        bottom.setText(Integer.toString(bounds.height + bounds.y));

        extents.addContent(left);
        extents.addContent(top);
        extents.addContent(right);
        extents.addContent(bottom);

        return extents;
    }

    /**
     * Creates a list of relative coordinate points as determined by the endPoints list.
     *
     * @param endPoints     a list of Eikon endPoint Elements
     *
     * @return a list of relative coordinate points as determined by the endPoints list
     */
    public static List<Point> createRelativePoints(List endPoints) {
        // Entries stay in file order and an unparsable endpoint is added as null, so positions
        // still line up with the endpoint elements.
        List<Point> relativePointList = new ArrayList<Point>(10);

        for (Object endPoint : endPoints) {
            Element epElement = (Element) endPoint;
            String xString = epElement.getChildText("X");
            String yString = epElement.getChildText("Y");

            Point point = getPoint(xString, yString);

            relativePointList.add(point);
        }

        return relativePointList;
    }

    /**
     * Creates the coordinate point of toPoint relative to fromPoint.
     *
     * @param fromPoint   the from point
     * @param toPoint     the to point
     *
     * @return the relative point
     */
    public static Point createRelativePoint(Point fromPoint, Point toPoint) {
        // Gives the offset from fromPoint to toPoint: from (5, 5) to (8, 2) gives (3, -3).
        return new Point(toPoint.x - fromPoint.x, toPoint.y - fromPoint.y);
    }

    /**
     * Converts a list of relative integer coordinate points to a list of
     * integer absolute coordinate points given origin, which is the first
     * point in the list of absolute coordinate points.
     *
     * @param origin the first point in the list of absolute coordinate points
     * @param relativePoints the list of relative integer coordinate points
     *
     * @return the list of absolute coordinate points
     */
    public static List<Point> createAbsolutePointList(Point origin, List relativePoints) {
        // Each relative point is an offset from the previous absolute point, not from the origin:
        // origin (10, 10) with offsets (2, 0) and (0, 3) gives (10, 10), (12, 10), (12, 13).
        List<Point> absolutePoints = new ArrayList<Point>(10);
        Point prev = new Point(origin);
        Point newPt = new Point(origin);

        // The result always starts with a copy of the origin, so it holds one more point than
        // relativePoints.
        absolutePoints.add(newPt);

        for (Object relativePoint : relativePoints) {
            Point ep = (Point) relativePoint;

            newPt = new Point(prev.x + ep.x, prev.y + ep.y);
            absolutePoints.add(newPt);
            // Copies are used so the returned points never alias origin or each other.
            prev = new Point(newPt);
        }

        return absolutePoints;
    }

    /**
     * Converts Eikon wire coordinate information in eikonWireList to a
     * list of wire coordinate points that can be drawn on the Logic Builder
     * canvas
     * @param direction_right_angle_starts  the bit mask that indicates if a turn in the wire segment occurs
     * horizontally or vertically
     *
     * @param eikonWireList the list of Eikon waypoints
     *
     * @return the list of Logic Builder wire points
     *
     */
    public static List<Point> convertFromEikonWire(int direction_right_angle_starts, List eikonWireList) {
        // Empty input gives an empty list; one point gives that point alone.
        List<Point> convertedPoints = new ArrayList<Point>(10);
        int directionRightAngleStarts = direction_right_angle_starts;
        Point prevPoint = null;

        if (eikonWireList.size() > 0) {
            prevPoint = (Point) eikonWireList.get(0);

            convertedPoints.add(prevPoint);
        }

        for (int i = 1; i < eikonWireList.size(); i++) {
            Point epIntPt = (Point) eikonWireList.get(i);

            // A corner is added only for a diagonal step, where both x and y change; straight
            // horizontal or vertical steps need none.
            if ((prevPoint != null) && (epIntPt.x != prevPoint.x) && (epIntPt.y != prevPoint.y)) {
                // Bit 1 set means the segment moves vertically first, giving corner (prev.x,
                // next.y); clear means horizontal first, giving (next.x, prev.y).
                if ((directionRightAngleStarts & 1) == 1) {
                    convertedPoints.add(new Point(prevPoint.x, epIntPt.y));
                } else {
                    convertedPoints.add(new Point(epIntPt.x, prevPoint.y));
                }
            }

            convertedPoints.add(epIntPt);

            prevPoint = epIntPt;

            // One bit is used per segment, lowest bit first, so only the first 32 segments can
            // choose their direction; unsigned shift leaves zeros beyond that, meaning horizontal
            // first.
            directionRightAngleStarts = directionRightAngleStarts >>> 1;
        }

        return convertedPoints;
    }

    /**
     * Writes out the color indices and pattern string for a Figure. It determines which is required based on whether
     * the figure is filled in.
     *
     * @param figure    the Figure with color and pattern info
     * @param element   the Element to write out the color and pattern to
     */
    public static void setColorsAndPattern(Figure figure, Element element)
    {
        Element foregrnd = new Element("Foreground");
        foregrnd.setText(EikColorLord.getIndex(figure.getForeground()));
        element.addContent(foregrnd);

        Element background = new Element("Background");
        background.setText(EikColorLord.getIndex(figure.getBackground()));
        element.addContent(background);

        // Only one pattern is written: the fill pattern for a filled figure, otherwise the line
        // pattern.
        Pattern figurePattern = figure.isFilled()?figure.getFillPattern():figure.getLinePattern();

        if (figurePattern != null) {
            Element pattern = new Element("Pattern");
            pattern.setText(figurePattern.getKey());
            element.addContent(pattern);
        }
    }

    /**
     * Gets the colors and pattern from the Eikon file Element and sets
     * them in the Figure
     *
     * @param patternLord   the PatternLord
     * @param figure        the Figure to set the colors and pattern into
     * @param element       the element to get the colors and pattern from
     *
     */
    public static void setColorAndPattern(PatternLord patternLord, Figure figure, Element element)
    {
        // Also used as the background below when the file has no Background or Pattern, so a
        // filled figure then gets one solid color.
        Color foreground = Color.LIGHT_GRAY;

        // Get foreground color and set it in the figure
        String index = element.getChildText("Foreground");
        if (index!=null) {
            foreground = EikColorLord.getColor(index);
            if (foreground!=null) {
                figure.setForeground(foreground);
            }
        }

        // Get background color and set it in the figure
        index = element.getChildText("Background");

        // Read before the background is decided because a missing Background falls back
        // differently when a pattern is present.
        String patternTag = element.getChildText("Pattern");
        if (index!=null){
            Color background = EikColorLord.getColor(index);
            if (background != null) {
                figure.setBackground(background);
            }
        }
        else {
            // With no Background index, a filled unpatterned figure takes its foreground color;
            // anything else gets the canvas background.
            if (figure.isFilled() && patternTag == null) {
                figure.setBackground(foreground);   // Change background to same color
            }
            else {
                figure.setBackground(LogicBlockCanvas.BACKGROUND);
            }
        }

        // Get the pattern and set it in the figure
        if (patternTag != null && patternLord != null) {
            Pattern pattern = patternLord.getPattern(patternTag, figure.isFilled());

            if (pattern != null) {
                if (pattern instanceof FillPattern) {
                    figure.setFillPattern((FillPattern) pattern);
                } else {
                    figure.setLinePattern((StrokePattern) pattern);
                }

                // Anchors the pattern at the figure's top-left corner.
                pattern.setOffSet(figure.getBounds().getLocation());
            }
        }

    }
}
