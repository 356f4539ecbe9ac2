/*
 * Callback with no arguments, signalled when a screen size changes.
 */
package com.callazo.green.builder.common;

public interface ViewScreenSizeChangeListener {

    void screenSizeChanged();
}
