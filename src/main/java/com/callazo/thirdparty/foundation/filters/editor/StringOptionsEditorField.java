/*
 * Checklist of plain strings: one option per available string, in the given order, checked when it
 * is also in the enabled list.
 */
package com.callazo.thirdparty.foundation.filters.editor;

import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractOptionsEditorField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringOptionsEditorField extends AbstractOptionsEditorField<StringOptionsEditorField.StringOption, List<String>, List<String>> {
    public class StringOption extends AbstractOptionsEditorField.AbstractOption {
        StringOption(String value, boolean enabled) {
            super(StringOptionsEditorField.this, value, enabled);
        }
    }

    public StringOptionsEditorField(boolean initialActiveState) {
        super(initialActiveState);
    }

    protected List<StringOption> buildOptionsList(List<String> enabledOptions, List<String> availableOptions) {
        // A null enabled list is treated as empty, so every option starts unchecked.
        if (enabledOptions == null){
            enabledOptions = Collections.emptyList();
        }

        List<StringOption> stringOptions = new ArrayList<StringOption>();
        for(String option: availableOptions){
            // Matching is exact and case-sensitive, so an enabled "abc" does not check an
            // available "ABC".
            boolean isEnabled = enabledOptions.contains(option);

            stringOptions.add(new StringOption(option, isEnabled));
        }
        return stringOptions;
    }
}
