/*
 * Base for element number fields over a node type C. It fixes the label and checks entered text,
 * while subclasses such as DeviceElementNumberField read and write the node. Validation accepts
 * only text that parses as an integer from 0 to 239. Anything else, including empty text (which
 * Integer.parseInt rejects), gets the same "Not a valid CCN device element" message.
 */
package com.callazo.green.config.foundation.properties.fields.ccn;

import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public abstract class AbstractElementNumberField<C extends CoreNode> extends AbstractNumberEditorCoreNodeField<C>{
    public static final int CRNET_MINIMUM = 0;
    public static final int CRNET_MAXIMUM = 239;

    public AbstractElementNumberField(boolean enabled) {
        super(enabled);
    }

    @Override
    public String getFieldName() {
        return "Element Number";
    }

    public EditorFieldError validate(String address) {
        int number;

        try {
            number = Integer.parseInt(address);
        } catch (NumberFormatException exception) {
            return new BasicEditorFieldError("Not a valid CCN device element. The element value must be between and including " + CRNET_MINIMUM + " and " + CRNET_MAXIMUM + ".");
        }


        // Both bounds are inclusive: 0 and 239 pass, while -1 and 240 fail.
        if (number >= CRNET_MINIMUM && number <= CRNET_MAXIMUM) {
            return null;
        }

        return new BasicEditorFieldError("Not a valid CCN device element. The element value must be between and including " + CRNET_MINIMUM + " and " + CRNET_MAXIMUM + ".");
    }
}
