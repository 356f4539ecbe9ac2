package com.callazo.green.builder.foundation.association;

import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * A width by height grid of int values used by the association tools: either the RGB colours of an
 * image, or marks written by the region detectors (0 = not in the region, 1 = in the region,
 * 2 = border pixel while detecting).
 */
public class AssociationImage {
    private final int width;
    private final int height;
    private final int[] values;

    /**
     * A grid of the image's size; with copyColors true it holds the image's RGB values, otherwise
     * all zeros.
     */
    public AssociationImage(BufferedImage image, boolean copyColors) {
        this(image.getWidth(), image.getHeight());
        if (copyColors) {
            // Values are stored row by row with a scan width of width, matching getColor's index y
            // * width + x.
            image.getRGB(0, 0, width, height, values, 0, width);
        }
    }

    /**
     * A grid of the given size holding zeros.
     */
    public AssociationImage(int width, int height) {
        // Negative sizes become 0, which gives an empty grid.
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        this.values = new int[this.width * this.height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isInBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    public boolean isInBounds(Point point) {
        return isInBounds(point.x, point.y);
    }

    public int getColor(int x, int y) {
        // Only the array bounds are checked: with width 4, getColor(4, 0) reads (0, 1), so call
        // isInBounds first.
        return values[y * width + x];
    }

    public void setColor(int x, int y, int color) {
        values[y * width + x] = color;
    }

    /**
     * Sets every value to the given one.
     */
    public void clear(int value) {
        java.util.Arrays.fill(values, value);
    }

    /**
     * Turns the grid into region marks: 1 where the value equals the given colour, 0 elsewhere.
     */
    public void convertToMask(int color) {
        for (int index = 0; index < values.length; index++) {
            // The comparison includes alpha, so the same RGB with a different alpha becomes 0.
            values[index] = values[index] == color ? 1 : 0;
        }
    }

    /**
     * Marks with 1 in the destination every pixel marked 1 here; the destination's other pixels are
     * kept. Pixels outside the destination are skipped.
     */
    public void copyImageTo(AssociationImage destination) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only marks of 1 are copied; values 0 and 2 do not overwrite the destination.
                if (getColor(x, y) == 1 && destination.isInBounds(x, y)) {
                    destination.setColor(x, y, 1);
                }
            }
        }
    }
}
