/*
 * Builds pixel masks of the oval from the two equipment color images, one mask per size, and
 * places a copy at a part's position. Both base masks are computed once when the class loads and
 * then shared.
 */
package com.callazo.green.builder.foundation.association.parts.oval;

import com.callazo.green.builder.foundation.association.Mask;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.EquipmentColorControl;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

import org.jetbrains.annotations.NotNull;

public class OvalMaskFactory {
    /**
     * Built during class initialization from the images in EquipmentColorControl, so those images
     * must be loaded before this class is first used.
     */
    private static final Mask LARGE_MASK = createMaskForNonTransparentRegions(getImage(true));
    private static final Mask SMALL_MASK = createMaskForNonTransparentRegions(getImage(false));

    public Mask create(OvalAssociationPart part) {
        Mask mask = getMask(part.isLarge());
        return offsetMask(part, mask);
    }

    @NotNull
    private Mask offsetMask(OvalAssociationPart part, Mask mask) {
        // Copies the shared mask so that setting the offset never changes the static base mask.
        Mask maskCopy = new Mask(mask);
        Point topLeft = part.getOvalTopLeft();
        // Offset is the top-left plus PADDING. For example, top-left (10,5) places the mask at
        // (11,6).
        maskCopy.setOffset(topLeft.x + OvalAssociationPart.PADDING, topLeft.y + OvalAssociationPart.PADDING);
        return maskCopy;
    }

    private Mask getMask(boolean isLarge) {
        if (isLarge) {
            return LARGE_MASK;
        }

        return SMALL_MASK;
    }

    private static BufferedImage getImage(boolean isLarge) {
        if (isLarge) {
            return EquipmentColorControl.COLOR_TEMP_LARGE_IMAGE;
        }
        return EquipmentColorControl.COLOR_TEMP_SMALL_IMAGE;
    }

    /**
     * Marks a pixel as set unless its alpha is exactly 0. Partly transparent edge pixels therefore
     * count as part of the oval.
     */
    private static Mask createMaskForNonTransparentRegions(BufferedImage buffer) {
        int height = buffer.getHeight();
        int width = buffer.getWidth();

        Mask mask = new Mask(0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int colorInt = buffer.getRGB(x, y);
                Color color = new Color(colorInt, true);
                int alpha = color.getAlpha();

                boolean isTransparent = alpha == 0;
                mask.set(x, y, !isTransparent);
            }
        }
        return mask;
    }
}
