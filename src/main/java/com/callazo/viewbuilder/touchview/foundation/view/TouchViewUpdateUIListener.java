/*
 * Callback with a single method that is invoked to ask a listener to refresh its user interface.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

public interface TouchViewUpdateUIListener {

    void updateUI();
}
