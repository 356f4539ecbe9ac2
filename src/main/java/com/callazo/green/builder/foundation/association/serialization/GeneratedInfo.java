/*
 * Holds the output of one image map generation: resource names for the background, foreground and
 * each variable color portion, plus the foreground offset. It also keeps the color chosen for each
 * association. ColorMapImageGenerator writes these during a run and reads back colors and names,
 * including those kept from an earlier run. Colors live in a set of association and color holders,
 * searched linearly by association.
 */
package com.callazo.green.builder.foundation.association.serialization;

import com.callazo.green.builder.foundation.association.ImageAssociation;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Data for an image map.
 */
public class GeneratedInfo {
    private static final String VARIABLE_COLOR_IMAGE_NAME = "_variable_color_";

    private String mapName;

    private List<SingleVariableColorImageData> portions = new ArrayList<>();
    private int foregroundXOffset = 0;
    private int foregroundYOffset = 0;
    private String backgroundImageName;
    private String foregroundImageName;

    /**
     * The set is keyed on both association and color; setting a new color for the same
     * association removes the earlier entry before adding the new one.
     */
    private Set<ImageAssociationColorHolder> associationToColorList = new HashSet<>();

    public GeneratedInfo(String mapName) {
        this.mapName = mapName;
    }

    public void addPortion(int xOffset, int yOffset, String imageName, int height, int width, String debugInfo, List<ImageAssociation> associationsInZOrder) {
        SingleVariableColorImageData portion = new SingleVariableColorImageData(xOffset, yOffset, imageName, height, width, debugInfo, associationsInZOrder);
        portions.add(portion);
    }

    public int getForegroundXOffset() {
        return foregroundXOffset;
    }

    public void setForegroundXOffset(int foregroundXOffset) {
        this.foregroundXOffset = foregroundXOffset;
    }

    public int getForegroundYOffset() {
        return foregroundYOffset;
    }

    public void setForegroundYOffset(int foregroundYOffset) {
        this.foregroundYOffset = foregroundYOffset;
    }

    public Iterator<SingleVariableColorImageData> portionIterator() {
        return portions.iterator();
    }

    public int getPortionCount() {
        return portions.size();
    }

    public SingleVariableColorImageData getPortion(int index) {
        return portions.get(index);
    }

    public String getBackgroundImageName() {
        return backgroundImageName;
    }

    public void setBackgroundImageName(String backgroundImageName) {
        this.backgroundImageName = backgroundImageName;
    }

    public String getForegroundImageName() {
        return foregroundImageName;
    }

    public void setForegroundImageName(String foregroundImageName) {
        this.foregroundImageName = foregroundImageName;
    }

    /**
     * Joins the map name, the fixed infix, the current portion count, a literal "1", the date
     * stamp and ".png". For example, map "m" with two portions and stamp "_12530" gives
     * "m_variable_color_21_12530.png". The count grows only through addPortion, so this must be
     * called before adding the portion it names.
     */
    public String getNextVariableColorImageName(String dateStamp) {
        return mapName + VARIABLE_COLOR_IMAGE_NAME + portions.size() + "1" + dateStamp + ".png";
    }

    /**
     * Uses the iterator's remove so entries can be dropped mid-loop without
     * ConcurrentModificationException. Afterwards, at most one holder refers to an equal
     * association.
     */
    public void setVariableColor(ImageAssociation imageAssociation, Color variableColor) {
        for (Iterator<ImageAssociationColorHolder> it = associationToColorList.iterator(); it.hasNext(); ) {
            if (it.next().getImageAssociation().equals(imageAssociation)) {
                it.remove();
            }
        }
        associationToColorList.add(new ImageAssociationColorHolder(imageAssociation, variableColor));
    }

    /**
     * Linear scan matching on association equality; returns null when no color was set for it.
     */
    public Color getVariableColor(ImageAssociation imageAssociation) {
        for (ImageAssociationColorHolder associationColorHolder : associationToColorList) {
            if (associationColorHolder.getImageAssociation().equals(imageAssociation)) {
                return associationColorHolder.getColor();
            }
        }
        return null;
    }

    /**
     * Equality and hash come from reflection over both fields, so two holders are equal only when
     * both their association and color are equal.
     */
    private static class ImageAssociationColorHolder {
        private ImageAssociation imageAssociation;
        private Color color;

        ImageAssociationColorHolder(ImageAssociation imageAssociation, Color color)
        {
            this.imageAssociation = imageAssociation;
            this.color = color;
        }

        public ImageAssociation getImageAssociation() {
            return imageAssociation;
        }

        public Color getColor() {
            return color;
        }

        @Override
        public boolean equals(Object that)
        {
            return EqualsBuilder.reflectionEquals(this, that);
        }

        @Override
        public int hashCode(){
            return HashCodeBuilder.reflectionHashCode(this);
        }
    }
}
