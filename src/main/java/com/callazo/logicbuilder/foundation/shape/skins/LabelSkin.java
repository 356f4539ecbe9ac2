/*
 * Contract for drawing a label: its normal look with text from a glyph set, corner handles, a
 * highlight and a stronger highlight, plus the receptacle size the skin reports.
 */
package com.callazo.logicbuilder.foundation.shape.skins;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.links.Label;

import java.awt.Color;
import java.awt.Graphics2D;

public interface LabelSkin {
    void paint(Graphics2D g, Label label, GlyphSet glyphSet, Color color);

    void paintHandles(Graphics2D g, Label label, Color color);

    void highlight(Graphics2D g, Label label, Color color);

    void strongerHighlight(Graphics2D g, Label label, Color color);

    int getReceptacleSize();
}
