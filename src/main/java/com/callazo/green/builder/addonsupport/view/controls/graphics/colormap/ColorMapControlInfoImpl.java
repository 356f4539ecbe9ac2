/*
 * Holds the finished state of one color-map control: the original image with its offset, the image
 * rectangle, an optional user-defined expression, the built regions and the generated images.
 * equals, hashCode and toString all work by reflection over every field, including those of the
 * superclass. A new field is therefore picked up by all three without further change.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap;

import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.ColorMapControlInfo;
import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.GeneratedImage;
import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.ImageInfo;
import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.Region;
import com.callazo.green.builder.addonsupport.view.controls.graphics.AbstractControlInfo;

import java.awt.Rectangle;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ColorMapControlInfoImpl extends AbstractControlInfo
        implements ColorMapControlInfo
{
    private final Rectangle imageBounds;
    private final List<Region> regions;
    private List<GeneratedImage> generatedImages;
    private final ImageInfo originalImageInfo;
    private String userDefinedExpression;

    public ColorMapControlInfoImpl(Rectangle bounds,
                                   int zOrder,
                                   ImageInfo originalImageInfo,
                                   Rectangle imageBounds,
                                   String userDefinedExpression,
                                   List<Region> regions,
                                   List<GeneratedImage> generatedImages)
    {
        super(bounds, zOrder);
        this.originalImageInfo = originalImageInfo;
        this.imageBounds = imageBounds;
        this.userDefinedExpression = userDefinedExpression;
        this.regions = regions;
        this.generatedImages = generatedImages;
    }

    public String getType()
    {
        // This label also prefixes the toString output.
        return "Color Map";
    }

    public ImageInfo getOriginalImageInfo()
    {
        return originalImageInfo;
    }

    public String getUserDefinedExpression()
    {
        return userDefinedExpression;
    }

    public Rectangle getImageBounds()
    {
        return imageBounds;
    }

    public List<Region> getRegions()
    {
        return regions;
    }

    public List<GeneratedImage> getGeneratedImages()
    {
        return generatedImages;
    }

    @Override
    public boolean equals(Object other)
    {
        // Compares the fields one by one. ImageInfoImpl does not override equals, so two instances
        // built with it match only when they share the same ImageInfo object, even if their images
        // and offsets are identical.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public int hashCode()
    {
        // Uses reflection like equals, so the two stay consistent as fields change.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        // Yields the type label followed by every field value in simple style.
        return getType() + " " + ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
