/*
 * An enumeration editor field for choosing a view's category from the categories the action set
 * file manager offers for the view's action. Choices are built from the manager's category map,
 * using each key as the stored value and its mapped text as the display name. They are sorted by
 * display name, ignoring case. canEnterAnyValue returns false, and validate rejects a current
 * choice that containsChoice does not accept.
 */
package com.callazo.green.config.foundation.services.graphics;

import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractEnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewCategoryField extends AbstractEnumerationEditorField<String, ViewCategoryField.CategoryChoice> {

    private ActionSetFileManager actionSetFileManager;
    private ViewInfo viewInfo;

    /**
     * Pairs the stored category value with the text the user sees; toString returns the display
     * name.
     */
    public class CategoryChoice implements EnumerationEditorField.EnumerationChoice<String> {
        private String value;
        private String displayName;

        public CategoryChoice(String category)
        {
            this.value = category;
            this.displayName = category;
        }

        public CategoryChoice(String category, String displayName)
        {
            this.value = category;
            this.displayName = displayName;
        }


        public String getValue() {
            return value;
        }

        public String toString()
        {
            return displayName;
        }
    }

    public ViewCategoryField(boolean enabled, ViewInfo viewInfo, ActionSetFileManager actionSetFileManager)
    {
        super(enabled);
        this.viewInfo = viewInfo;
        this.actionSetFileManager = actionSetFileManager;

    }

    @Override
    public CategoryChoice createChoiceFromTextualValue(String value) {
        // Choices made from a textual or internal value carry no display name from the map, so
        // their display name is the raw category value.
        return new CategoryChoice(value);
    }

    public CategoryChoice createChoiceFromInternalValue(String value)
    {
        return new CategoryChoice(value);
    }

    protected List<CategoryChoice> buildChoiceList()
    {
        List<CategoryChoice> choices = new ArrayList<CategoryChoice>();

        // The view's file info is looked up through the manager, and the first action in that file
        // supplies the action whose categories are listed.
        ActionSetFileInfo actionSetFileInfo = viewInfo.obtainActionSetFileInfo(actionSetFileManager);
        ActionInfo actionInfo = viewInfo.obtainActionInfo(actionSetFileInfo);
        Map categoryMap = actionSetFileManager.getActionCategories(actionInfo);
        // A null map or a null key set leaves the choice list empty.
        if(categoryMap != null)
        {
            Set keys = categoryMap.keySet();
            if(keys != null)
            {
                Iterator keyValues = keys.iterator();
                while(keyValues.hasNext())
                {
                    String key = (String)keyValues.next();
                    String displayName = (String)categoryMap.get(key);
                    choices.add(new CategoryChoice(key, displayName));
                }

                // Sort by display name
                Collections.sort(choices, new Comparator<CategoryChoice>()
                {
                    public int compare(CategoryChoice o1, CategoryChoice o2)
                    {
                        return o1.displayName.compareToIgnoreCase(o2.displayName);
                    }
                });


            }
        }
        return choices;
    }

    /**
     * Returns an "Invalid category" error when containsChoice does not accept the current choice,
     * and null otherwise.
     */
    protected EditorFieldError validate()
    {
        if(!containsChoice(getCurrentChoice()))
            return new BasicEditorFieldError("Invalid category");

        return null;
    }

    public boolean canEnterAnyValue() {
        return false;
    }
}
