/*
 * Draws oval parts in three ways: an editor preview with fill, overlay and optional prime marker;
 * a variable-color fill into an image; and the overlay alone for the foreground image. The fill
 * comes from the offset mask made by OvalMaskFactory. The overlay is one of two transparency
 * images loaded once from the classpath and chosen by the part's size.
 */
package com.callazo.green.builder.foundation.association.parts.oval;

import com.callazo.green.builder.foundation.association.Mask;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.EquipmentColorControl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class OvalPainter {
    private static final BufferedImage SMALL_PILL_TRANSPARNCY = loadImageResource("/pill-transparency-small.png");
    private static final BufferedImage LARGE_PILL_TRANSPARNCY = loadImageResource("/pill-transparency-large.png");
    private static Point PRIME_VARIABLE_LOCATION = new Point(14, 17);

    private OvalMaskFactory ovalMaskFactory;

    public OvalPainter(OvalMaskFactory ovalMaskFactory) {
        this.ovalMaskFactory = ovalMaskFactory;
    }

    /**
     * On any failure, such as a missing resource or an unreadable image, it prints the stack trace
     * and returns a blank 10 by 10 ARGB image. Class loading therefore never fails because of
     * these images, but the overlay is then blank.
     */
    public static BufferedImage loadImageResource(String resourceKey) {
        try (InputStream inputStream = OvalPainter.class.getResourceAsStream(resourceKey)) {
            return ImageIO.read(inputStream);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        }

    }

    /**
     * The order matters: magenta fill first, then the overlay over it, then the prime marker on
     * top, which is drawn only for large ovals with showPrime set.
     */
    public void paintWithOverlay(Graphics2D graphics, OvalAssociationPart part) {
        paintOvalOnly(graphics, part, Color.magenta);

        Rectangle ovalBounds = part.getOvalBounds();
        graphics.drawImage(getOverlayImage(part), ovalBounds.x, ovalBounds.y, null);
        if (part.isPrimeVariableEnabled() && part.getShowPrime()) {
            EquipmentColorControl.drawOvalPreview(graphics, ovalBounds.x, ovalBounds.y, PRIME_VARIABLE_LOCATION);
        }
    }

    public void paintOvalOnly(Graphics2D graphics, OvalAssociationPart part, Color color) {
        graphics.setColor(color);
        Mask mask = ovalMaskFactory.create(part);
        mask.paint(graphics, color, true);
    }

    /**
     * Writes the variable color straight into the image pixels covered by the mask, shifted by the
     * given offset.
     */
    public void paintVariableColor(BufferedImage image, OvalAssociationPart part, Point offset, Color variableColor) {
        Mask mask = ovalMaskFactory.create(part);
        mask.paint(image, variableColor.getRGB(), offset.x, offset.y);
    }

    /**
     * Moves the graphics origin by the negative offset so that bounds given in source coordinates
     * land in the right place on the foreground image. It then moves the origin back so later
     * drawing on the same graphics is not shifted.
     */
    public void paintOverlayOnly(Graphics2D graphics, OvalAssociationPart part, Point offset) {
        Rectangle ovalBounds = part.getOvalBounds();
        graphics.translate(-offset.x, -offset.y);
        graphics.drawImage(getOverlayImage(part), ovalBounds.x, ovalBounds.y, null);
        graphics.translate(offset.x, offset.y);
    }

    private BufferedImage getOverlayImage(OvalAssociationPart part) {
        if (part.isLarge()) {
            return LARGE_PILL_TRANSPARNCY;
        }

        return SMALL_PILL_TRANSPARNCY;
    }
}
