package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

/**
 * Helps to anchor the base line of text to provide a consistent view of the control.
 */
public interface BaseLineUser {

    /**
     * Distance in pixels from the control's top edge down to its text base line.
     */
    int fetchBaseLineFromTop();

    void placeBaseLineFromTop(int baseLineFromTop);
}
