package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * Utility class for painting tiled images.
 */
public class TiledImagePainter {

    /**
     * Tiles image into given bounds. Uses a texture paint
     * @param g
     * @param bounds
     * @param image
     */
    public void paintTile(Graphics2D g, java.awt.Rectangle bounds, BufferedImage image) {
        if (image != null) {
            Paint oldPaint = g.getPaint();
            // The anchor rectangle starts at the origin, so tiles line up with the graphics origin
            // rather than with bounds; shifting bounds shifts which part of the image shows at its
            // corner.
            g.setPaint(new TexturePaint(image, new Rectangle(0, 0, image.getWidth(), image.getHeight())));
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            // Restoring the previous paint keeps this texture from leaking into later drawing on
            // the same graphics.
            g.setPaint(oldPaint);
        }
    }


    /**
     * Paints horizontal tiled image at the given area.
     * @param g2d -
     * @param area - rectangle object indicating where the image needs to get painted.
     * @param im - the image to paint tiled.
     */
    public void paintHorizontalTile(Graphics2D g2d, Rectangle area, BufferedImage im) {
        int remainingWidth;
        int xCoord;
        int yCoord;

        // A zero-width image would never reduce remainingWidth, so the loop would run forever; the
        // check also skips drawing entirely.
        if (im.getWidth() > 0) {
            // First need to get the x-coordinate for the next tile.
            xCoord = area.x;
            remainingWidth = area.width;
            yCoord = area.y;

            // Draw as many instances of the tile image as will cover the
            // specified area.
            while (remainingWidth > 0) {
                // The last tile is drawn at the remaining width, so it is squeezed rather than
                // clipped; for an 80 wide area and a 30 wide image the tiles are 30, 30 and 20
                // wide.
                int drawWidth = remainingWidth>= im.getWidth() ? im.getWidth() : remainingWidth;
                g2d.drawImage(im, xCoord, yCoord, drawWidth, im.getHeight(), null);
                xCoord += im.getWidth();
                remainingWidth -= im.getWidth();
            }
        }
    }

    /**
     * Paints vertical tiled image at the given area.
     * @param g2d -
     * @param area - rectangle object indicating where the image needs to get painted.
     * @param im - the image to paint tiled.
     */
    public void paintVerticalTile(Graphics2D g2d, Rectangle area, BufferedImage im) {
        int remainingHeight;
        int yCoord;

        // A zero-height image would keep remainingHeight from ever shrinking, so it is skipped.
        if (im.getHeight() > 0) {
            // First need to get the y-coordinate for the next tile.
           yCoord = area.y;
            remainingHeight = area.height;

            while (remainingHeight > 0 ) {
                // As with the horizontal case, the last tile is scaled to the leftover height,
                // e.g. 50 high with a 20 high image gives 20, 20, 10.
                int drawHeight = remainingHeight >= im.getHeight() ? im.getHeight() : remainingHeight;
                g2d.drawImage(im, area.x, yCoord, im.getWidth(), drawHeight, null);

                yCoord+=im.getHeight();
                remainingHeight-=im.getHeight();

            }
        }
    }

}
