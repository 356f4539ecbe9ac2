/*
 * Callback receiving text messages; the converter hands it to each FileUpdate it creates.
 */
package com.callazo.green.core.ui.css.standards;

public interface UpdateReporter {
    void updateMessage(String message);
}
