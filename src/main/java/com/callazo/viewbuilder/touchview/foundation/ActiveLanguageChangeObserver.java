/*
 * Callback contract that is told which view's active language changed.
 */
package com.callazo.viewbuilder.touchview.foundation;

import com.callazo.green.builder.foundation.view.View;

public interface ActiveLanguageChangeObserver {
    public void activeLanguageChanged(View view);
}
