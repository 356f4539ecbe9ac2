/*
 * Supplies empty copy and paste bodies for ResourceCopier, so a subclass overrides only the phase
 * it takes part in. A subclass that overrides neither contributes nothing to either phase.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.clipboard.TouchViewClipboard;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;

import java.util.Map;

abstract public class BaseResourceCopier implements ResourceCopier {

    /**
     * Collects nothing, so imagesToCopy is left unchanged.
     */
    @Override
    public void copy(TouchViewAdapter fromView, Map<ImageResourceKey, ImageResource> imagesToCopy) {

    }

    @Override
    public void paste(TouchView fromTouchView, TouchViewAdapter intoView, TouchViewClipboard clipboard) {

    }
}
