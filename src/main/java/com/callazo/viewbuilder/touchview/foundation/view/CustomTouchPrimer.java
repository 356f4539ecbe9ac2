/*
 * Declares access to the custom touch view adapter that a primer has prepared.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

public interface CustomTouchPrimer {

    CustomTouchViewAdapter getCustomTouch();

}
