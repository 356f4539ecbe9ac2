package com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap;

import java.util.List;

/**
 * Interface for accessing information about an image generated with a color map.
 */
public interface GeneratedImage {
    /** Gets the image data of the generated image. */
    public ImageInfo getImageInfo();
    
    /** Gets the set of 'variable color' regions for this particular generated image. These regions designate areas of 
     * the control that change depending on the value of the underlying data. */
    public List<Region> getVariableColorRegions();

    /** Gets the set of navigation regions for this particular generated image. These regions designate areas on the 
     * display that direct the viewer to another resource. */
    public List<Region> getNavigationRegions();

    /** Specifies the Z order the generated image should be placed at. */
    public int getZOrder();
}
