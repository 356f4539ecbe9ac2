package com.callazo.green.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A spinning ring of dots showing that work goes on whose length is not known. It turns while
 * started and while the work reports progress ({@link #tickle()}) at least once every
 * <code>stallTime</code> milliseconds; without reports it stands still, so a hung operation
 * shows as such.
 */
public class IndeterminateProgressIndicator extends JComponent
{
    private static final int DOTS = 12;
    private static final int FRAME_MILLIS = 100;

    private final int stallTime;
    private final int size;
    private final Timer timer;
    /**
     * Volatile because tickle is called from worker threads while the timer reads the value on the
     * event thread.
     */
    private volatile long lastTickle;
    private int frame = 0;

    /**
     * @param stallTime milliseconds without a {@link #tickle()} after which the ring stops turning
     * @param size      the diameter in pixels
     */
    public IndeterminateProgressIndicator(int stallTime, int size)
    {
        this.stallTime = stallTime;
        this.size = size;
        Dimension d = new Dimension(size, size);
        setPreferredSize(d);
        setMinimumSize(d);
        setMaximumSize(d);
        // A Swing timer fires on the event thread, so frame and repaint are only used there. One
        // dot step every 100 ms means a full turn of 12 dots takes 1.2 s.
        timer = new Timer(FRAME_MILLIS, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // When stalled, the frame does not advance and nothing is repainted, so the ring
                // stands still but keeps its running colours.
                if (System.currentTimeMillis() - lastTickle <= IndeterminateProgressIndicator.this.stallTime)
                {
                    frame = (frame + 1) % DOTS;
                    repaint();
                }
            }
        });
    }

    public void start()
    {
        // Starting counts as a tickle, so the ring turns for the first stallTime milliseconds
        // before the work reports anything.
        lastTickle = System.currentTimeMillis();
        timer.start();
    }

    public void stop()
    {
        timer.stop();
        // Repainted so the dots change to the uniform stopped shade at once.
        repaint();
    }

    /** The work has made progress. May be called from any thread. */
    public void tickle()
    {
        lastTickle = System.currentTimeMillis();
    }

    public boolean isRunning()
    {
        return timer.isRunning();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // A copy, so the antialiasing hint does not carry over to other painting; the copy is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The ring is never bigger than size, even when the layout makes the component larger, and
        // it is centred in the actual bounds.
        int d = Math.min(size, Math.min(getWidth(), getHeight()));
        // Example: size 24 gives dots 4 pixels wide and radius 10, so the ring fills the 24 pixels
        // exactly.
        int dot = Math.max(2, d / 6);
        double radius = (d - dot) / 2.0;
        double cx = getWidth() / 2.0;
        double cy = getHeight() / 2.0;
        Color base = getForeground() != null ? getForeground() : Color.DARK_GRAY;
        for (int i = 0; i < DOTS; i++)
        {
            // the dot at the current frame is darkest, the ones behind it fade
            int age = (frame - i + DOTS) % DOTS;
            int alpha = timer.isRunning() ? Math.max(30, 255 - age * 20) : 60;
            g2.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha));
            // Angle 0 is at the right, and y grows downwards, so rising frames move the head
            // clockwise.
            double angle = 2 * Math.PI * i / DOTS;
            int x = (int) Math.round(cx + radius * Math.cos(angle) - dot / 2.0);
            int y = (int) Math.round(cy + radius * Math.sin(angle) - dot / 2.0);
            g2.fillOval(x, y, dot, dot);
        }
        g2.dispose();
    }
}
