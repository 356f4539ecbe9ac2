/*
 * Basic properties editor for tests, built from the fields passed in; after the cancel setting
 * goes to the superclass, each field is added through the inherited add in argument order.
 */
package com.callazo.green.config.foundation.test.properties;

import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class TestPropertiesEditor extends BasicPropertiesEditor
{
    public TestPropertiesEditor(boolean canCancel, EditorField... fields)
    {
        super(canCancel);

        EditorField field;
        for (int index = 0; index < fields.length; ++index)
        {
            field = fields[index];
            add(field);
        }
    }
}
