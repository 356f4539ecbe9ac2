/*
 * Collects the parts of a color-map control while it is read, then assembles them into a
 * ColorMapControlInfoImpl. setOriginalImage must be called first: getOffsets,
 * getOriginalImageOffset and createGeneratedImageBuilder all read originalImageInfo and throw
 * NullPointerException while it is null. Region data lives in the injected RegionManager, keyed by
 * link ID. Each generated-image builder handed out is kept, so build() can turn it into a
 * GeneratedImage. Offsets pair the original image's offset with the location of the inherited
 * bounds.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;
import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.GeneratedImage;
import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.ImageInfo;
import com.callazo.green.builder.addonsupport.view.controls.graphics.AbstractControlInfoBuilder;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.generated.GeneratedImageBuilder;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.generated.GeneratedImageBuilderFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region.RegionBuilder;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region.RegionManager;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ColorMapControlInfoBuilder extends AbstractControlInfoBuilder
{
    private RegionManager regionManager;
    private GeneratedImageBuilderFactory generatedImageBuilderFactory;
    /**
     * Filled only by createGeneratedImageBuilder, and build() keeps their creation order.
     */
    private List<GeneratedImageBuilder> generatedImageBuilders = new ArrayList<>();
    private int imageLocationX;
    private int imageLocationY;
    private int imageLocationWidth;
    private int imageLocationHeight;
    private ImageInfo originalImageInfo;
    private String userDefinedExpression;

    public ColorMapControlInfoBuilder(RegionManager regionManager,
                                      GeneratedImageBuilderFactory generatedImageBuilderFactory)
    {
        this.regionManager = regionManager;
        this.generatedImageBuilderFactory = generatedImageBuilderFactory;
    }

    public void setOriginalImage(Image image, Point offset)
    {
        originalImageInfo = new ImageInfoImpl(image, offset);
    }

    public Point getOriginalImageOffset()
    {
        return originalImageInfo.getOffset();
    }

    /**
     * Rectangle.getLocation copies the location, so each Offsets keeps the bounds position from
     * the moment it is made. Regions get theirs at build() time, and generated-image builders get
     * theirs when they are created.
     */
    public Offsets getOffsets()
    {
        return new Offsets(originalImageInfo.getOffset(), bounds.getLocation());
    }

    public RegionBuilder getRegionBuilder(String linkID)
    {
        return regionManager.getRegionBuilder(linkID);
    }

    @Override
    public ControlInfo build()
    {
        // Regions are built here with offsets taken now, and every generated-image builder is
        // built again on each call.
        return new ColorMapControlInfoImpl(bounds, zOrder, originalImageInfo, getImageBounds(), userDefinedExpression,
                                           regionManager.buildAllRegions(getOffsets()), buildGeneratedImages());
    }

    public Rectangle getImageBounds()
    {
        // Any field left unset stays 0.
        return new Rectangle(imageLocationX, imageLocationY, imageLocationWidth, imageLocationHeight);
    }

    private List<GeneratedImage> buildGeneratedImages()
    {
        return generatedImageBuilders.stream().map(GeneratedImageBuilder::build).collect(Collectors.toList());
    }

    public void setImageLocation(int x, int y)
    {
        imageLocationX = x;
        imageLocationY = y;
    }

    public void setImageSize(int width, int height)
    {
        imageLocationWidth = width;
        imageLocationHeight = height;
    }

    public void setUserDefinedExpression(String userDefinedExpression)
    {
        this.userDefinedExpression = userDefinedExpression;
    }

    public GeneratedImageBuilder createGeneratedImageBuilder()
    {
        // The builder is registered before it is returned, so whatever the caller sets on it
        // afterwards is still included when build() runs.
        GeneratedImageBuilder generatedImageBuilder = generatedImageBuilderFactory
                .createGeneratedImageBuilder(regionManager, getOffsets());
        generatedImageBuilders.add(generatedImageBuilder);
        return generatedImageBuilder;
    }
}
