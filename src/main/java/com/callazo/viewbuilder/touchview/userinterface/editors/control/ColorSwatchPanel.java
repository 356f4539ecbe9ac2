/*
 * Shows a colour as a small bordered rectangle whose fill is the panel's background. Before normal
 * painting it fills its area with the parent's background. When the colour is fully transparent it
 * also tiles an image over that area, so a transparent choice shows as a pattern instead of stale
 * pixels.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.viewbuilder.touchview.foundation.view.control.painter.TiledImagePainter;
import com.callazo.viewbuilder.touchview.userinterface.editors.color.SwatchColorChooserPanel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ColorSwatchPanel extends JPanel {
	TiledImagePainter tile = new TiledImagePainter();

	public ColorSwatchPanel() {
		setBorder(BorderFactory.createLineBorder(Color.BLACK));
		setPreferredSize(new Dimension(50,22));
		setMaximumSize(new Dimension(50,22));
		setMinimumSize(new Dimension(22,15));
	}

	public void paint(Graphics g) {
		// Clear out whatever was here before.
		Container parent = getParent();
		// Without a parent nothing is pre-painted and only super.paint runs.
		if (parent != null) {
			Color parentBackground = parent.getBackground();
			g.setColor(parentBackground);
			g.fillRect(0, 0, getWidth(), getHeight());

			if (getBackground().getAlpha() == 0) {
				Rectangle bounds = new Rectangle(0, 0, getWidth(), getHeight());
				tile.paintTile((Graphics2D)g, bounds, SwatchColorChooserPanel.TRANSPARENT_COLOR_IMAGE.getImage());
			}
		}
		// This runs last so the border and background go on top; a zero-alpha background leaves
		// the tiles visible.
		super.paint(g);
	}
}
