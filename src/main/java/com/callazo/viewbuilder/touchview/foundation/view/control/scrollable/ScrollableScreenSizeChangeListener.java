/*
 * Callback for a change in the associated screen's size.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.scrollable;

public interface ScrollableScreenSizeChangeListener {
    public void sizeChanged();
}
