/*
 * A panel whose width is fixed by specifiedWidth instead of by layout: every size getter reports
 * that width, so layout managers size the column to it. When built as user-resizable, it listens
 * for a press within RESIZE_BUFFER pixels of the right edge. It tracks the drag and, on release,
 * applies the horizontal offset to the width, clamped at minimumWidth, and then re-lays out the
 * parent. A two-tone vertical grip is painted near the right edge as a visual cue.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

public class ResizableColumnPanel extends JPanel
{
    /**
     * This value replaces the laid-out width in getSize, getWidth and the preferred, minimum and
     * maximum sizes.
     */
    private int specifiedWidth = 20;
    private int minimumWidth = 10;
    private boolean isUserResizable;

    public static final int RESIZE_BUFFER = 8;
    public static final int RESIZE_BAR_HEIGHT_BUFFER = 10;
    
    public static final Color SHADOW_COLOR = new Color(102, 102, 102);
    public static final Color HIGHLIGHT_COLOR = Color.white;
    /**
     * lastClickedPoint anchors the drag, and lastReleasedPoint holds the latest drag position used
     * when the button is released.
     */
    private Point lastClickedPoint = new Point();
    private Point lastReleasedPoint = new Point();
    private boolean isDoingResize;

    public ResizableColumnPanel(int specifiedWidth, int minimumWidth, boolean isUserResizable)
    {
        this.specifiedWidth = specifiedWidth;
        this.minimumWidth = minimumWidth;
        this.isUserResizable = isUserResizable;
        // Without the listeners the width changes only through setSpecificWidth.
        if (isUserResizable == true)
        {
            setupListeners();
        }
    }

    private void setupListeners()
    {
        addMouseMotionListener(new MouseMotionListener()
        {
            public void mouseDragged(MouseEvent e)
            {
                // Only records the position; the width itself changes once, on release, not during
                // the drag.
                if (isDoingResize == true)
                {
                    lastReleasedPoint.setLocation(e.getPoint());
                }
            }

            public void mouseMoved(MouseEvent e)
            {
                if (isOnResizeBar(e.getPoint()))
                    setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                else
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });

        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                lastClickedPoint.setLocation(e.getPoint());
                lastReleasedPoint.setLocation(e.getPoint());
                // Resize mode is decided at press time, so a drag that starts away from the bar
                // never resizes.
                isDoingResize = isOnResizeBar(lastClickedPoint);
                if (isDoingResize == true)
                {
                    setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                }
            }

            public void mouseReleased(MouseEvent e)
            {
                if (isDoingResize == true)
                {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    resize(lastReleasedPoint);
                }
            }
        });
    }

    private void resize(Point point)
    {
        // Example: width 100, press at x=95, release at x=130, giving 100 + 35 = 135. Releasing at
        // x=0 gives 100 - 95 = 5, which is clamped to a minimumWidth of 10.
        int difference = point.x - lastClickedPoint.x;
        int newWidth = specifiedWidth + difference;
        if (newWidth < minimumWidth)
            newWidth = minimumWidth;
        setSpecificWidth(newWidth);

        // invalidate plus the parent's validate makes the container lay out again around the new
        // preferred width.
        invalidate();
        Container parent = getParent();
        if (parent != null)
            parent.validate();
        
    }

    /**
     * @return if within RESIZE_BUFFER distance from the right hand side of the panel
     */
    private boolean isOnResizeBar(Point point)
    {
        // Measured against specifiedWidth, not the real component width: with width 100, x from 92
        // to 100 inclusive counts as on the bar.
        return point.x >= specifiedWidth - RESIZE_BUFFER &&
                point.x <= specifiedWidth;
    }
    
    public void setSpecificWidth(int width)
    {
        specifiedWidth = width;
    }

    public Dimension getSize(Dimension rv)
    {
        // The width is overwritten both in the caller's rv and in the returned Dimension.
        Dimension result = super.getSize(rv);
        rv.width = specifiedWidth;
        result.width = specifiedWidth;
        return result;
    }

    public Dimension getSize()
    {
        Dimension result = super.getSize();
        result.width = specifiedWidth;
        return result;
    }
    
    public Dimension getPreferredSize()
    {
        Dimension size = super.getPreferredSize();
        return new Dimension(specifiedWidth, size.height);
    }

    public Dimension getMinimumSize()
    {

        Dimension size = super.getMinimumSize();
        return new Dimension(specifiedWidth, size.height);
    }

    public Dimension getMaximumSize()
    {
        Dimension size = super.getMaximumSize();
        return new Dimension(specifiedWidth, size.height);
    }

    public int getWidth()
    {
        return specifiedWidth;
    }
    
    public int getHeight()
    {
        // Taken from super.getSize, since only the width is overridden.
        return super.getSize().height;
    }
    
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        Dimension size;
        
        if (isUserResizable == true)
        {
            size = getSize();
            // Example: for a 100x50 panel, the shadow line is drawn at x=98 and the white line at
            // x=97, both from y=10 to y=40.
            int x = size.width - 1 - 1;
            int y = size.height - RESIZE_BAR_HEIGHT_BUFFER;

            g.setColor(SHADOW_COLOR);
            g.drawLine(x, RESIZE_BAR_HEIGHT_BUFFER, x, y);

            x -= 1;
            g.setColor(HIGHLIGHT_COLOR);
            g.drawLine(x, RESIZE_BAR_HEIGHT_BUFFER, x, y);
        }

    }
}
