package com.callazo.green.toolscommon.properties.foundation.fields.common;

/**
 * An editor field whose value is edited as text.
 */
public interface TextEditorField extends EditorField
{
    String getValue();

    /**
     * @return true if the value changed
     */
    boolean setValue(String value);
}
