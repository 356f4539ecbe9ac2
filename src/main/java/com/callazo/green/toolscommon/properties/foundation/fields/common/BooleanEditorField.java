package com.callazo.green.toolscommon.properties.foundation.fields.common;

/**
 * An editor field holding a yes/no value.
 */
public interface BooleanEditorField extends EditorField
{
    boolean getValue();

    /**
     * In BasicBooleanEditorField, setting the value already held fires no change.
     */
    void setValue(boolean value);
}
