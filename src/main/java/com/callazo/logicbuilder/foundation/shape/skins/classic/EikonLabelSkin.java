/*
 * Classic label skin. paint draws a small square marker at the label's junction point and the
 * display name inside the label bounds. Handles go on the four corners of the bounds, highlight
 * adds a plain bounding rectangle, and strongerHighlight draws a rounded outline with the thicker
 * highlight stroke. The stroke is put back before returning.
 */
package com.callazo.logicbuilder.foundation.shape.skins.classic;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.shape.skins.LabelSkin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;

public class EikonLabelSkin implements LabelSkin {
	private static final int RECEPETICAL_SIZE = 3;

	public void paint(Graphics2D g, Label label, GlyphSet glyphSet, Color textColor) {
		Point pt = label.getJunctionPoint();
		g.setColor(textColor);
		// A drawRect of width 2 starting one pixel up and left spans pt-1 to pt+1, a 3-pixel
		// square centred on the junction point.
		g.drawRect(pt.x - 1, pt.y - 1, 2, 2);

		Rectangle bounds = label.getBounds();
		Point textOffset = label.getTextOffset();
		g.setColor(textColor);
		// The text origin is the top-left corner of the bounds shifted by the label's own text
		// offset.
		glyphSet.paint(g, label.getDisplayName(), bounds.x + textOffset.x, bounds.y + textOffset.y);
	}

	public void paintHandles(Graphics2D g, Label label, Color handleColor) {
		g.setColor(handleColor);
		Rectangle bounds = label.getBounds();
		Utility.paintHandle(g, bounds.x, bounds.y);
		Utility.paintHandle(g, bounds.x, bounds.y + bounds.height);
		Utility.paintHandle(g, bounds.x + bounds.width, bounds.y);
		Utility.paintHandle(g, bounds.x + bounds.width, bounds.y + bounds.height);
	}

	public void highlight(Graphics2D g, Label label, Color highlightColor) {
		// highlight is the four handles plus the outline, so both are drawn in the highlight
		// color.
		paintHandles(g, label, highlightColor);
		Rectangle bounds = label.getBounds();
		g.setColor(highlightColor);
		g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public void strongerHighlight(Graphics2D g, Label label, Color highlightColor) {
		Rectangle bounds = label.getBounds();
		g.setColor(highlightColor);
		Stroke oldStroke = g.getStroke();
		g.setStroke(EikonSkin.highlightStroke);
		// The outline sits 10 pixels outside the bounds on every side, hence width and height plus
		// 20. The saved stroke is restored so later drawing is not thickened.
		g.drawRoundRect(bounds.x - 10, bounds.y - 10, bounds.width + 20, bounds.height + 20, 8, 8);
		g.setStroke(oldStroke);
	}

	public int getReceptacleSize() {
		return RECEPETICAL_SIZE;
	}
}
