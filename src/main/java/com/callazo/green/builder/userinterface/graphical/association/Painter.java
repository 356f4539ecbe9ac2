/*
 * Static drawing helpers for association overlays on a Graphics2D: a closed outline through an
 * association's navigation joints, small and large point markers, rectangle corners and open
 * polylines. It also holds a shared palette of colours and strokes and a per-font cache of
 * TextBreaker objects. Each helper sets the colour on the Graphics2D and leaves it changed; only
 * paintOutline puts the previous stroke back.
 */
package com.callazo.green.builder.userinterface.graphical.association;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.userinterface.graphical.wordprocessor.TextBreaker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Painter {
    /**
     * Public mutable statics shared by every caller, so reassigning one changes all later painting
     * that uses it.
     */
    public static Color highlightColorSingle = new Color(230, 180, 230);
    public static Color highlightColorMultiple = new Color(200, 100, 200);
    public static Color jointColor = Color.cyan.darker();
    public static Color navigationLineColor = Color.gray;
    public static Color navigationLineOnlyColor = Color.gray;
    public static Color highlightedNavigationLineColor = Color.white;
    public static Color highlightedCornerInside = Color.black;
    public static Color highlightedCornerOutside = Color.green;
    public static Stroke normalNavigationLineStroke = new BasicStroke(1);
    public static Stroke editedNavigationLineStroke = new BasicStroke(2);
    public static Color lightLabelLineColor = new Color(90, 90, 90);
    public static Color darkLabelLineColor = Color.black;

    public void paintBufferedImage (Graphics2D g2, BufferedImage bufferedImage) {
        // Draws at the origin with no filter applied, since the image op is null.
        g2.drawImage(bufferedImage, null, 0, 0);
    }

    public static void paintOutline(Graphics2D g2, ImageAssociation assoc, Color color, Stroke stroke) {
        // A null or empty joint list draws nothing.
        if (assoc.getNavigationRegionJoints() == null || assoc.getNavigationRegionJoints().isEmpty()) return;

        Point lastPoint = assoc.getNavigationRegionJoints().get(0);
        Stroke oldStroke = g2.getStroke();
        g2.setColor(color);
        g2.setStroke(stroke);
        // Iteration starts at the first joint, so the first segment has zero length. For joints A,
        // B, C it draws A-A, A-B, B-C, and the closing line adds C-A.
        Iterator<Point> jointListIterator = assoc.getNavigationRegionJoints().iterator();
        while (jointListIterator.hasNext()) {
            Point point = jointListIterator.next();
            g2.drawLine(lastPoint.x, lastPoint.y, point.x, point.y);
            lastPoint = point;
        }

        // finish the line to the first point.
        Point startingPoint = assoc.getNavigationRegionJoints().get(0);
        g2.drawLine(lastPoint.x, lastPoint.y, startingPoint.x, startingPoint.y);
        // Only the stroke is restored; the outline colour stays set on g2.
        g2.setStroke(oldStroke);
    }

    public static void paintLargePoints(Graphics2D g2, List<Point> joints, Color outsideColor, Color insideColor) {

        // The list itself must be non-null; null entries are skipped instead of drawn.
        if (joints.isEmpty()) return;

        Iterator<Point> jointListIterator = joints.iterator();
        while (jointListIterator.hasNext()) {
            Point point = jointListIterator.next();
            if (point == null) continue;
            paintLargePoint(g2, point.x, point.y, outsideColor, insideColor);
        }
    }

    /**
     * Render context with no transform and with antialiasing and fractional metrics off; every
     * cached breaker is built with it.
     */
    public static FontRenderContext DEFAULT_FRC = new FontRenderContext(null, false, false);
    private static HashMap<Font,TextBreaker> breakerFontMap = new HashMap<Font,TextBreaker>();
    /**
     * Returns the cached breaker for the font, or builds one and stores it. The map gains one
     * entry per distinct font and is never cleared.
     */
    public static TextBreaker getBreaker (Font font) {
        TextBreaker breaker = breakerFontMap.get(font);
        if (breaker != null) return breaker;

        breaker = new TextBreaker (font, DEFAULT_FRC);
        breakerFontMap.put (font, breaker);
        return breaker;
    }


    /**
     * The far corners sit at x + width and y + height, one pixel past the last pixel a Rectangle
     * covers.
     */
    public static void paintCorners(Graphics2D g2, Rectangle rectangle, Color outsideColor, Color insideColor) {
        paintPoint(g2, rectangle.x, rectangle.y, outsideColor, insideColor);
        paintPoint(g2, rectangle.x, rectangle.y + rectangle.height, outsideColor, insideColor);
        paintPoint(g2, rectangle.x + rectangle.width, rectangle.y, outsideColor, insideColor);
        paintPoint(g2, rectangle.x + rectangle.width, rectangle.y + rectangle.height, outsideColor, insideColor);
    }

    public static void paintPoint(Graphics2D g2, Point point, Color outsideColor, Color insideColor) {
        if (point == null) return;
        paintPoint(g2, point.x, point.y, outsideColor, insideColor);
    }

    public static void paintPoint(Graphics2D g2, int x, int y, Color outsideColor, Color insideColor) {
        g2.setColor(outsideColor);
        // A 2x2 drawRect outlines a 3x3 square centred on the point; for x = 10 it covers 9 to 11.
        // The zero-length line then sets the centre pixel to the inside colour.
        g2.drawRect(x - 1, y - 1, 2, 2);
        g2.setColor(insideColor);
        g2.drawLine(x, y, x, y);
    }

    public static void paintLargePoint(Graphics2D g2, int x, int y, Color outsideColor, Color insideColor) {
        g2.setColor(outsideColor);
        // Fills a 5x5 square from x - 2 to x + 2, then overwrites the centre pixel with the inside
        // colour.
        g2.fillRect(x - 2, y - 2, 5, 5);
        g2.setColor(insideColor);
        g2.drawLine(x, y, x, y);
    }

    public static void paintLine(Graphics2D g2, List<Point> points, Color color) {
        if (points == null) return;
        // A single point draws nothing because the loop starts at index 1; unlike paintOutline,
        // the line is not closed back to the first point.
        if (points.size() < 1) return;

        g2.setColor(color);
        Point lastPoint = points.get(0);
        Point currentPoint;
        for (int index = 1; index < points.size(); index++) {
            currentPoint = points.get(index);
            g2.drawLine(lastPoint.x, lastPoint.y, currentPoint.x, currentPoint.y);
            lastPoint = currentPoint;
        }
    }
}
