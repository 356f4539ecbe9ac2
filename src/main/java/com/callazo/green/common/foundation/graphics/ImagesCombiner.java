package com.callazo.green.common.foundation.graphics;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Packs many small images into one sheet, row by row, so they can be shipped as a single file.
 * createSingleFile writes the placement of every image followed by the sheet as PNG.
 */
public class ImagesCombiner
{
    /**
     * Where one image sits on the sheet.
     */
    public static class Placement
    {
        private final String name;
        private final Rectangle bounds;

        public Placement(String name, Rectangle bounds)
        {
            this.name = name;
            this.bounds = bounds;
        }

        public String getName()
        {
            return name;
        }

        public Rectangle getBounds()
        {
            // A copy, so callers cannot move a placement; combine reads the field directly.
            return new Rectangle(bounds);
        }
    }

    /**
     * The combined sheet and the placements of the images on it, in the order they were given.
     */
    public static class Results
    {
        private final BufferedImage combinedImage;
        private final List<Placement> placements;

        public Results(BufferedImage combinedImage, List<Placement> placements)
        {
            this.combinedImage = combinedImage;
            // Copied and wrapped, so later changes to the caller's list do not show here.
            this.placements = Collections.unmodifiableList(new ArrayList<Placement>(placements));
        }

        public BufferedImage getCombinedImage()
        {
            return combinedImage;
        }

        public List<Placement> getPlacements()
        {
            return placements;
        }
    }

    /**
     * Places the images left to right, starting a new row when the next one would pass the
     * maximum width; a row is as high as its highest image. An image wider than the maximum gets a
     * row of its own. Files that cannot be read as images throw.
     */
    public Results combine(List<File> imageFiles, int maximumWidth) throws IOException
    {
        List<BufferedImage> images = new ArrayList<BufferedImage>();
        List<Placement> placements = new ArrayList<Placement>();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int sheetWidth = 0;
        for (File file : imageFiles)
        {
            BufferedImage image = ImageIO.read(file);
            if (image == null)
                throw new IOException("Not a readable image: " + file);
            int width = image.getWidth();
            int height = image.getHeight();
            // x > 0 keeps an image wider than the maximum at the start of a row instead of leaving
            // an empty row above it. With a maximum of 100 and widths 60 and 50, 60 + 50 = 110
            // sends the second to x 0 of the next row.
            if (x > 0 && x + width > maximumWidth)
            {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            images.add(image);
            placements.add(new Placement(file.getName(), new Rectangle(x, y, width, height)));
            x += width;
            rowHeight = Math.max(rowHeight, height);
            // Can exceed the maximum when one image is wider than it.
            sheetWidth = Math.max(sheetWidth, x);
        }
        int sheetHeight = y + rowHeight;

        // BufferedImage rejects a zero size, so an empty list gives a 1 by 1 transparent sheet.
        BufferedImage sheet = new BufferedImage(Math.max(1, sheetWidth), Math.max(1, sheetHeight), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        try
        {
            for (int index = 0; index < images.size(); index++)
            {
                Rectangle bounds = placements.get(index).bounds;
                g.drawImage(images.get(index), bounds.x, bounds.y, null);
            }
        }
        finally
        {
            g.dispose();
        }
        return new Results(sheet, placements);
    }

    /**
     * Writes the number of images, then for each its name, x, y, width and height, then the
     * length of the PNG sheet and the PNG bytes.
     */
    public byte[] createSingleFile(Results results) throws IOException
    {
        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
        // Encoded first because its length is written before the bytes.
        ImageIO.write(results.getCombinedImage(), "png", pngBytes);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // DataOutputStream writes big-endian; a reader must take the fields in this same order.
        out.writeInt(results.getPlacements().size());
        for (Placement placement : results.getPlacements())
        {
            // Modified UTF-8 with a two byte length, so a name over 65535 encoded bytes throws.
            out.writeUTF(placement.name);
            out.writeInt(placement.bounds.x);
            out.writeInt(placement.bounds.y);
            out.writeInt(placement.bounds.width);
            out.writeInt(placement.bounds.height);
        }
        out.writeInt(pngBytes.size());
        pngBytes.writeTo(out);
        out.flush();
        return bytes.toByteArray();
    }
}
