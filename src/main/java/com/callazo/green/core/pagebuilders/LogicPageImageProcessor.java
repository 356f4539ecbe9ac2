/*
 * Turns an image into an 8-bit indexed image whose very light pixels are darkened and in which a
 * chosen colour is marked transparent. processImage takes one of two paths. For an image that
 * already uses an IndexColorModel, only the palette entries are darkened and the pixel indices are
 * copied over unchanged. Otherwise every pixel is darkened, then quantized: each channel is
 * truncated to a multiple of a step that grows until the distinct colours fit in 255 slots, with
 * slot 0 fixed to opaque black. The resulting palette and transparency index then build the
 * IndexColorModel of the new image.
 */
package com.callazo.green.core.pagebuilders;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

public class LogicPageImageProcessor
{
    //TODO: Magic numbers

    private int[] reduceColorPalette(int[] rgbData, int requestedPaletteSize, int reduction, int transparent)
    {
        // Slots that the helper never fills stay 0.
        int[] newPalette = new int[requestedPaletteSize];
        // A failed pass has already overwritten part of rgbData, so this untouched copy is
        // restored before each retry.
        int[] originalData = rgbData.clone();
        while(!reduceColorPaletteHelper(rgbData, reduction, newPalette, transparent))
        {
            // The step grows 0, 5, 10 and so on; step 0 leaves colours exact, so the first pass
            // tries the original colours.
            reduction += 5;
            System.arraycopy(originalData, 0, rgbData, 0, rgbData.length);
        }
        return newPalette;
    }

    /**
     * Returns false as soon as one more distinct colour would not fit, leaving rgbData only partly
     * rewritten.
     */
    private boolean reduceColorPaletteHelper(int[] rgbData, int reduction, int[] newPalette, int transparent)
    {
        newPalette[0] = 0xff000000;
        int nextColorIndex = 1;
        for(int x = 0; x < rgbData.length; x++)
        {
            int rgb = reduceColor(rgbData[x], reduction);
            // The test uses the reduced colour, so it matches only when truncation leaves the
            // pixel equal to transparent.
            if(rgb == transparent) rgb = rgb & 0x00ffffff; // Clear the alpha of transparent pixels
            // Only the nextColorIndex slots filled so far are searched, and opaque black always
            // hits slot 0.
            int newIndex = findColor(rgb, newPalette, nextColorIndex);
            if(newIndex == -1)
            {
                if(nextColorIndex == newPalette.length) return false;
                newPalette[nextColorIndex++] = rgb;
            }

            // Each pixel is stored in its reduced form, which is exactly one of the palette
            // entries.
            rgbData[x] = rgb;
        }
        return true;
    }

    /**
     * Alpha is kept, and each colour channel is rounded down to a multiple of reduction; with
     * reduction 10, red 199 leaves remainder 9 and becomes 190.
     */
    private int reduceColor(int color, int reduction)
    {
        if (reduction == 0)
            return color;
        int alpha = (color >> 24) & 0xff;
        int red   = (color >> 16) & 0xff;
        int green = (color >> 8)  & 0xff;
        int blue  = (color >> 0)  & 0xff;

        if (red % reduction != 0)
            red -= red % reduction;
        if (green % reduction != 0)
            green -= green % reduction;
        if (blue % reduction != 0)
            blue -= blue % reduction;


        // Each part stays within its own byte, so the sums combine like a bitwise OR.
        return (alpha << 24) + (red << 16) + (green << 8) + blue;

    }

    /**
     * A pixel changes only if all three channels exceed the threshold. Greys drop exactly to the
     * threshold. Other colours are scaled so the brightest channel becomes the threshold; with
     * 220, (250, 240, 230) gives factor 0.88 and becomes (220, 211, 202).
     */
    private int darkenIfLight(int rgb, int lightnessThreshold)
    {
        int alpha = (rgb >> 24) & 0xff;
        int red   = (rgb >> 16) & 0xff;
        int green = (rgb >> 8)  & 0xff;
        int blue  = (rgb >> 0)  & 0xff;

        if(red > lightnessThreshold && green > lightnessThreshold && blue > lightnessThreshold)
        {
            if(red == green && green == blue)
            {
                red = lightnessThreshold;
                green = lightnessThreshold;
                blue = lightnessThreshold;
            }
            else
            {
                double lightest = Math.max(Math.max(red, green), blue);
                double factor = (double) lightnessThreshold / lightest;
                red = Math.max((int) (factor * red), 0);
                green = Math.max((int) (factor * green), 0);
                blue = Math.max((int) (factor * blue), 0);
            }
        }
        return (alpha << 24) + (red << 16) + (green << 8) + blue;
    }

    /**
     * Returns the first matching index below currentIndex, or -1.
     */
    private int findColor(int color, int[] colorArray, int currentIndex)
    {
        for(int i = 0; i < currentIndex; i++)
            if(color == colorArray[i]) return i;
        return -1;
    }

    public BufferedImage processImage(BufferedImage image, int transparentColor)
    {
        BufferedImage newImage = image;
        int lightnessThreshold = 220;
        if(image.getColorModel() instanceof IndexColorModel)
        {
            IndexColorModel indColor = (IndexColorModel) image.getColorModel();
            int[] rgbs = new int[indColor.getMapSize()];
            indColor.getRGBs(rgbs);
            int indexOfTransparent = -1;
            for(int i = 0; i < rgbs.length; i++)
            {
                rgbs[i] = darkenIfLight(rgbs[i], lightnessThreshold);
                if(rgbs[i] == transparentColor) indexOfTransparent = i;
            }
            // The map size is kept, and -1 marks that no entry matched transparentColor.
            IndexColorModel newModel = new IndexColorModel(8, indColor.getMapSize(), rgbs, 0, true, indexOfTransparent, 0);
            newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, newModel);
            // Pixel indices are copied as they are, so each pixel now shows the darkened entry at
            // its old index.
            newImage.setData(image.getRaster());
        }
        else
        {
            // Reads ARGB pixels in row order, with a scan width equal to the image width.
            int[] rgbDataArray = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            for(int i = 0; i < rgbDataArray.length; i++) rgbDataArray[i] = darkenIfLight(rgbDataArray[i], lightnessThreshold);
            // 255 slots fit within the 8-bit index range.
            int[] rgbs = reduceColorPalette(rgbDataArray, 0xff, 0, transparentColor);
            int indexOfTransparent = findColor(transparentColor, rgbs, rgbs.length);
            IndexColorModel newModel = new IndexColorModel(8, rgbs.length, rgbs, 0, true, indexOfTransparent, 0);
            newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, newModel);
            // Each ARGB value goes through the new colour model to become a palette index.
            newImage.setRGB(0, 0, image.getWidth(), image.getHeight(), rgbDataArray, 0, image.getWidth());
        }
        return newImage;
    }
}
