package com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap;

import java.awt.Color;
import java.awt.Point;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for accessing the regions that are associated with color maps. A region is an area
 * somewhere on the image. Two types of areas are used...
 * 
 * <ol>
 *      <li><strong>Variable Color</strong> regions designate areas of
 * the image where the color will be variable due to the color map.</li>
 * 
 * <li><strong>Navigation</strong> regions are areas of the image 
 * that direct the viewer to another resource.</li>
 * 
 * </ol>
 */
public interface Region {
    /**
     * An enumeration of what the points returned by the outline methods are relative to.
     */
    enum RelativeTo{
        /**
         * Return points relative to the top left corner of the control.
         */
        Control,

        /**
         * Return points relative to the top left corner of the original image.
         */
        OriginalImage,

        /**
         * Return points relative to the top left corner of the enclosing view.
         */
        View
    }

    /** The path string specified for this region that describes the node associated with this region. */
    @NotNull String getPathToNode();
    
    /** Returns true if the region has a variable color, false if the color is constant. */
    boolean hasVariableColor();

    /** The color value associated with the region. If not set, null will be returned. */
    @Nullable Color getVariableColor();

    /** The custom color expression associated with the region. If not specified, null will be returned. */
    @Nullable String getCustomVariableColorExpression();

    /**
     * Returns the navigation region as an outline.
     */
    @NotNull List<Point> getNavigationRegionOutline(@NotNull RelativeTo relativeTo);

    /** The outline used to describe the shape of the variable color region.
     * @return list of points outlining this region */
    @NotNull
    List<Point> getVariableColorRegionOutline(@NotNull RelativeTo relativeTo);

    /**
     * Returns a pixel-level definition of the variable color region.
     * @return may be null if no information is available
     */
    @Nullable VariableColorMask getVariableColorMask();
}
