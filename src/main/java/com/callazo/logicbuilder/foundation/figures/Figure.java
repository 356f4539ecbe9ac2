/*
 * Base class for drawable figures that holds the appearance state they share: colours, bounds,
 * fill and line patterns, stroke, reference name and definition. Subclasses supply scaling, hit
 * testing and intersection. This class sets up the Graphics2D paint before drawing, draws corner
 * handles and highlight outlines around the bounds, builds debug text and test-setup source
 * fragments, and compares two figures on chosen criteria. The bounds rectangle is shared by
 * reference, so getBounds, setBounds and setLocation all act on the same live object.
 * setFillPattern keeps isFilled in step with fillPattern.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.Debuggable;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.FigureProperties;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableFigure;
import com.callazo.logicbuilder.foundation.interfaces.LogicPageBoundable;
import com.callazo.logicbuilder.foundation.interfaces.Movable;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.text.MessageFormat;

public abstract class Figure implements Selectable, ImmutableFigure, Debuggable, TestSetupGenerator, UserDisplayable,
        Highlightable, ReferenceNameable, Definitionable, FigureProperties, Movable, Boundable, LogicPageBoundable, Paintable
{
    /**
     * Default outline colour is a mid grey, drawn against a black background.
     */
    protected Color foreground = new Color( 124, 124, 124 );
    protected Color background = Color.BLACK;
    /**
     * Every new figure starts at (10,10) with a 30x30 size until its bounds are set.
     */
    protected Rectangle bounds = new Rectangle(10, 10, 30, 30);
    protected String referenceName;
    protected Definition figureDefinition;
    /**
     * A new figure starts unfilled with no fill pattern, so painting follows the line-pattern
     * branch of initializeFigurePaint.
     */
    protected boolean isFilled = false;
    protected FillPattern fillPattern = null;
    protected StrokePattern linePattern = PatternLord.SOLID_STROKE;
    protected Stroke stroke = new BasicStroke( 1 );
    
    /**
     * Property flags are distinct powers of two, so several can be OR-ed into one int mask and
     * tested with a bitwise AND.
     */
    public static final int FOREGROUND = 1;
    public static final int BACKGROUND = 2;
    public static final int FILL_PATTERN = 4;
    public static final int LINE_PATTERN = 8;
    public static final int IS_FILLED = 16;

    public static final int TEXT = 32;
    public static final int FONT = 64;
    public static final int FONT_SIZE = 128;
    public static final int FONT_STYLE = 256;
    public static final int IMAGE = 512;
    
    /**
     * Arc width and height used by both highlight outlines; it is not a property flag, even though
     * it shares the value 8 with LINE_PATTERN.
     */
    public static final int HIGHLIGHT_ARC = 8;
    
    protected Figure(Definition figdef) {
        figureDefinition = figdef;
    }
    
    public Color getForeground() { return foreground; }
    public Color getBackground() { return background; }
    public void setBackground(Color background) { this.background = background; }

    public Point getLocation() { return bounds.getLocation(); }
    public void setLocation(Point loc) { bounds.setLocation(loc); }

    public abstract Figure getScaledCopy( double scaleFactor );

    public abstract boolean isOnFigure( Point point, double tolerance);

    public abstract boolean intersects(Rectangle r2);

    public void setForeground(Color fg) { foreground = fg; }

    public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) { return referenceName; }
    public String getShortDescription(ValueSetIdentifier valueSetIdentifier) { return this.toString(); }

    public boolean isFilled() {
        return isFilled;
    }
    
    public void setFilled(boolean isFilled) {
        this.isFilled = isFilled;
    }
    
    public void setFillPattern( FillPattern pattern ) {
        if (pattern == null || pattern == PatternLord.NOT_FILLED) {
            setFilled(false);
            fillPattern = null;
        } else {
            setFilled(true);
            fillPattern = pattern;
        }
    }
    
    public FillPattern getFillPattern() {
        return fillPattern;
    }
    
    public StrokePattern getLinePattern() {
        return linePattern;
    }
    
    public void setLinePattern( StrokePattern sp ) {
        linePattern = sp;    
    }
    
    /**
     * Filled figures get the foreground colour plus the fill pattern's paint, if there is one.
     * Unfilled figures get the line pattern's paint, and the plain stroke is applied only when
     * there is no line pattern.
     */
    protected void initializeFigurePaint( Graphics2D g2 ) {
        if ( isFilled ) {
            g2.setColor( foreground );
            if ( fillPattern != null )
                fillPattern.setPatternPaint( g2, foreground, background );
        } else {
            g2.setColor(foreground);
            if (linePattern != null) {
                linePattern.setPatternPaint( g2, foreground, background );
            } else {
                g2.setStroke(stroke);
            }
        }
    }

    /**
     * Printing uses the same drawing path as screen painting.
     */
    public void print( Graphics2D g2, float newZoomFactor, DirtyRegion dirty, ValueSetIdentifier valueSetId ) {
        paint(g2, newZoomFactor, dirty, valueSetId );
    }
    
    /**
     * Draws one handle at each of the four corners of the bounds, in the given colour.
     */
    public void paintHandles(Graphics2D g2, float zoom, Color handleColor, LanguageInfo info) {
        g2.setColor(handleColor);
        Utility.paintHandle(g2,bounds.x, bounds.y);
        Utility.paintHandle(g2,bounds.x, bounds.y + bounds.height);
        Utility.paintHandle(g2,bounds.x + bounds.width , bounds.y);
        Utility.paintHandle(g2, bounds.x + bounds.width, bounds.y + bounds.height);
    }

    /**
     * Outlines a rounded rectangle 3 pixels outside the bounds on every side; default bounds
     * (10,10,30,30) give an outline at (7,7) sized 36x36.
     */
    public void highlight( Graphics2D g2, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier) {
        g2.setColor(color);
        int x = bounds.x - 3;
        int y = bounds.y - 3;
        int w = bounds.width + 2 * 3;
        int h = bounds.height + 2 * 3;
        g2.drawRoundRect(x, y, w, h, HIGHLIGHT_ARC, HIGHLIGHT_ARC);
    }
    
    /**
     * Same outline as highlight, but 10 pixels out; default bounds give an outline at (0,0) sized
     * 50x50.
     */
    public void strongerHighlight( Graphics2D g2, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier) {
        g2.setColor( color );
        int x = bounds.x - 10;
        int y = bounds.y - 10;
        int w = bounds.width + 2 * 10;
        int h = bounds.height + 2 * 10;
        g2.drawRoundRect(x, y, w, h, HIGHLIGHT_ARC, HIGHLIGHT_ARC);
    }

    /**
     * Returns the live rectangle, so a caller that changes it moves or resizes the figure
     * directly.
     */
    public Rectangle getBounds() {
        return bounds;
    }

    /**
     * Stores the given rectangle itself, so later changes the caller makes to it also change this
     * figure.
     */
    public void setBounds(Rectangle newBounds) {
        bounds = newBounds;
    }

    /**
     * Bounds are listed as left, top, right, bottom, then size; default bounds print as "(10, 10,
     * 40, 40) [w=30, h=30]".
     */
    public String getDebugInfo() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("Bounds: (" + bounds.x + ", " + bounds.y + ", " + (bounds.x + bounds.width) + ", " + (bounds.y + bounds.height) + ") [w=" + bounds.width + ", h=" + bounds.height + "]\n");
        strBuf.append("Foreground: " + foreground.toString() + "\n");
        strBuf.append("Background: " + background.toString() + "\n");
        strBuf.append("Line: " + linePattern + "\n");
        strBuf.append("Fill: " + fillPattern + "\n");
        return strBuf.toString();
    }
    
    /**
     * Strips the package from the class name and appends the quoted reference name, so class
     * a.b.Box named X gives "Box 'X'". A name without a dot is kept whole, because lastIndexOf
     * returns -1.
     */
    public String toString() {
        String name = this.getClass().getName();
        name = name.substring(name.lastIndexOf('.')+1, name.length());
        name +=  " '" + getReferenceName() +"'";
        return name;
    }
    
    public String getReferenceName() { return referenceName; }
    public void setReferenceName(String refName) { referenceName = refName; }
    
    public Definition getDefinition() { return figureDefinition; }
    
    private static final String COMMON_FIGURE_PATTERN = ", {0}, {1}, {2} ";
    private static final String FIGURE_COLOR_PATTERN = " new Color( {0},{1},{2} ), new Color({3},{4},{5} )";

    /**
     * Builds the colour arguments followed by the fill-pattern key, the line-pattern key and the
     * filled flag. Each key is wrapped in quotes, and a missing pattern becomes the literal null.
     */
    protected String generateCommonFigureTestSetupCode() {
        String strFillPattern;
        String strLinePattern;
        if ( fillPattern != null )
            strFillPattern = "\"" + fillPattern.getKey() + "\"";
        else
            strFillPattern = "null";
        if ( linePattern != null )
            strLinePattern = "\"" + linePattern.getKey() + "\"";
        else
            strLinePattern = "null";
        return generateFigureColorTestSetupCode() + MessageFormat.format( COMMON_FIGURE_PATTERN, new String[] { strFillPattern, strLinePattern, isFilled ? "true" : "false" } );
    }

    /**
     * Every RGB component is passed to MessageFormat as a string, so it is inserted exactly as
     * written; black and white yield " new Color( 0,0,0 ), new Color(255,255,255 )".
     */
    protected String generateFigureColorTestSetupCode() {
        return MessageFormat.format( FIGURE_COLOR_PATTERN, new String[] {
             Integer.toString( foreground.getRed() ), Integer.toString( foreground.getGreen() ), Integer.toString( foreground.getBlue() ),
             Integer.toString( background.getRed() ), Integer.toString( background.getGreen() ), Integer.toString( background.getBlue() )
        } );
    }
    
    /**
     * Overload, not an override of Object.equals. The definition is compared by identity, and
     * foreground and filled state are always compared. The reference name and bounds are compared
     * only if not ignored. Filled figures then compare background and fill pattern, while unfilled
     * ones compare line pattern and stroke. fig must be non-null, and referenceName must be
     * non-null unless names are ignored.
     */
    public boolean equals(Figure fig, boolean ignoreLocation, boolean ignoreFigureName) {
        if ( figureDefinition != fig.figureDefinition ||
             !foreground.equals(fig.foreground) ||
             isFilled != fig.isFilled )
            return false;
        if ( !ignoreFigureName && !referenceName.equals(fig.getReferenceName()) )
            return false;
        if ( !ignoreLocation && !bounds.equals(fig.bounds) )
            return false;
        if ( isFilled ) {
            if ( !background.equals( fig.background ) )
                return false;
            // These two checks handle the case where exactly one fill pattern is null, so the
            // equals call below never receives a null receiver.
            if ( fillPattern == null && fig.fillPattern != null )
                return false;
            if ( fillPattern != null && fig.fillPattern == null )    
                return false;
            if ( fillPattern != null && !fillPattern.equals( fig.fillPattern) )    
                return false;
        } else {
            if ( linePattern == null ) {
                if ( fig.linePattern != null )
                    return false;
            } else
                if ( !linePattern.equals( fig.linePattern ) )
                    return false;
            if ( !stroke.equals( fig.stroke ) )
                return false;
        }
        return true;
    }
    
    public void addResources(ResourceDirector director) {
    	// Empty by default
    }
    
    public void removeResources(ResourceDirector director) {
    	// Empty by default
    }
}
