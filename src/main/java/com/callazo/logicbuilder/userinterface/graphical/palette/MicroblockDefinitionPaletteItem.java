/*
 * Palette entry for a microblock definition. The constructor loads the menu image and a separate
 * preview image for the tooltip, and substitutes a placeholder when the menu image is missing. For
 * definitions flagged as in progress, it crosses out the menu image and appends a warning to the
 * label before passing everything to the inherited initialize. The item always reports itself
 * enabled and selectable, leaving hiding to the classification filter, and takes restriction
 * checks and its level from the descriptor.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.palette.MicroblockDefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.userinterface.graphical.palette.generic.AbstractPaletteItem;
import com.callazo.logicbuilder.userinterface.graphical.palette.restrictor.MicroblockFilterStrategy;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.List;

public class MicroblockDefinitionPaletteItem extends AbstractPaletteItem
{
    private final List<EquipmentClassification> allowedEquipmentClassifications;
    private final List<EquipmentClassification> disallowedEquipmentClassifications;

    private boolean isAllowedInsideMultiblocks;

    public MicroblockDefinitionPaletteItem(LanguageInfo languageInfo, MicroblockDefinitionPaletteItemDescriptor itemDescriptor)
    {
        final MicroblockDefinition microblockDefinition = itemDescriptor.getDefinition();

        isAllowedInsideMultiblocks = microblockDefinition.getMicroblockDefinitionFlags().isAllowedInMultiblocks();

        allowedEquipmentClassifications = microblockDefinition.getAllowedEquipmentClassifications();
        disallowedEquipmentClassifications = microblockDefinition.getDisallowedEquipmentClassifications();

        // the parent panel that holds this set of images and text needs icons at the menu scale and the tooltip scale
        Image menuImage = languageInfo.getImage(itemDescriptor.getDefinition().getMenuImageResourceKey());
        final String imageKey = microblockDefinition.getPreviewImageResourceKey();
        Image toolTipImage = languageInfo.getImage(imageKey);


        String label = languageInfo.getText(itemDescriptor.getDisplayNameResourceKey());

        // A missing menu image is replaced before the in-progress marking, so the cross is drawn
        // on whichever image ends up in use.
        if (menuImage == null)
        {
            menuImage = createMissingImagePlaceholder();
        }


        if (itemDescriptor.getDefinition().getMicroblockDefinitionFlags().isInProgress())
        {
            createInProgressImage(menuImage);

            // Without localized text the definition name becomes the label, so the warning suffix
            // is appended to a real name.
            if (label == null)
            {
                label = itemDescriptor.getDefinition().getDefinitionName();
            }
            label += " - Microblock is under development! Not complete!";
        }

        initialize(label,
                   menuImage,
                   toolTipImage,
                   itemDescriptor);
    }


    // crosses out the image with a yellow X
    private void createInProgressImage(Image image)
    {
        // Draws onto the given image object itself, the same one later passed to initialize.
        Graphics2D g2 = (Graphics2D)image.getGraphics();
        g2.setColor(new Color(255, 255, 0));
        g2.setStroke(new BasicStroke(3f));
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        // The two diagonals run corner to corner in a 3-pixel yellow stroke.
        g2.drawLine(0,0, w, h);
        g2.drawLine(w, 0, 0, h);
        g2.dispose();
    }


    @Override
    public boolean isEnabled()
    {
        //everything is enabled, but not everything is visible
        return true;
    }

    @Override
    public boolean canBeSelected()
    {
        //everything can be selected, but not everything is visible
        return true;
    }


    /**
     * Delegates to the supplied filter strategy with this item's descriptor; true means the item
     * is restricted.
     */
    public boolean isRestricted(MicroblockFilterStrategy restrictor)
    {
        return restrictor.isPaletteItemRestricted(itemDescriptor);
    }

    public MicroblockDefinitionPaletteItemDescriptor getItemDescriptor()
    {
        return (MicroblockDefinitionPaletteItemDescriptor)itemDescriptor;
    }



    public void selected()
    {
    }


    public RestrictionLevel getRestrictionLevel()
    {
        return itemDescriptor.getRestrictionLevel();
    }
}
