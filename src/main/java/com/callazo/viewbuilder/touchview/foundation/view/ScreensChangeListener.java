package com.callazo.viewbuilder.touchview.foundation.view;

/**
 * Used to track changes to ViewBuilder Screens/Sheets from other entities
 */
public interface ScreensChangeListener {

    /**
     * Called with the view whose screens or sheets changed.
     */
    void screensChanged(TouchView touchView);
}
