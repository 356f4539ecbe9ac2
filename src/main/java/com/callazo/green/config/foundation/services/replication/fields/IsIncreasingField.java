/*
 * Boolean field read by the preview fields; a false value swaps which preview shows the first
 * node.
 */
package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;

public class IsIncreasingField extends BasicBooleanEditorField {
    public IsIncreasingField() {
        super(true);
    }
}
