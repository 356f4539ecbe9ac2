/*
 * Contract for drawing a microblock body at a given location and size, with handles and two
 * strengths of highlight; getMicroblockReceptacleSkin returns the skin used for that block's
 * receptacles.
 */
package com.callazo.logicbuilder.foundation.shape.skins;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;

public interface MicroblockSkin {
    void paint(Graphics2D g, Point location, Dimension size, Color color, LanguageInfo languageInfo);

    MicroblockReceptacleSkin getMicroblockReceptacleSkin();

    void paintHandles(Graphics2D g, Point location, Dimension size, Color color);

    void highlight(Graphics2D g, Point location, Dimension size, Color color);

    void strongerHighlight(Graphics2D g, Point location, Dimension size, Color color);
}
