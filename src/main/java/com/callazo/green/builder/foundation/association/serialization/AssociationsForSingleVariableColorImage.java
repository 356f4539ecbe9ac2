/*
 * Collects the associations that will be drawn together onto one variable color image. It grows a
 * shared bounding rectangle as each association is added and counts the new colors the image's
 * palette needs.
 */
package com.callazo.green.builder.foundation.association.serialization;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.common.foundation.SmallestRectangle;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Associations drawn onto a single variable color image (a portion of an image map).
 */
public class AssociationsForSingleVariableColorImage {
    /**
     * Grown in place by each added association, so it bounds every association in this portion.
     */
    private SmallestRectangle smallRectangle = new SmallestRectangle();
    /**
     * Raised only when a caller calls incrementColorsUsed for a newly drawn color; add leaves it
     * alone.
     */
    private int colorsUsed = 0;

    private List<ImageAssociation> associationsInZOrder = new ArrayList<>();

    public void add(ImageAssociation association)
    {
        associationsInZOrder.add(association);
        calculateNewDimensions(association);
    }

    public int size() {
        return associationsInZOrder.size();
    }

    public void calculateNewDimensions(ImageAssociation association) {
        association.sizeToAccommodateVariableColor(smallRectangle);
    }

    public SmallestRectangle getSmallRectangle() {
        return smallRectangle;
    }

    public Rectangle getRectangle() {
        return smallRectangle.getRectangle();
    }

    public int getColorsUsed() {
        return colorsUsed;
    }

    public void incrementColorsUsed() {
        colorsUsed++;
    }

    public List<ImageAssociation> getAssociationsInZOrder() {
        return associationsInZOrder;
    }
}
