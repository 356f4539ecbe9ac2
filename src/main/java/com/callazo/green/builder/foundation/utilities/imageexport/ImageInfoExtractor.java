/*
 * Derives file names and extensions from slash-separated resource paths for the exporter. Image
 * extensions are lowercased and kept only if they belong to a fixed set of four image types;
 * overlay extensions are lowercased but not filtered, and a null overlay name gives null.
 */
package com.callazo.green.builder.foundation.utilities.imageexport;

import com.callazo.green.builder.foundation.utilities.imageexport.wrapper.ExportableImageWrapper;
import com.callazo.green.common.FileNameUtils;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ImageInfoExtractor {
    public String getOriginalImageExtension(final ExportableImageWrapper imageControl){
        String originalImageName = getOriginalImageName(imageControl);
        // Lowercasing first lets uppercase names such as LOGO.JPG pass the check below.
        String extension = FileNameUtils.getFileNameExtension(originalImageName).toLowerCase();
        if(isLegalExtension(extension))return extension;
        return null;
    }

    public String getOverlayExtension(String overlayName){
        if(overlayName==null)return null;
        return FileNameUtils.getFileNameExtension(overlayName).toLowerCase();
    }

    public String getOriginalImageName(final ExportableImageWrapper imageControl){
        String resourcePath = imageControl.getImageResourceName();
        return getName(resourcePath);
    }

    public String getOverlayImageName(String resourcePath) {
        return getName(resourcePath);
    }

    private String getName(String resourcePath) {
        if (resourcePath == null) return null;
        // Keeps only the text after the last slash, so "images/icons/logo.png" gives "logo.png"; a
        // path without a slash is returned whole.
        int indexOfSlash = resourcePath.lastIndexOf("/");
        if(indexOfSlash == -1) return resourcePath;
        return resourcePath.substring(indexOfSlash + 1);
    }

    private boolean isLegalExtension(final String extension){
        // Only the dotted lowercase strings match, so a value without a leading dot gives false,
        // and the exporter then converts to PNG.
        return ".png".equals(extension) || ".jpeg".equals(extension) || ".jpg".equals(extension) || ".gif".equals(extension);
    }

    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
