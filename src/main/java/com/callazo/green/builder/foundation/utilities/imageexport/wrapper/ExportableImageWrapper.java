/*
 * Gives the exporter a source's resource name and its decoded image.
 */
package com.callazo.green.builder.foundation.utilities.imageexport.wrapper;

import java.awt.image.BufferedImage;

public interface ExportableImageWrapper{
    String getImageResourceName();

    BufferedImage getImage();
}
