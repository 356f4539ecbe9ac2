package com.callazo.logicbuilder.userinterface.graphical.palette.generic;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.palette.PaletteItemDescriptor;
import com.callazo.logicbuilder.userinterface.graphical.palette.restrictor.MicroblockFilterStrategy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.GrayFilter;

/**
 * The AbstractPaletteItem class is an abstract specialization of PaletteItem that provides
 * many of the methods that are common across all specialized types.
 *
 */
public abstract class AbstractPaletteItem implements PaletteItem
{
    private Rectangle bounds = new Rectangle();
    private Image menuImage;
    private Image disabledImage;
    private Image tooltipImage;
    protected PaletteItemDescriptor itemDescriptor;
    private Dimension tooltipImageDimension;
    private String displayName;
    protected boolean visible = true;

    /**
     * Initialize the palette item class
     * @param text is a logical name
     * @param menuImage is the image to be placed on the menu
     * @param tooltipImage is the image for the tooltip, if there is one
     * @param descriptor is the low level descriptor, if there is one
     */
    protected void initialize(String text, Image menuImage, Image tooltipImage, PaletteItemDescriptor descriptor)
    {
        this.displayName = text;
        this.tooltipImage = tooltipImage;
        this.itemDescriptor = descriptor;
        // Sets bounds to the menu image size, or 10 by 10 at the origin when there is no image, so
        // location is reset to 0,0 here.
        setImages(menuImage);

        // Size is taken from the tooltip image passed in, so with a null image the tooltip size is
        // 0 by 0 rather than null.
        if (tooltipImage == null)
            tooltipImageDimension = new Dimension(0, 0);
        else
            tooltipImageDimension = new Dimension(tooltipImage.getWidth(null), tooltipImage.getHeight(null));
    }

    public void setLocation(Point location)
    {
        bounds.setLocation(location);
    }

    /**
     * Set up the images that will be displayed on the menu
     */
    private void setImages(Image menuImage)
    {
        this.menuImage = menuImage;
        // With no menu image, disabledImage is left as it was and paintOnMenu draws nothing when
        // the item is disabled.
        if (this.menuImage == null)
            bounds.setBounds(0, 0, 10, 10);
        else
        {
            disabledImage = GrayFilter.createDisabledImage(menuImage);
            int width;
            int height;
            width = menuImage.getWidth(null);
            height = menuImage.getHeight(null);
            // Bounds origin is reset to 0,0; setLocation must be called after this to place the
            // item.
            bounds.setBounds(0, 0, width, height);
        }
    }

    public boolean contains(Point testPoint)
    {
        return bounds.contains(testPoint);
    }

    public void paintOnMenu(Graphics2D g)
    {
        if (isVisible())
        {
            Image img;
            if (isEnabled())
                img = menuImage;
            else
                img = disabledImage;

            // The image may be null (no menu image), so painting is skipped rather than passing
            // null to drawImage.
            if (img != null)
                g.drawImage(img, bounds.x, bounds.y, null);
        }
    }

    public void highlightOnMenu(Graphics2D g, Color color)
    {
        g.setColor(color);
        // The rectangle sits one pixel outside the image on every side; drawRect covers width+1
        // pixels, so a 10 by 10 item gets a 12 by 12 outline from (x-1, y-1).
        g.drawRect(bounds.x - 1, bounds.y - 1, bounds.width + 1, bounds.height + 1);
    }

    public void paintOnTooltip(Graphics g)
    {
        if (tooltipImage != null)
            g.drawImage(tooltipImage, 0, 0, null);
    }

    public Dimension getSizeOnMenu()
    {
        return bounds.getSize();
    }

    protected void setSizeOnMenu(Dimension size)
    {
        bounds.setSize(size);
    }

    public Dimension getSizeOnTooltip()
    {
        // The same Dimension instance is returned each time, so callers that change it change the
        // item's tooltip size.
        return tooltipImageDimension;
    }

    public RestrictionLevel getRestrictionLevel()
    {
        return RestrictionLevel.None;
    }

    public PaletteItemDescriptor getPaletteItemDescriptor()
    {
        return itemDescriptor;
    }

    public String getText()
    {
        return displayName;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isRestricted(MicroblockFilterStrategy filterStrategy)
    {
        // The descriptor may be null if none was given at initialization; the strategy receives it
        // unchanged.
        return filterStrategy.isPaletteItemRestricted(itemDescriptor);
    }

    public String toString()
    {
        return displayName + " (" + bounds.x + ", " + bounds.y + ") (" + bounds.width + ", " + bounds.height + ")";
    }

    public Point getLocation()
    {
        return bounds.getLocation();
    }

    /**
     * @return an image that can be used to give an indication that a theoretically visible microblock could not
     * be loaded (such as may be the case if the descriptor is retrieved with the microblock image being null).  The
     * text "Missing" will be displayed on the image.
     */
    public static BufferedImage createMissingImagePlaceholder()
    {
        // A fixed 41 by 15 image, sized for the short "Missing" label in the small glyph set.
        BufferedImage missingImage = new BufferedImage(41, 15, BufferedImage.TYPE_INT_RGB);
        drawTextOnItemImage(missingImage, "Missing", Color.white, Color.red);
        return missingImage;
    }

    /**
     * Draw text onto an item image.
     * @param itemImage the BufferedImage representing the menu item.
     * @param text the text to be drawn.
     * @param textColor the color to be used on the text.
     * @param backgroundColor the color of the background over which the text is drawn.
     */
    public static void drawTextOnItemImage(BufferedImage itemImage, String text, Color textColor, Color backgroundColor)
    {
        Graphics2D graphics = (Graphics2D) itemImage.getGraphics();

        graphics.setColor(backgroundColor);
        // Fills the whole image, then outlines it one shade darker; the minus one keeps the
        // outline inside the image.
        graphics.fillRect(0, 0, itemImage.getWidth(null), itemImage.getHeight(null));
        graphics.setColor(backgroundColor.darker());
        graphics.drawRect(0, 0, itemImage.getWidth(null)-1, itemImage.getHeight(null)-1);

        GlyphSet glyphSet = GlyphLordPlus.getInstance().getGlyphSet("wafer", 0, 6);
        int baseline = glyphSet.getBaseline(text, graphics.getFontRenderContext());

        graphics.setColor(textColor);
        // Text starts at x 0 and is drawn 4 pixels below the glyph set's baseline for this text.
        glyphSet.paint(graphics, text, 0, baseline + 4);

        // The graphics came from getGraphics, so it is disposed here to release it.
        graphics.dispose();
    }
}
