/*
 * Contract for objects that reference image resources by key, holding an image key, a separate
 * sized key and their own Size.
 */
package com.callazo.viewbuilder.touchview.foundation.view.images;

import com.callazo.viewbuilder.touchview.foundation.view.ResourceUser;
import com.callazo.viewbuilder.touchview.foundation.view.Size;

public interface ImageResourceUser extends ResourceUser {
    void setImageResourceKey(ImageResourceKey imageResourceKey);
    ImageResourceKey getImageResourceKey();

    ImageResourceKey getSizedImageResourceKey();
    void setSizedImageResourceKey(ImageResourceKey sizedImageResourceKey);

    void setSize(Size size);
    Size getSize();
}
