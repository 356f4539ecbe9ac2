package com.callazo.green.common;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * A tool bar in the flat style of the builder tools: not floatable, no border, rollover
 * buttons, and thin line separators ({@link #addFlatSeparator()}).
 */
public class FlatToolBar extends JToolBar
{
    public FlatToolBar()
    {
        this(HORIZONTAL);
    }

    public FlatToolBar(int orientation)
    {
        super(orientation);
        setFloatable(false);
        setRollover(true);
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    }

    /** Adds a thin line separator with a little space on each side, and returns it. */
    public Component addFlatSeparator()
    {
        boolean horizontal = getOrientation() == HORIZONTAL;
        // The line runs across the bar: a horizontal bar gets a vertical line between its buttons,
        // a vertical bar a horizontal one.
        JSeparator separator = new JSeparator(horizontal ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
        // 8 pixels across the line and 20 along it; the maximum size is set too, so the bar's
        // layout cannot stretch the separator.
        Dimension size = horizontal ? new Dimension(8, 20) : new Dimension(20, 8);
        separator.setPreferredSize(size);
        separator.setMaximumSize(size);
        return add(separator);
    }
}
