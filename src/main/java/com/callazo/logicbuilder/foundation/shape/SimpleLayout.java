/*
 * A leaf ShapeLayout holding one SimpleLayoutDefinition with a fixed offset and size. Painting
 * adds the offset to the caller's base location and passes the result to the skin of the
 * definition's primitive shape, along with the base color. Looking up a layout finds only this one
 * definition.
 */
package com.callazo.logicbuilder.foundation.shape;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * A SimpleLayout is a layout that is a simple rectangle and has no other
 * sublayouts.
 */
public class SimpleLayout implements ShapeLayout {

    private Dimension shapeSize ;
    private Point offset ;
    private SimpleLayoutDefinition simpleLayoutDefinition;


    public SimpleLayout(Point offset, Dimension shapeSize, SimpleLayoutDefinition simpleLayoutDefinition) {
        this.offset = offset;
        this.shapeSize = shapeSize;
        this.simpleLayoutDefinition = simpleLayoutDefinition;
    }

    public Dimension getSize() {
        return shapeSize ;
    }


    public Point getOffset() {
        return offset ;
    }

    public void paint(Graphics2D graphics2D, Point location, LanguageInfo languageInfo) {
        // The offset is relative to location; for example location (10,20) with offset (3,4)
        // paints at (13,24).
        Point point = new Point(location.x + offset.x, location.y + offset.y);

        simpleLayoutDefinition.getShape().getMicroblockSkin().paint(graphics2D, point, shapeSize, simpleLayoutDefinition.getBaseColor(), languageInfo) ;
    }

    public LayoutDefinition getDefinition() {
        return simpleLayoutDefinition;
    }

    public ShapeLayout getShapeLayout(LayoutDefinition definition) {
        // The match is by object identity, not equals, so an equal but separate definition returns
        // null.
        if (definition == simpleLayoutDefinition) {
            return this;
        }
        return null;
    }
}
