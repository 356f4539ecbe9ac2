/*
 * Callback contract that is told which view's active theme changed.
 */
package com.callazo.viewbuilder.touchview.foundation;

import com.callazo.green.builder.foundation.view.View;

public interface ActiveThemeChangeObserver {
    public void activeThemeChanged(View view);
}
