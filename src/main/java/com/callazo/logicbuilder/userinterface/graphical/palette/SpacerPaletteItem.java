/*
 * Selection-free filler entry drawn with the descriptor's image, or with the palette's blank image
 * when the descriptor names none, and given a fixed menu size.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.palette.PaletteItemDescriptor;
import com.callazo.logicbuilder.userinterface.graphical.palette.generic.AbstractPaletteItem;

import java.awt.Dimension;
import java.awt.Image;

public class SpacerPaletteItem extends AbstractPaletteItem
{
    public SpacerPaletteItem(LanguageInfo languageInfo, PaletteItemDescriptor itemDescriptor)
    {
        this.itemDescriptor = itemDescriptor;

        String imageKey = itemDescriptor.getImageResourceKey();

        // A null key falls back to the shared blank image key.
        if (imageKey == null)
            imageKey = LogicBuilderPalette.BLANK_IMAGE_MENU_KEY;

        Image menuImage = languageInfo.getImage(imageKey);

        String label = languageInfo.getText(itemDescriptor.getDisplayNameResourceKey());

        // The same image serves as both the menu and the tooltip image.
        initialize(label, menuImage, menuImage, itemDescriptor);

        // Fixed at 10 wide by 15 high, set after initialize.
        setSizeOnMenu(new Dimension(10, 15));
    }


    public void selected()
    {
        //this item doesn't do anything
    }


    public boolean isEnabled()
    {
        return true;
    }

    /**
     * Enabled for display but never selectable.
     */
    public boolean canBeSelected()
    {
        return false;
    }

    public RestrictionLevel getRestrictionLevel()
    {
        return itemDescriptor.getRestrictionLevel();
    }
}
