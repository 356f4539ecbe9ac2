/*
 * Wraps a segment display in a Swing component and scrolls texts that are longer than the display.
 * A Swing timer advances the offset one character per tick and repaints. setText resets the offset
 * and starts or stops the timer. paintComponent draws the window at the current offset inside the
 * border.
 */
package com.callazo.green.toolscommon.characterdisplay.swing;

import com.callazo.green.toolscommon.characterdisplay.foundation.MultiSegmentCharacterDisplay;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Shows a segment display; a text longer than the display scrolls through it.
 */
public class MultiSegmentCharacterDisplayComponent extends JComponent
{
    private final MultiSegmentCharacterDisplay display;
    private final int borderSize;
    private final Timer scrollTimer;
    /**
     * Index of the first character shown, from 0 to getOffsetCount()-1.
     */
    private int offset;

    /**
     * @param scrollMillis time each window of a long text is shown
     * @param borderSize room around the display, in pixels
     */
    public MultiSegmentCharacterDisplayComponent(MultiSegmentCharacterDisplay display, int scrollMillis, int borderSize)
    {
        this.display = display;
        this.borderSize = borderSize;
        setOpaque(true);
        scrollTimer = new Timer(scrollMillis, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Wraps around to the start; with 6 characters on a 4-wide display there are 3
                // offsets, so the sequence is 0, 1, 2, 0.
                offset = (offset + 1) % MultiSegmentCharacterDisplayComponent.this.display.getOffsetCount();
                repaint();
            }
        });
    }

    public void setText(String text)
    {
        display.setText(text);
        offset = 0;
        // The timer runs only while the text has more than one offset, that is, while it is longer
        // than the display.
        if (display.getOffsetCount() > 1)
        {
            scrollTimer.start();
        }
        else
        {
            scrollTimer.stop();
        }
        repaint();
    }

    public String getText()
    {
        return display.getText();
    }

    public Dimension getPreferredSize()
    {
        Dimension size = display.getSize();
        return new Dimension(size.width + 2 * borderSize, size.height + 2 * borderSize);
    }

    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    public void removeNotify()
    {
        // Stops the ticks when the component leaves its hierarchy; a later setText with a long
        // text starts them again.
        scrollTimer.stop();
        super.removeNotify();
    }

    protected void paintComponent(Graphics g)
    {
        // Because the component is set opaque, it must paint its whole area, so the background is
        // filled first.
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        display.paint((Graphics2D) g, borderSize, borderSize, offset);
    }
}
