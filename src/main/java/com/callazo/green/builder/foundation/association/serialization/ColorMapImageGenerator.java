/*
 * Turns an image map into the resources a serialized file needs: a copy of the source image as
 * background, palette-indexed variable color images, and, when any part needs it, a foreground
 * image. generateImages runs the steps in a fixed order. It removes the previous run's resources,
 * stores the background, and splits the variable color associations into chunks whose new colors
 * fit one palette. It then draws and stores each chunk and finally builds the foreground. Chosen
 * colors and stored names go into the shared GeneratedInfo, which later steps read back.
 */
package com.callazo.green.builder.foundation.association.serialization;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.association.UniqueColors;
import com.callazo.green.builder.foundation.association.features.ColorMapFeatures;
import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.userinterface.graphical.association.Painter;
import com.callazo.green.common.foundation.SmallestRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Does that work necessary to generate the background/foreground/variable colors images and all the
 * information necessary to generate data for the serialized file.
 */
public class ColorMapImageGenerator {

    /**
     * Set at the start of each generateImages run. When true, the last chunk is not expanded and a
     * separate foreground image is written; otherwise the old foreground resource is removed.
     */
    private boolean hasAdditionalForegroundImage = false;
    /**
     * Red with zero alpha, placed first in the indexed foreground palette so index 0, which new
     * byte-indexed pixels start at, draws as transparent.
     */
    private static Color TRANSPARENT_LABEL_LINE_COLOR = new Color(0xFF, 0, 0, 0);

    private ResourceDirector resourceDirector;
    private UniqueColors colors;
    private GeneratedInfo generatedInfo;
    private ColorMapFeatures colorMapFeatures;
    private IndexedColorPaletteGenerator indexedColorPaletteGenerator;

    public ColorMapImageGenerator(GeneratedInfo generatedInfo, ResourceDirector resourceDirector, ColorMapFeatures colorMapFeatures) {
        this.colors = new UniqueColors();
        this.generatedInfo = generatedInfo;
        this.resourceDirector = resourceDirector;

        this.colorMapFeatures = colorMapFeatures;
        indexedColorPaletteGenerator = new IndexedColorPaletteGenerator();
    }

    /**
     * With no source image the result is a fixed 50 by 50 rectangle at the origin; otherwise it is
     * the map's smallest rectangle computed with the true flag.
     */
    public Rectangle getPreviewSize(ImageMap map) {
        BufferedImage image = map.getSourceImage();
        if (image == null) {
            return new Rectangle(50, 50);
        }
        else {
            return map.getSmallestRectangle(true);
        }
    }

    public GeneratedInfo generateImages(ImageMap map, boolean dumpDebugInfo, boolean forSnapshot) {
        String dateStamp = generateDateStamp();

        // Computed first because expandTopMostPortionToFitNavigationMap and
        // generateForegroundImage both read this field later in the same run.
        hasAdditionalForegroundImage = hasAdditionalForegroundImage(map);

        // Must run before any new name is stored, since it removes the resources whose names the
        // previous run left in generatedInfo.
        clearPrevious(map);

        // Works on a copy of the map's list, so the chunking below can empty it without touching
        // the map.
        List<ImageAssociation> allAssociationsInZOrder = extractAssociationsWithoutVariableColor(map);

        BufferedImage backgroundImage = generateBackgroundImage(map, allAssociationsInZOrder);
        String backgroundPath = resourceDirector.addResourceAsPNG(map.generateBackgroundImageName(dateStamp), backgroundImage, map.getOriginalSourceImageName(), true);
        generatedInfo.setBackgroundImageName(backgroundPath);

        // Empties allAssociationsInZOrder; the first chunk holds the associations taken from the
        // end of that list.
        List<AssociationsForSingleVariableColorImage> associationsForSingleVariableColorImageChunks = separateIntoPortionsForEachImage(allAssociationsInZOrder);
        expandTopMostPortionToFitNavigationMap(map, associationsForSingleVariableColorImageChunks);

        Iterator<AssociationsForSingleVariableColorImage> chunkIterator = associationsForSingleVariableColorImageChunks.iterator();
        while (chunkIterator.hasNext())
        {
            AssociationsForSingleVariableColorImage info = chunkIterator.next();
            generateVariableColorPortion(map, info, dateStamp, dumpDebugInfo);
        }

        generateForegroundImage(map, dateStamp);

        return generatedInfo;
    }

