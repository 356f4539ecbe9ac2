/*
 * Handles an image list control by handing both phases to the copier fetched from each of its
 * conditional images, in the order getConditionalImages returns them. Copy lets every image add
 * its entries to the shared imagesToCopy map. Paste lets every image rebind its resources into the
 * target view, using the same clipboard. Nothing is collected or pasted for the list control
 * itself.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.clipboard.TouchViewClipboard;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ConditionalImage;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ImageListControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;

import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class ImageListControlCopier implements ResourceCopier {
    /**
     * The list is fetched on each call, so the images present at call time are the ones visited,
     * not those present at construction.
     */
    private ImageListControlBase imageListControl;

    public ImageListControlCopier(ImageListControlBase control) {
        imageListControl = control;
    }

    @Override
    public void copy(TouchViewAdapter fromView, Map<ImageResourceKey, ImageResource> imagesToCopy) {
        for (ConditionalImage image : imageListControl.getConditionalImages()) {
            // The image's copier is requested on every call and is not stored here.
            image.fetchResourceCopier().copy(fromView, imagesToCopy);
        }
    }

    @Override
    public void paste(TouchView fromTouchView, TouchViewAdapter intoView, TouchViewClipboard clipboard) {
        for (ConditionalImage image : imageListControl.getConditionalImages()) {
            image.fetchResourceCopier().paste(fromTouchView, intoView, clipboard);
        }
    }

    @Override
    public boolean equals(Object that) {
        // Equality and hashCode follow the wrapped control's own equals and hashCode.
        if (that instanceof ImageListControlCopier) {
            ImageListControlCopier other = (ImageListControlCopier) that;

            EqualsBuilder builder = new EqualsBuilder();
            builder.append(imageListControl, other.imageListControl);
            return builder.isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(imageListControl);
        return builder.toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
