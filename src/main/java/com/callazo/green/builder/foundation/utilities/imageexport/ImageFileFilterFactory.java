package com.callazo.green.builder.foundation.utilities.imageexport;

/**
 * Makes the file filter for an image extension.
 */
public class ImageFileFilterFactory {
    /**
     * Each call makes a new filter; the filter itself strips the dot and lowers the case.
     */
    public ImageFileFilter create(String extension) {
        return new ImageFileFilter(extension);
    }
}
