/*
 * Answer codes for handleImageTooLarge; the factory acts only on GROW_VIEW_PORT_TO_FIT.
 */
package com.callazo.viewbuilder.touchview.foundation.view.images;

public interface ViewPortImageHandler {
    int CANCEL = 0;
    int SHRINK_IMAGE_TO_FIT = 1;
    int GROW_VIEW_PORT_TO_FIT = 2;

    int handleImageTooLarge();
}
