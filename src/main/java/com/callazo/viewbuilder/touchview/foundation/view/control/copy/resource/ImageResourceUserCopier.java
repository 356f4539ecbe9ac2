/*
 * Moves one image reference across views in two steps. Copy records the image that the user's key
 * points at in the source view, storing it in the shared map under that same key. Paste later
 * looks that key up in the clipboard, registers the image with the target view and points the user
 * at the key the target returns. Paste therefore needs the user to still hold its source key.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.clipboard.TouchViewClipboard;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceUser;

import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class ImageResourceUserCopier implements ResourceCopier {
    private ImageResourceUser imageResourceUser;

    public ImageResourceUserCopier(ImageResourceUser imageResourceUser) {
        this.imageResourceUser = imageResourceUser;
    }

    @Override
    public void copy(TouchViewAdapter fromView, Map<ImageResourceKey, ImageResource> imagesToCopy) {
        ImageResourceKey key = imageResourceUser.getImageResourceKey();
        // A key already in the map is overwritten, so two users sharing one key leave a single
        // entry.
        ImageResource image = fromView.getTouchView().findImage(key);
        imagesToCopy.put(key, image);
    }

    @Override
    public void paste(TouchView fromTouchView, TouchViewAdapter intoView, TouchViewClipboard clipboard) {
        // The lookup uses the user's source key, and the result of addCopiedImage replaces it. A
        // second paste on the same user would therefore look up the target key instead.
        ImageResource imageResource = clipboard.retrieveImage(imageResourceUser.getImageResourceKey());
        imageResourceUser.setImageResourceKey(intoView.getTouchView().addCopiedImage(imageResource));
    }

    @Override
    public boolean equals(Object that) {
        if (that instanceof ImageResourceUserCopier) {
            ImageResourceUserCopier other = (ImageResourceUserCopier) that;

            EqualsBuilder builder = new EqualsBuilder();
            builder.append(imageResourceUser, other.imageResourceUser);
            return builder.isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(imageResourceUser);
        return builder.toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
