package com.callazo.logicbuilder.userinterface.graphical.palette;

import com.callazo.logicbuilder.userinterface.graphical.palette.generic.AbstractPaletteItem;

import java.awt.Dimension;

/**
 * Placeholder that cannot be selected or enabled; its size on the menu is set from outside, and 0
 * by 0 lets a neighbouring item take up its space.
 */
public class ExpandableGapPaletteItem extends AbstractPaletteItem
{
    public void setSizeOnMenuToNothing()
    {
        setSizeOnMenu(new Dimension(0, 0));//for signifying that this palette item is empty and can be visually taken up by another palette item
    }

    public void setSize(int x, int y)
    {
        setSizeOnMenu(new Dimension(x, y));//for signifying that this palette item is empty and can be visually taken up by another palette item
    }

    public boolean canBeSelected()
    {
        return false;
    }


    public boolean isEnabled()
    {
        return false;
    }

    public void selected()
    {

    }
}
