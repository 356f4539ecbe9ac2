/*
 * Two-phase contract for moving the resources a control refers to from one view to another. Copy
 * gathers images from the source view into a map keyed by image key. Paste rebinds the holder's
 * references into the target view.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.clipboard.TouchViewClipboard;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;

import java.util.Map;

public interface ResourceCopier {
    void copy(TouchViewAdapter fromView, Map<ImageResourceKey, ImageResource> imagesToCopy);
    void paste(TouchView fromTouchView, TouchViewAdapter intoView, TouchViewClipboard clipboard);
}
