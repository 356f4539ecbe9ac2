package com.callazo.logicbuilder.userinterface.graphical.toolpalette;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import javax.swing.JButton;
import javax.swing.JToggleButton;

/**
 * Tool palette button that can be drawn turned by 90 degrees, so its text reads from top to
 * bottom on the left and right docks. A click toggles its selected state (the tool is shown or
 * hidden).
 */
public class VerticalJButton extends JButton {
    private boolean rotated = false;

    public VerticalJButton() {
        // The toggle model makes a click flip the selected state, as a JToggleButton does, while
        // the type stays JButton.
        setModel(new JToggleButton.ToggleButtonModel());
    }

    public void setRotated(boolean rotated) {
        this.rotated = rotated;
        revalidate();
        repaint();
    }

    public boolean isRotated() {
        return rotated;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Width and height are swapped when rotated: for example, 80x20 becomes 20x80.
        return rotated ? new Dimension(size.height, size.width) : size;
    }

    @Override
    public Dimension getMaximumSize() {
        // The maximum equals the preferred size, so BoxLayout does not stretch the buttons across
        // the strip.
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        if (!rotated) {
            super.paintComponent(graphics);
            return;
        }
        // Painting uses a copy of the graphics, disposed at the end, so the rotation does not
        // carry over to the caller's graphics.
        Graphics2D g2d = (Graphics2D) graphics.create();
        // Shifting by the width and then turning a quarter turn clockwise maps the unrotated
        // origin to the top-right corner, so text runs top to bottom.
        g2d.translate(getWidth(), 0);
        g2d.rotate(Math.PI / 2);
        // Paint with the swapped size so the look and feel lays out text along the long side.
        int width = getWidth();
        int height = getHeight();
        setSize(height, width);
        super.paintComponent(g2d);
        // The real size is restored straight after painting; the swapped size holds only during
        // the superclass paint.
        setSize(width, height);
        g2d.dispose();
    }
}
