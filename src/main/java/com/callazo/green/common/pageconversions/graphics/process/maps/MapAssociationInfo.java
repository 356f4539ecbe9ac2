package com.callazo.green.common.pageconversions.graphics.process.maps;

/**
 * A map association written for an image area: its expression, its link group, and whether an
 * image area label has already been tied to it.
 */
public class MapAssociationInfo {
    private final String expression;
    private final String linkGroup;
    /**
     * Starts false and changes only through the setter.
     */
    private boolean imageAreaLabelProcessed = false;

    /**
     * The expression and the link group are fixed at construction; only the label flag changes
     * afterwards.
     */
    public MapAssociationInfo(String expression, String linkGroup) {
        this.expression = expression;
        this.linkGroup = linkGroup;
    }

    public String getExpression() {
        return expression;
    }

    public String getLinkGroup() {
        return linkGroup;
    }

    public boolean isImageAreaLabelProcessed() {
        return imageAreaLabelProcessed;
    }

    public void setImageAreaLabelProcessed(boolean imageAreaLabelProcessed) {
        this.imageAreaLabelProcessed = imageAreaLabelProcessed;
    }
}
