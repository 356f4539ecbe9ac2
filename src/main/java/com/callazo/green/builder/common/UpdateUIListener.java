/*
 * Callback receiving the View whose user interface should be refreshed.
 */
package com.callazo.green.builder.common;

import com.callazo.green.builder.foundation.view.View;

public interface UpdateUIListener {
    void updateUI(View view);
}
