package com.callazo.green.builder.foundation.association;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.BitSet;

/**
 * A width by height set of pixels placed at an offset in the image. get/set take image
 * coordinates (offset included); pixels outside the mask are never set.
 */
public class Mask {
    private int xOffset;
    private int yOffset;
    private final int width;
    private final int height;
    private final BitSet bits;

    /**
     * An empty mask covering the given rectangle.
     */
    public Mask(int xOffset, int yOffset, int width, int height) {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        // Negative sizes are clamped to 0, which gives a mask with no pixels.
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        // Pixels are stored row by row at index localY * width + localX. For example, with width
        // 10, local pixel (3, 2) is bit 23.
        this.bits = new BitSet(this.width * this.height);
    }

    /**
     * A mask of the image's size at offset 0; with copyMarks true the pixels marked 1 in the image
     * are set, otherwise the mask is empty.
     */
    public Mask(AssociationImage image, boolean copyMarks) {
        this(0, 0, image.getWidth(), image.getHeight());
        if (copyMarks) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Only marks equal to 1 are copied. Any other mark leaves the pixel clear.
                    if (image.getColor(x, y) == 1) {
                        bits.set(y * width + x);
                    }
                }
            }
        }
    }

    public Mask(Mask mask) {
        this.xOffset = mask.xOffset;
        this.yOffset = mask.yOffset;
        this.width = mask.width;
        this.height = mask.height;
        // The bits are cloned, so changes to the copy do not affect the original.
        this.bits = (BitSet) mask.bits.clone();
    }

    public int getXOffset() {
        return xOffset;
    }

    public int getYOffset() {
        return yOffset;
    }

    /**
     * Moves the mask without changing its pixels.
     */
    public void setOffset(int xOffset, int yOffset) {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    public int getMaskOnlyWidth() {
        return width;
    }

    public int getMaskOnlyHeight() {
        return height;
    }

    /**
     * The x just past the mask's right edge, in image coordinates.
     */
    public int getMaximumX() {
        return xOffset + width;
    }

    /**
     * The y just past the mask's bottom edge, in image coordinates.
     */
    public int getMaximumY() {
        return yOffset + height;
    }

    private boolean contains(int localX, int localY) {
        return localX >= 0 && localY >= 0 && localX < width && localY < height;
    }

    /**
     * Whether the pixel at image coordinates (x, y) is set; false outside the mask.
     */
    public boolean get(int x, int y) {
        int localX = x - xOffset;
        int localY = y - yOffset;
        return contains(localX, localY) && bits.get(localY * width + localX);
    }

    /**
     * Sets or clears the pixel at image coordinates (x, y); ignored outside the mask.
     */
    public void set(int x, int y, boolean value) {
        int localX = x - xOffset;
        int localY = y - yOffset;
        if (contains(localX, localY)) {
            bits.set(localY * width + localX, value);
        }
    }

    /**
     * Sets or clears every pixel.
     */
    public void set(boolean value) {
        if (value) {
            bits.set(0, width * height);
        } else {
            bits.clear();
        }
    }

    /**
     * Gives the given value to every pixel of this mask that is set in the other mask.
     */
    public void combine(Mask other, boolean value) {
        if (other == null) {
            return;
        }
        // The other mask's pixels are mapped to image coordinates first. set then ignores the ones
        // that fall outside this mask, so both offsets matter.
        for (int y = 0; y < other.height; y++) {
            for (int x = 0; x < other.width; x++) {
                if (other.bits.get(y * other.width + x)) {
                    set(x + other.xOffset, y + other.yOffset, value);
                }
            }
        }
    }

    /**
     * Paints the set pixels with the colour; with atOffset true they are drawn at their image
     * coordinates, otherwise from the graphics origin.
     */
    public void paint(Graphics2D graphics, Color color, boolean atOffset) {
        Color old = graphics.getColor();
        graphics.setColor(color);
        int baseX = atOffset ? xOffset : 0;
        int baseY = atOffset ? yOffset : 0;
        // Each horizontal run of set pixels is filled with one rectangle rather than pixel by
        // pixel.
        for (int y = 0; y < height; y++) {
            int x = 0;
            while (x < width) {
                int start = bits.nextSetBit(y * width + x);
                // A set bit found on a later row ends the scan of this row.
                if (start < 0 || start >= (y + 1) * width) {
                    break;
                }
                int end = bits.nextClearBit(start);
                // The run is cut at the row end so it does not wrap into the next row. For
                // example, with width 4 and bits 2 to 5 set, row 0 fills x 2 and 3, and row 1
                // starts again at bit 4.
                end = Math.min(end, (y + 1) * width);
                graphics.fillRect(baseX + start - y * width, baseY + y, end - start, 1);
                x = end - y * width;
            }
        }
        graphics.setColor(old);
    }

    /**
     * Writes the colour into the image for each set pixel, at its image coordinates less the given
     * origin; pixels falling outside the image are skipped.
     */
    public void paint(BufferedImage image, int rgb, int originX, int originY) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bits.get(y * width + x)) {
                    int targetX = x + xOffset - originX;
                    int targetY = y + yOffset - originY;
                    if (targetX >= 0 && targetY >= 0 && targetX < image.getWidth() && targetY < image.getHeight()) {
                        image.setRGB(targetX, targetY, rgb);
                    }
                }
            }
        }
    }

    /**
     * The mask as region marks in its own coordinates: 1 where set, 0 elsewhere.
     */
    public AssociationImage createImage() {
        AssociationImage image = new AssociationImage(width, height);
        for (int index = bits.nextSetBit(0); index >= 0; index = bits.nextSetBit(index + 1)) {
            image.setColor(index % width, index / width, 1);
        }
        return image;
    }

    /**
     * The set pixel nearest the centre of all set pixels, in image coordinates; null when none is
     * set.
     */
    public Point getCenterMaskedPoint() {
        // Sums are kept as long so large masks do not overflow int.
        long sumX = 0;
        long sumY = 0;
        int count = 0;
        for (int index = bits.nextSetBit(0); index >= 0; index = bits.nextSetBit(index + 1)) {
            sumX += index % width;
            sumY += index / width;
            count++;
        }
        if (count == 0) {
            return null;
        }
        double centerX = (double) sumX / count;
        double centerY = (double) sumY / count;
        Point best = null;
        double bestDistance = Double.MAX_VALUE;
        // The result is the set pixel nearest the mean, not the mean itself, so it always lies
        // inside the region, even for a ring shape. On a tie the first pixel in row order wins.
        for (int index = bits.nextSetBit(0); index >= 0; index = bits.nextSetBit(index + 1)) {
            double dx = index % width - centerX;
            double dy = index / width - centerY;
            double distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new Point(index % width + xOffset, index / width + yOffset);
            }
        }
        return best;
    }

    /**
     * The pixels as run lengths, row after row: comma-separated counts of alternating clear and
     * set pixels, starting with clear ones (so "0,5" is five set pixels).
     */
    public String serializeOut() {
        StringBuilder builder = new StringBuilder();
        int total = width * height;
        int index = 0;
        boolean value = false;
        while (index < total) {
            // nextSetBit returns -1 when nothing is left, and nextClearBit can go past the mask's
            // end. Both cases are clamped to total. For example, a 3 by 2 mask with bits 1 to 3
            // set gives "1,3,2", and an empty mask gives "6".
            int next = value ? bits.nextClearBit(index) : bits.nextSetBit(index);
            if (next < 0 || next > total) {
                next = total;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(next - index);
            index = next;
            value = !value;
        }
        return builder.toString();
    }

    /**
     * Reads pixels written by serializeOut into this mask, which must have the same size; runs
     * past the mask's end are cut off.
     */
    public void serializeIn(String runs) {
        // Cleared first, so null or empty input leaves an empty mask.
        bits.clear();
        if (runs == null || runs.isEmpty()) {
            return;
        }
        int total = width * height;
        int index = 0;
        boolean value = false;
        for (String run : runs.split(",")) {
            // A run that is not a number throws NumberFormatException, and the runs read before it
            // stay set.
            int length = Integer.parseInt(run.trim());
            int end = Math.min(total, index + length);
            if (value && end > index) {
                bits.set(index, end);
            }
            index = end;
            value = !value;
        }
    }
}
