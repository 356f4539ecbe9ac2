/*
 * Paints the point-shaped microblock with the inherited classic oblong skin, but supplies its own
 * receptacle skin and its own highlight outline.
 */
package com.callazo.logicbuilder.foundation.shape.skins.logicbuilder;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;
import com.callazo.logicbuilder.foundation.shape.skins.classic.EikonOblongMicroblockSkin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;

public class LogicBuilderOblongMicroblockSkin extends EikonOblongMicroblockSkin {

    /**
     * Created once per instance from the same glyph lord, and returned by
     * getMicroblockReceptacleSkin for painting this block's receptacles.
     */
    private LogicBuilderReceptacleSkin logicBuilderReceptacleSkin;

    public LogicBuilderOblongMicroblockSkin(GlyphLord glyphLord) {
        super(glyphLord);
        logicBuilderReceptacleSkin = new LogicBuilderReceptacleSkin(glyphLord);
    }

    public MicroblockReceptacleSkin getMicroblockReceptacleSkin() {
        return logicBuilderReceptacleSkin;
    }

    public void highlight(Graphics2D graphics, Point location, Dimension size, Color color) {
        graphics.setColor(color);

        Stroke prevStroke = graphics.getStroke();
        graphics.setStroke(LogicBuilderSkin.highlightStroke);
        // The outline sits 3 pixels outside the block on every side, so a 40x20 block at (10,10)
        // gets a 46x26 rounded rectangle at (7,7). The previous stroke is restored afterwards so
        // later drawing keeps its own width.
        graphics.drawRoundRect(location.x - 3, location.y - 3, size.width + (3 * 2), size.height + (3 * 2),
                8,
                8);
        graphics.setStroke(prevStroke);
    }
}
