/*
 * Checklist of object types whose labels are localized through the language info passed in. A
 * comparator orders the options by those localized labels, ignoring case. One option is built per
 * available type, in the given order, and checked when the type is also in the enabled list.
 */
package com.callazo.thirdparty.foundation.filters.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractOptionsEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.OptionsEditorField;
import com.callazo.logicbuilder.foundation.BACnetObjectType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ObjectTypesEditorField extends AbstractOptionsEditorField<ObjectTypesEditorField.ObjectTypeOption, List<BACnetObjectType>, List<BACnetObjectType>>{
    public class ObjectTypeOption extends AbstractOptionsEditorField.AbstractOption implements OptionsEditorField.InternationalizedOption {
        /**
         * Needs an instance of the outer field as owner, so options are created through a field.
         */
        ObjectTypeOption(BACnetObjectType value, boolean enabled) {
            super(ObjectTypesEditorField.this, value, enabled);
        }

        public String getText(LanguageInfo languageInfo) {
            BACnetObjectType backnetObjectType = (BACnetObjectType) getValue();
            return backnetObjectType.toString(languageInfo);
        }
    }

    public static class ObjectTypeComparator implements Comparator<ObjectTypeOption> {
        /**
         * Public and mutable, so the language used for ordering can be changed after construction.
         */
        public LanguageInfo languageInfo;

        public ObjectTypeComparator(LanguageInfo languageInfo){
            this.languageInfo = languageInfo;
        }

        public int compare(ObjectTypeOption o1, ObjectTypeOption o2) {
            BACnetObjectType bot1 = (BACnetObjectType) o1.getValue();
            BACnetObjectType bot2 = (BACnetObjectType) o2.getValue();

            // Compares the localized names, so the sort order can differ from one language to
            // another.
            return bot1.toString(languageInfo).compareToIgnoreCase(bot2.toString(languageInfo));
        }
    }

    public ObjectTypesEditorField(boolean initialActiveState) {
        super(initialActiveState);
    }

    protected List<ObjectTypeOption> buildOptionsList(List<BACnetObjectType> enabledObjectTypes, List<BACnetObjectType> availableObjectTypes) {
        List<ObjectTypeOption> options = new ArrayList<ObjectTypeOption>();
        for (BACnetObjectType objectType: availableObjectTypes){
            // Enabled types that are not in the available list get no option and are dropped.
            boolean isEnabled = enabledObjectTypes.contains(objectType);

            options.add(new ObjectTypeOption(objectType, isEnabled));
        }

        return options;
    }
}
