/*
 * Declares paired add and remove registration for screen-change and UI-update listeners, for a
 * source to notify.
 */
package com.callazo.green.builder.common;

public interface ScreenChangeObservable {

    void addScreensChangeListener(ViewScreensChangeListener listener);

    void removeScreensChangeListener(ViewScreensChangeListener listener);

    void addUpdateUIListener(UpdateUIListener listener);

    void removeUpdateUIListener(UpdateUIListener listener);
}
