/*
 * Callback for learning that a touch view adapter's image resources changed.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

public interface TouchViewAdapterImageResourcesChangedListener {
    public void imageResourcesChanged(TouchViewAdapter touchViewAdapter);
}
