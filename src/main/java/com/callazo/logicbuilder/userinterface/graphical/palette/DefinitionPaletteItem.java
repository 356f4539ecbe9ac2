/*
 * Palette entry that wraps a definition descriptor. The constructor loads its images through the
 * language info and passes them, with the descriptor, to the inherited initialize. The item always
 * reports itself enabled and selectable, and takes its restriction level from the descriptor.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.palette.DefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.userinterface.graphical.palette.generic.AbstractPaletteItem;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

public class DefinitionPaletteItem extends AbstractPaletteItem
{
    /**
     * Protected so subclasses can reach the wrapped definition, as the palette-bar definition
     * item's selection handler does.
     */
    protected DefinitionPaletteItemDescriptor definitionItemDescriptor;


    public DefinitionPaletteItem(LanguageInfo languageInfo, DefinitionPaletteItemDescriptor itemDescriptor)
    {
        definitionItemDescriptor = itemDescriptor;

        Image menuImage = languageInfo.getImage(itemDescriptor.getDefinition().getMenuImageResourceKey());
        // The tooltip image is loaded from the same menu image key as the menu image.
        Image toolTipImage = languageInfo.getImage(itemDescriptor.getDefinition().getMenuImageResourceKey());

        initialize("", menuImage, toolTipImage, itemDescriptor);
    }


    public String toString()
    {
        Dimension size = getSizeOnMenu();
        Point location = getLocation();
        // Debug text made of the definition name, then the item's location and then its on-menu
        // size.
        return definitionItemDescriptor.getDefinition().getDefinitionName() + " (" + location.x + ", " + location.y + ") (" +
               size.width + ", " + size.height + ")";
    }


    public void selected()
    {
    }


    public boolean isEnabled()
    {
        return true;
    }


    public boolean canBeSelected()
    {
        return true;
    }


    public RestrictionLevel getRestrictionLevel()
    {
        return definitionItemDescriptor.getRestrictionLevel();
    }
}
