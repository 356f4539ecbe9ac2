/*
 * Holds the placement, size, name and debug text of one generated image together with the
 * associations it covers in z-order. It stores the associations list as passed and returns it from
 * the getter. Because of that, changes made through either reference are seen by both. Every value
 * is fixed by the constructor because the class has no setters.
 */
package com.callazo.green.builder.foundation.association.serialization;

import com.callazo.green.builder.foundation.association.ImageAssociation;

import java.util.List;

public class SingleVariableColorImageData
{
    private int xOffset;
    private int yOffset;
    private String imageName;
    private int height;
    private int width;
    private String debugText;
    private List<ImageAssociation> associationsInZOrder;

    public SingleVariableColorImageData(int xOffset, int yOffset, String imageName, int height, int width, String debugText, List<ImageAssociation> associationsInZOrder)
    {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.imageName = imageName;
        this.height = height;
        this.width = width;
        this.debugText = debugText;
        this.associationsInZOrder = associationsInZOrder;
    }

    public String getDebugText()
    {
        return debugText;
    }


    public int getxOffset() {
        return xOffset;
    }

    public int getyOffset() {
        return yOffset;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getImageName() {
        return imageName;
    }

    public List<ImageAssociation> getAssociationsInZOrder() {
        return associationsInZOrder;
    }
}
