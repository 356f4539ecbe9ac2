package com.callazo.green.toolscommon.properties.foundation.fields.common;

/**
 * A text field holding a whole number.
 */
public interface NumberEditorField extends TextEditorField
{
    /**
     * @throws NumberFormatException when the text is not a whole number
     */
    int getNumericValue();

    void setValue(int value);
}
