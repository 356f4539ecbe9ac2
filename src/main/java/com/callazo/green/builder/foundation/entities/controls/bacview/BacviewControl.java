/*
 * Shared contract for Bacview controls: preview text, copying, focus rules and an error state held
 * as a preview length.
 */
package com.callazo.green.builder.foundation.entities.controls.bacview;

import com.callazo.green.builder.foundation.entities.controls.Control;

public interface BacviewControl {

    /**
     * Returned by getInError when the control is not in error.
     */
    static public final int NOT_IN_ERROR = -1;

    /**
     * These brackets wrap the preview text of editable controls.
     */
    static public final String CONTROL_START_BRACKET = "[";
    static public final String CONTROL_END_BRACKET = "]";

    public String getPreviewText();

    public Control copy();

    public boolean isFocusable(boolean editableOnly);

    public boolean inError();

    public void setInError(int previewLength);

    public int getInError();

    public void resetError();
}
