/*
 * Classic receptacle skin for oblong microblocks. It draws only the nib wire, with no nib body or
 * name. It picks the analog or digital wire shape and color from the receptacle's Type and places
 * the wire by direction. Its public static handle and highlight helpers are also called by the
 * rectangular receptacle skin, so changing them changes both skins.
 */
package com.callazo.logicbuilder.foundation.shape.skins.classic;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;

public class EikonOblongMicroblockReceptacleSkin implements MicroblockReceptacleSkin {
	private GlyphLord glyphLord;

	public EikonOblongMicroblockReceptacleSkin(GlyphLord glyphLord) {
		this.glyphLord = glyphLord;
	}

	public void paint(Graphics2D g, Receptacle receptacle, Color textColor, LanguageInfo languageInfo, PaintWhat paintWhat) {
		// A receptacle with any junctions gets no wire unless PaintWhat asks for connected nib
		// wires; one with no junctions always gets a wire.
		if (receptacle.getJunctions().size() != 0 && !paintWhat.paintConnectedNibWires()) return;

		int y, x;
		Shape wire;
		Color wireColor = null;
		if (receptacle.isInput()) {
			y = receptacle.getOffset().y - 2;
			// Input wire origin is 1 left and 2 above the offset; offset (10,20) gives (9,18).
			x = receptacle.getOffset().x - 2 + 1;
			// Any Type other than ANALOG takes the digital shape and binary color.
			if (receptacle.getType() == Type.ANALOG) {
				wire = EikonSkin.analogInputWire;
				wireColor = EikonWireSkin.analogColor;
			} else {
				wire = EikonSkin.digitalInputWire;
				wireColor = EikonWireSkin.binaryColor;
			}
		} else {
			y = receptacle.getOffset().y - 2;
			// Output wire origin is 4 left and 2 above the offset; offset (10,20) gives (6,18),
			// two pixels further left than the rectangular skin's output origin.
			x = receptacle.getOffset().x + 2 - 4 - 2;
			if (receptacle.getType() == Type.ANALOG) {
				wire = EikonSkin.analogOutputWire;
				wireColor = EikonWireSkin.analogColor;
			} else {
				wire = EikonSkin.digitalOutputWire;
				wireColor = EikonWireSkin.binaryColor;
			}
		}
		EikonSkin.paintWire(g, wire, x, y, wireColor);
	}

	/**
	 * The zoom factor and language info are ignored; handles are drawn at the receptacle's own
	 * coordinates.
	 */
	public void paintHandles(Graphics2D g, float userZoomFactor, Receptacle receptacle, Color handleColor, LanguageInfo languageInfo) {
		paintHandlesStatic(g, receptacle, handleColor);
	}

	/**
	 * Draws a 9x9 box around the receptacle location, which spans location-4 to location+5 because
	 * drawRect covers width+1 pixels, and then outlines the owning microblock's bounds.
	 */
	public static void paintHandlesStatic(Graphics2D g, Receptacle receptacle, Color handleColor) {
		Point location = receptacle.getLocation();
		g.setColor(handleColor);
		g.drawRect(location.x - 4, location.y - 4, 9, 9);
		// Draw a box around the bounds of the microblock.
		Microblock microblock = receptacle.getMicroblock();
		g.drawRect(microblock.getLocation().x, microblock.getLocation().y, microblock.getBounds().width, microblock.getBounds().height);
	}

	public void highlight(Graphics2D g, float userZoomFactor, Receptacle receptacle, Color highlightColor, LanguageInfo languageInfo) {
		highlightStatic(g, userZoomFactor, receptacle, highlightColor, languageInfo);
	}

	public void strongerHighlight(Graphics2D g, float userZoomFactor, Receptacle receptacle, Color highlightColor, LanguageInfo languageInfo) {
		strongerHighlightStatic(g, userZoomFactor, receptacle, highlightColor, languageInfo);
	}

	/**
	 * Fills a 9x9 rounded square with 3-pixel corner arcs starting 4 pixels up and left of the
	 * receptacle location, then restores the caller's stroke.
	 */
	public static void highlightStatic(Graphics2D g, float userZoomFactor, Receptacle receptacle, Color highlightColor, LanguageInfo languageInfo) {
		Point location = receptacle.getLocation();
		g.setColor(highlightColor);
		Stroke oldStroke = g.getStroke();
		g.setStroke(EikonSkin.highlightStroke);
		g.fillRoundRect(location.x - 4,
				location.y - 4,
				9, 9,
				3, 3);
		g.setStroke(oldStroke);
	}

	/**
	 * Draws a 30-pixel circle centred on the receptacle location with the thicker highlight
	 * stroke, then restores the previous stroke.
	 */
	public static void strongerHighlightStatic(Graphics2D g, float userZoomFactor, Receptacle receptacle, Color highlightColor, LanguageInfo languageInfo) {
		Point location = receptacle.getLocation();
		g.setColor(highlightColor);
		Stroke oldStroke = g.getStroke();
		g.setStroke(EikonSkin.highlightStroke);
		g.drawOval(location.x - 15,
				location.y - 15,
				30, 30);
		g.setStroke(oldStroke);
	}
}