    /**
     * Builds an underscore followed by minute, second and millisecond with no separators. For
     * example, 12 min, 5 s and 30 ms give "_12530". The same stamp goes into every resource name
     * of one run.
     */
    private String generateDateStamp() {
        Calendar rightNow = Calendar.getInstance();
        return "_" + rightNow.get(Calendar.MINUTE) + rightNow.get(Calendar.SECOND) + rightNow.get(Calendar.MILLISECOND);
    }

    /**
     * Removes the portion, foreground and background resources named by the last run. On a first
     * run the foreground and background names are still null and go to removeResource as they are.
     */
    private void clearPrevious(ImageMap map) {
        Iterator iterator = generatedInfo.portionIterator();
        while (iterator.hasNext())
        {
            SingleVariableColorImageData portion = (SingleVariableColorImageData) iterator.next();
            resourceDirector.removeResource(portion.getImageName());
        }
        resourceDirector.removeResource(generatedInfo.getForegroundImageName());
        resourceDirector.removeResource(generatedInfo.getBackgroundImageName());
    }

    private BufferedImage generateBackgroundImage(ImageMap map, List allAssociationsInZOrder) {
        // getSubimage over the full bounds returns an image sharing its pixel data with the
        // source, not a separate copy.
        return map.getSourceImage().getSubimage(0, 0, map.getSourceImage().getWidth(), map.getSourceImage().getHeight());
    }

    /**
     * Requires every association in the map to be an ImageAssociationWithNode, or the cast throws
     * ClassCastException. Stops at the first association having a part that needs the foreground
     * image.
     */
    private boolean hasAdditionalForegroundImage(ImageMap map) {
        Rectangle sourceImageRectangle = map.getSourceImageRectangle();

        List associationsInZOrder = map.getAssociationsInZOrder();
        Iterator iterator = associationsInZOrder.iterator();
        while (iterator.hasNext()) {
            ImageAssociationWithNode association = (ImageAssociationWithNode) iterator.next();
            if (arePartsDrawnOnForegroundImage(association, sourceImageRectangle))
            {
                return true;
            }
        }

        return false;
    }

