/*
 * Callback receiving the View whose set of screens changed.
 */
package com.callazo.green.builder.common;

import com.callazo.green.builder.foundation.view.View;

public interface ViewScreensChangeListener {

    void screensChanged(View view);

}
