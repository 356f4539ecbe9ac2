package com.callazo.logicbuilder.foundation.shape;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * A shape layout is embodied by the concrete class that is determined by a
 * shape definition.
 */
public interface ShapeLayout {

    /**
     * Returns the size of this layout
     */
    public Dimension getSize();

    /**
     * Returns the offset of this layout
     */
    public Point getOffset();

    /**
     * Returns the shape definition associated with this shape layout
     */
    public LayoutDefinition getDefinition();

    
    /**
     * Locates and if found, returns the shape layout for the specified shape definition<br>
     *
     * @param definition The shape definition to lookup
     * @return The shape layout corresponding to that shape definition or <code>null</code> if not found
     */
    public ShapeLayout getShapeLayout(LayoutDefinition definition);

    /**
     * Paints this shape layout using the specified language
     *
     * @param graphics2D The graphics to do the painting
     *
     * @param baseLocation The location to which this layout's offset is added when painting
     */
    public void paint(Graphics2D graphics2D, Point baseLocation, LanguageInfo languageInfo);

}
