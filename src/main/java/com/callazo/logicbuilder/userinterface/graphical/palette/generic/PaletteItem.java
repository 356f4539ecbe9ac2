/*
 * Contract for every entry in a palette section. PaletteBar lays items out by reading isVisible
 * and getSizeOnMenu and then calls setLocation with the computed point. PaletteItemTooltip reads
 * getText and getSizeOnTooltip, then calls paintOnTooltip.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette.generic;

import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.palette.PaletteItemDescriptor;
import com.callazo.logicbuilder.userinterface.graphical.palette.restrictor.MicroblockFilterStrategy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

public interface PaletteItem
{

    public static final int DEFAULT_IMAGE_WIDTH = 41;
    public static final int DEFAULT_IMAGE_HEIGHT = 15;


    /**
     * Receives the top-left point computed by PaletteBar's layout walk.
     */
    void setLocation(Point point);


    String getText();

    boolean canBeSelected();

    boolean isEnabled();

    boolean isVisible();
    void setVisible(boolean flag);

    void selected();

    boolean isRestricted(MicroblockFilterStrategy microblockFilterStrategy);

    boolean contains(Point point);


    // used when drawing onto the palette menu;
    void paintOnMenu(Graphics2D graphics2D);

    void highlightOnMenu(Graphics2D graphics2D, Color color);

    void paintOnTooltip(Graphics graphics);


    Dimension getSizeOnMenu();
    Dimension getSizeOnTooltip();


    RestrictionLevel getRestrictionLevel();




    PaletteItemDescriptor getPaletteItemDescriptor();

}
