/*
 * Adds a checkbox for the ungrouped-only flag to the basic filter editor. The checkbox is loaded
 * after the base constructor has set up the shared fields. On save, its value is written to the
 * filter before the base settings are saved.
 */
package com.callazo.thirdparty.foundation.filters.editor;

import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;
import com.callazo.thirdparty.foundation.DiscoveredObjectsEditor;
import com.callazo.thirdparty.foundation.filters.GroupingFilter;

public class GroupingFilterEditor extends BasicFilterEditor<GroupingFilter> {
    private BasicBooleanEditorField showOnlyUngroupedObjects = new BasicBooleanEditorField(true);

    public GroupingFilterEditor(GroupingFilter basicFilter, DiscoveredObjectsEditor discoveredObjectsEditor){
        super(basicFilter, discoveredObjectsEditor);

        showOnlyUngroupedObjects.initialize(basicFilter.isShowOnlyUngroupedObjects(), this);
    }

    public BasicBooleanEditorField getShowOnlyUngroupedObjects() {
        return showOnlyUngroupedObjects;
    }

    @Override
    protected boolean saveSettings() {
        basicFilter.setShowOnlyUngroupedObjects(showOnlyUngroupedObjects.getValue());
        return super.saveSettings();
    }
}
