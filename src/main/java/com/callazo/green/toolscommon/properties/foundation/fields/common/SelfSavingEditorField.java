package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * An editor field that writes its own value into the object being edited.
 *
 * @param <T> type of the edited object
 */
public interface SelfSavingEditorField<T> extends EditorField
{
    /**
     * @return the error that kept the value from being saved, or null
     */
    EditorFieldError save(T target);
}