    private boolean arePartsDrawnOnForegroundImage(ImageAssociationWithNode association, Rectangle sourceImageRectangle)
    {
        for (AssociationPart part: association.getParts())
        {
            if (part.requiresForegroundImage(sourceImageRectangle))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Each getAssociationsForOneImage call removes what it takes, so the loop ends once the list
     * is empty, provided the maximum color count is above zero. An empty list yields no chunks.
     */
    private List<AssociationsForSingleVariableColorImage> separateIntoPortionsForEachImage(List<ImageAssociation> allAssociationsInZOrder)
    {
        List<AssociationsForSingleVariableColorImage> portions = new ArrayList<>();
        while (!allAssociationsInZOrder.isEmpty())
        {
            AssociationsForSingleVariableColorImage info = getAssociationsForOneImage(allAssociationsInZOrder);
            portions.add(info);
        }
        return portions;
    }

    /**
     * Acts only when no separate foreground image is made and at least one chunk exists. It grows
     * the rectangle of the last chunk in the list so that every part of every map association fits
     * inside it. In any other case it returns an empty rectangle and changes nothing.
     */
    private Rectangle expandTopMostPortionToFitNavigationMap(ImageMap map, List chunks) {
        if (!hasAdditionalForegroundImage && !chunks.isEmpty())
        {
            AssociationsForSingleVariableColorImage topPortion = (AssociationsForSingleVariableColorImage) chunks.get(chunks.size() - 1);

            Iterator iterator = map.iterator();
            while (iterator.hasNext()) {
                ImageAssociation association = (ImageAssociation) iterator.next();
                expandForegroundImageForParts(association, topPortion.getSmallRectangle());
            }
            return topPortion.getSmallRectangle().getRectangle();
        }
        else
        {
            return new Rectangle(0, 0, 0, 0);
        }
    }

    private void expandForegroundImageForParts(ImageAssociation imageAssociation, SmallestRectangle smallestRectangle)
    {
        for (AssociationPart part : imageAssociation.getParts()) {
            part.sizeToAccommodateForeground(smallestRectangle);
        }
    }

    /**
     * Keeps only associations drawn on a variable color image, in z-order. index advances only
     * when an entry is kept, because a removal shifts the next entry into the current slot.
     */
    private List<ImageAssociation> extractAssociationsWithoutVariableColor(ImageMap map) {
        List<ImageAssociation> allAssociations = new ArrayList<>(map.getAssociationsInZOrder());
        int index = 0;
        while (index < allAssociations.size()) {
            ImageAssociation association = allAssociations.get(index);
            if (association.isDrawnOnVariableColorImage()) {
                index++;
            } else {
                allAssociations.remove(association);
            }
        }

        return allAssociations;
    }

    /**
     * Builds the palette, draws the chunk, stores it as a PNG under the next portion name, and
     * records its offset, size and associations. The name recorded is the one addResourceAsPNG
     * returns.
     */
    private void generateVariableColorPortion(ImageMap map, AssociationsForSingleVariableColorImage info, String dateStamp, boolean dumpDebugInfo) {
        BufferedImage image = createIndexedBufferedImage(info);
        drawBuffer(image, info);

        String debugText = null;
        if (dumpDebugInfo)
        {
            debugText = writeDebugInfo(info);
        }

        Rectangle rect = info.getRectangle();
        String imageName = generatedInfo.getNextVariableColorImageName(dateStamp);

        imageName  = resourceDirector.addResourceAsPNG(imageName, image, "portion.png", true);

        // Height is passed before width, matching addPortion's parameter order.
        generatedInfo.addPortion(rect.x, rect.y, imageName, image.getHeight(), image.getWidth(), debugText, info.getAssociationsInZOrder());
    }

    /**
     * Takes associations from the end of the list downward, removing each, until the chunk has
     * used the maximum number of new colors or the list runs out. The copy is taken before any
     * removal, so color matching still sees entries already moved into this chunk. Example: with a
     * maximum of 3 and five associations each needing a new color, this call takes the last three
     * and leaves two.
     */
    private AssociationsForSingleVariableColorImage getAssociationsForOneImage(List<ImageAssociation> allAssociationsInZOrder)
    {
        AssociationsForSingleVariableColorImage info = new AssociationsForSingleVariableColorImage();

        int associationIndex = allAssociationsInZOrder.size() - 1; //iterate from top to bottom of image
        List<ImageAssociation> allAssociationsCopy = new ArrayList<>(allAssociationsInZOrder);
        // Reset once per chunk, before any new color is drawn for it.
        colors.reset();

        // The count is checked before each add, and only new colors raise it, so associations
        // reusing a stored color take no palette room from this count.
        while (info.getColorsUsed() < UniqueColors.getMaximumColors() && associationIndex >= 0)
        {
            ImageAssociation association = allAssociationsInZOrder.get(associationIndex);
            resetAssociationColor(allAssociationsCopy, association, info);
            info.add(association);
            allAssociationsInZOrder.remove(associationIndex);
            associationIndex--;
        }

        return info;
    }

    /**
     * Looks for an association (possibly this one) with the same key and a variable color, whose
     * expression matches. A match means an equal expression when this one has a non-empty
     * expression, or a null or empty one when it has none. A match counts only if generatedInfo
     * already holds a color for it; otherwise the search continues. Failing that, a fresh color is
     * drawn and the chunk's count rises. The result is stored either way.
     */
    private void resetAssociationColor(List<ImageAssociation> associations, ImageAssociation association, AssociationsForSingleVariableColorImage info)
    {
        Color associationColor = null;

        Iterator<ImageAssociation> iterator = associations.iterator();
        while (iterator.hasNext() && associationColor == null)
        {
            ImageAssociation testAssociation = iterator.next();
            if (testAssociation.hasVariableColor() && testAssociation.getKey().equals(association.getKey()))
            {
                ImageAssociationWithNode testAssociationWithNode = (ImageAssociationWithNode) testAssociation;
                String testAssociationExpression = testAssociationWithNode.getVariableColorExpression();

                // Both casts require an association with a matching key and variable color to be
                // an ImageAssociationWithNode.
                ImageAssociationWithNode associationWithNode = (ImageAssociationWithNode) association;
                String associationExpression = associationWithNode.getVariableColorExpression();
                if (associationExpression != null && associationExpression.length() > 0) {
                    if (associationExpression.equals(testAssociationWithNode.getVariableColorExpression()))
                    {
                        associationColor = generatedInfo.getVariableColor(testAssociation);
                    }
                }
                else if (testAssociationExpression == null || testAssociationExpression.length() <= 0) {
                    associationColor = generatedInfo.getVariableColor(testAssociation);
                }

            }
        }

        if (associationColor == null) {
            associationColor = new Color(colors.getNextColor());
            info.incrementColorsUsed();
        }
        generatedInfo.setVariableColor(association, associationColor);
    }

    /**
     * Entry 0 is fully transparent. Each distinct color of the chunk follows, in the order the
     * associations were added, with duplicates skipped. Example: two new colors give size 3,
     * entries 0 to 2. The image takes the chunk rectangle's width and height.
     */
    private BufferedImage createIndexedBufferedImage(AssociationsForSingleVariableColorImage info) {
        int size = info.getColorsUsed() + 1;
        int index = 1;
        byte[] red = new byte[size];
        byte[] green = new byte[size];
        byte[] blue = new byte[size];
        byte[] alpha = new byte[size];

        red[0] = (byte) UniqueColors.transparent.getRed();
        green[0] = (byte) UniqueColors.transparent.getGreen();
        blue[0] = (byte) UniqueColors.transparent.getBlue();
        alpha[0] = 0;

        Iterator iterator = info.getAssociationsInZOrder().iterator();
        while (iterator.hasNext())
        {
            ImageAssociation association = (ImageAssociation) iterator.next();
            Color color = generatedInfo.getVariableColor(association);
            if (!isColorAlreadyUsed(color, red, green, blue, alpha)) {

                red[index] = (byte) color.getRed();
                green[index] = (byte) color.getGreen();
                blue[index] = (byte) color.getBlue();
                // A color made by new Color(int) in resetAssociationColor has alpha 255, so such
                // an entry is opaque.
                alpha[index] = (byte) color.getAlpha();

                index++;
            }
        }

        Rectangle rect = info.getRectangle();
        // 8 bits per pixel, with size palette entries.
        IndexColorModel model = new IndexColorModel(8, size, red, green, blue, alpha);
        return new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_BYTE_INDEXED, model);
    }

    /**
     * Compares all four channels as bytes against every slot, including slots not yet filled,
     * which hold zeros.
     */
    private boolean isColorAlreadyUsed(Color color, byte[] red, byte[] green, byte[] blue, byte[] alpha)
    {
        boolean foundIt = false;
        for (int index = 0; index < red.length && !foundIt; index++) {
            if ((byte) color.getRed() == red[index]) {
                if ((byte) color.getGreen() == green[index]) {
                    if ((byte) color.getBlue() == blue[index]) {
                        if ((byte) color.getAlpha() == alpha[index]) {
                            foundIt = true;
                        }
                    }
                }
            }
        }
        return foundIt;
    }


    /**
     * Each association draws itself with its stored color, given the chunk's top-left corner as
     * the offset into the smaller image.
     */
    private void drawBuffer(BufferedImage image, AssociationsForSingleVariableColorImage info) {
        Rectangle rectangle = info.getRectangle();
        Iterator iterator = info.getAssociationsInZOrder().iterator();
        while (iterator.hasNext())
        {
            ImageAssociation association = (ImageAssociation) iterator.next();
            association.drawOnVariableColorImage(image, rectangle.getLocation(), generatedInfo.getVariableColor(association));
        }
    }

    /**
     * Produces the chunk rectangle as "(x,y,w,h)", a line with the association count, a blank
     * line, then one debugText line per association.
     */
    private String writeDebugInfo(AssociationsForSingleVariableColorImage info) {
        StringBuffer buffer = new StringBuffer();
        Rectangle rect = info.getRectangle();
        buffer.append("(" + rect.x + "," + rect.y + "," + rect.width + "," + rect.height + ")\n");
        buffer.append("Size: " + info.getAssociationsInZOrder().size() + "\n\n");
        Iterator iterator = info.getAssociationsInZOrder().iterator();
        while (iterator.hasNext())
        {
            ImageAssociation association = (ImageAssociation) iterator.next();
            buffer.append(association.debugText() + "\n");
        }
        return buffer.toString();
    }

    /**
     * Uses the map's smallest rectangle computed with the false flag. Every association's parts
     * draw onto a fresh image of that size, reading from a full-size copy of the source and offset
     * by the rectangle's corner. That corner is then stored as the foreground offset.
     */
    private void generateForegroundImage(ImageMap map, String dateStamp) {
        Rectangle rectangle = map.getSmallestRectangle(false);
        if (hasAdditionalForegroundImage && rectangle != null) {
            BufferedImage originalSourceImage = generateBackgroundImage(map, map.getAssociationsInZOrder());
            BufferedImage outputImage = generateForegroundBufferedImage(rectangle);

            for (ImageAssociation association : map.getAssociationsInZOrder()) {
                drawPartsOnForegroundImage(association, outputImage, originalSourceImage, rectangle.getLocation());
            }

            String foregroundImage = resourceDirector.addResourceAsPNG(map.generateForegroundImageName(dateStamp), outputImage, "foreground image.png", true);
            generatedInfo.setForegroundImageName(foregroundImage);
            generatedInfo.setForegroundXOffset(rectangle.x);
            generatedInfo.setForegroundYOffset(rectangle.y);
        } else {
            resourceDirector.removeResource(generatedInfo.getForegroundImageName());
        }
    }

    private void drawPartsOnForegroundImage(ImageAssociation imageAssociation, BufferedImage outputImage, BufferedImage pseudoSourceImage, Point offset) {
        // A new Graphics2D is made for each association and disposed once its parts are drawn.
        Graphics2D graphics = (Graphics2D) outputImage.getGraphics();
        for (AssociationPart part: imageAssociation.getParts())
        {
            part.drawOnForegroundImage(graphics, pseudoSourceImage, offset);
        }
        graphics.dispose();
    }

    /**
     * With the Ovals feature the image is full ARGB; otherwise it is indexed with a palette of
     * transparent, light and dark label line colors.
     */
    private BufferedImage generateForegroundBufferedImage(Rectangle rectangle)
    {
        BufferedImage outputImage;
        if (colorMapFeatures.supports(ColorMapFeatures.Feature.Ovals)) {
            outputImage = new BufferedImage(rectangle.width, rectangle.height, BufferedImage.TYPE_INT_ARGB);
        } else {
            Color[] colors = {TRANSPARENT_LABEL_LINE_COLOR, Painter.lightLabelLineColor, Painter.darkLabelLineColor};
            byte[][] rgba = indexedColorPaletteGenerator.generateIndexedColorPaletteByteArray(colors);
            // rgba holds one row per channel, so rgba.length is 4. The model therefore gets 3
            // entries, one for each color above, and ignores the black padding.
            IndexColorModel model = new IndexColorModel(8, rgba.length - 1, rgba[0], rgba[1], rgba[2], rgba[3]);
            outputImage = new BufferedImage(rectangle.width, rectangle.height, BufferedImage.TYPE_BYTE_INDEXED, model);
        }
        return outputImage;
    }
}
