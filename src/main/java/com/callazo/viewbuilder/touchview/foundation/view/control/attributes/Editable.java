package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

/**
 * Allows the control to be editable or read-only.
 */
public interface Editable {

    /**
     * Boxed, so callers must allow for a null result.
     */
    Boolean isEditable();

    void setEditable(Boolean editable);
}
