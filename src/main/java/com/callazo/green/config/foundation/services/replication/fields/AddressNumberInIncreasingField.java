/*
 * Boolean editor field whose only behavior is passing true to the BasicBooleanEditorField
 * constructor.
 */
package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;

public class AddressNumberInIncreasingField extends BasicBooleanEditorField {

    public AddressNumberInIncreasingField() {
        super(true);
    }
}
