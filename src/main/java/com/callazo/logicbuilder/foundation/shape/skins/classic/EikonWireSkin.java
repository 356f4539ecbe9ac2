/*
 * Draws wires as polylines through a list of points, with a solid stroke for ANALOG wires and a
 * dashed stroke for every other type. paint, highlight and strongerHighlight all go through
 * paintInternal and differ only in stroke and colour. Edit mode puts a plain handle on each point
 * and an orientation icon at the middle of each segment; both icons are loaded from the language
 * info in the constructor. Point lists are raw Lists cast to Point as they are read.
 */
package com.callazo.logicbuilder.foundation.shape.skins.classic;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.shape.skins.WireSkin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

public class EikonWireSkin implements WireSkin {
    /**
     * Default 1-pixel stroke, set before drawing the end marker.
     */
    private static final BasicStroke regularStroke = new BasicStroke();
    private static final BasicStroke analogHighlightStroke = new BasicStroke(3);
    /**
     * Three pixels wide, with 2-pixel dashes and gaps that start 1 pixel into the pattern.
     */
    private static final BasicStroke binaryHighlightStroke = new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{2, 2, 2}, 1);

    private static final BasicStroke analogStroke = new BasicStroke();
    /**
     * Same dash pattern as the binary highlight stroke, at 1 pixel.
     */
    private static final BasicStroke binaryStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{2, 2, 2}, 1);

    public static final Color binaryColor = new Color(168, 168, 168);
    /**
     * The same Color object as binaryColor; the two wire types differ only in stroke.
     */
    public static final Color analogColor = binaryColor; // only the stroke differs, so same color

    private ImageIcon verticalEditImage;
    private ImageIcon horizontalEditImage;

    /**
     * A radius of 3 gives circles 6 pixels across.
     */
    private static final int EDITABLE_HANDLE_RADIUS = 3;

    /**
     * Both icons are looked up by file name through the language info.
     */
    public EikonWireSkin(LanguageInfo languageInfo) {
        this.verticalEditImage = languageInfo.getImageIcon("vertical-edit.png");
        this.horizontalEditImage = languageInfo.getImageIcon("horizontal-edit.png");
    }

    /**
     * Only ANALOG gets the solid stroke; any other value, null included, gets the dashed one.
     */
    public void paint(Graphics2D g, List workingPoints, Type datatype, LanguageInfo languageInfo) {
        if (datatype == Type.ANALOG)
            paintInternal(g, workingPoints, analogStroke, analogColor);
        else
            paintInternal(g, workingPoints, binaryStroke, binaryColor);
    }

    /**
     * Needs at least two points, otherwise nothing is drawn. Each end is marked with a 3x3 square
     * centred on the point. The caller's stroke is restored at the end.
     */
    private void paintInternal(Graphics2D g, List workingPoints, Stroke lineStroke, Color wireColor) {
        if (workingPoints.size() < 2) 
            return;

        Stroke oldStroke = g.getStroke();

        Iterator iterator = workingPoints.iterator();
        Point p1 = (Point) iterator.next();

        g.setColor(wireColor);
        g.fillRect(p1.x - 1, p1.y - 1, 3, 3);  // mark the start point with a small square

        g.setStroke(lineStroke);

        // Joins each pair of consecutive points; when the loop ends, p1 is the last point, which
        // gets the end marker.
        while (iterator.hasNext()) {
            Point p2 = (Point) iterator.next();
            g.setColor(wireColor);
            g.drawLine(p1.x, p1.y, p2.x, p2.y);
            p1 = p2;
        }

        g.setStroke(regularStroke);

        g.setColor(wireColor);
        g.fillRect(p1.x - 1, p1.y - 1, 3, 3);

        g.setStroke(oldStroke);
    }

    /**
     * One handle on every point; the datatype is not consulted.
     */
    public void paintHandles(Graphics2D g, List workingPoints, Type datatype, Color color) {
        g.setColor(color);

        for(Iterator iterator = workingPoints.iterator(); iterator.hasNext();) {
            Point p = (Point) iterator.next();
            Utility.paintHandle(g, p.x, p.y);
        }
    }

    /**
     * An empty list draws nothing; a single point gets only its start handle.
     */
    public void paintEditableHandles(Graphics2D g, List workingPoints, Type datatype, Color color) {
        if (workingPoints.size() == 0) 
            return;

        g.setColor(color);

        Iterator iterator = workingPoints.iterator();
        Point p1 = (Point) iterator.next();

        Utility.paintHandle(g, p1.x, p1.y);       // path start point
        Point p2;
        
        // draw edit handles for the wire segments
        while (iterator.hasNext()) {
            p2 = (Point) iterator.next();
            
            // Segments with equal x get the vertical icon; all others, diagonal ones included, get
            // the horizontal icon, and a zero-length segment counts as vertical.
            if (p2.x == p1.x)
                paintVerticalEditableHandle(g, p1, p2);
            else
                paintHorizontalEditableHandle(g, p1, p2);

            Utility.paintHandle(g, p2.x, p2.y);     // regular end point

            p1 = p2;
        }
    }

    /**
     * Centres the icon on the segment's midpoint with integer division; for y values of 10 and 21
     * and an icon 9 high, the midpoint is 15 and the icon's top is 11.
     */
    private void paintVerticalEditableHandle(Graphics2D g, Point p1, Point p2) {
        int y = (p1.y + p2.y) / 2;
        int x = p1.x - verticalEditImage.getIconWidth() / 2;

        y -= verticalEditImage.getIconHeight() / 2;

        g.drawImage(verticalEditImage.getImage(), x, y, null);
    }

    /**
     * Takes y from p1 alone, since a horizontal segment has the same y at both ends.
     */
    private void paintHorizontalEditableHandle(Graphics2D g, Point p1, Point p2) {
        int x = (p1.x + p2.x) / 2;
        int y = p1.y;

        x -= horizontalEditImage.getIconWidth() / 2;
        y -= horizontalEditImage.getIconHeight() / 2;

        g.drawImage(horizontalEditImage.getImage(), x, y, null);
    }

    /**
     * Filled circle centred on (x,y): its bounding box starts 3 pixels up and left and is 6 pixels
     * square.
     */
    private void paintEditableHandle(Graphics g, int x, int y) {
        g.fillOval(x - EDITABLE_HANDLE_RADIUS, y - EDITABLE_HANDLE_RADIUS, 2 * EDITABLE_HANDLE_RADIUS, 2 * EDITABLE_HANDLE_RADIUS);
    }

    /**
     * Same stroke as paint, drawn in the caller's colour.
     */
    public void highlight(Graphics2D g, List workingPoints, Type datatype, Color color) {
        if (datatype == Type.ANALOG) 
            paintInternal(g, workingPoints, analogStroke, color);
        else
            paintInternal(g, workingPoints, binaryStroke, color);
    }

    /**
     * Uses the 3-pixel strokes, so the wire looks thicker than with highlight.
     */
    public void strongerHighlight(Graphics2D g, List workingPoints, Type datatype, Color color) {
        if (datatype == Type.ANALOG) 
            paintInternal(g, workingPoints, analogHighlightStroke, color);
        else
            paintInternal(g, workingPoints, binaryHighlightStroke, color);
    }
}
