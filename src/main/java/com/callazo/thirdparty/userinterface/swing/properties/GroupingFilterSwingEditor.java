/*
 * Extends the basic filter form with one extra check box that controls whether objects already
 * added to a control program are hidden. The check box reaches the form through the
 * getAdditionalCheckBoxesToAddToPanel hook, and populateFields binds it before the inherited
 * fields.
 */
package com.callazo.thirdparty.userinterface.swing.properties;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.thirdparty.foundation.filters.editor.GroupingFilterEditor;

import java.util.ArrayList;
import java.util.List;

public class GroupingFilterSwingEditor extends BasicFilterSwingEditor<GroupingFilterEditor> {
    /**
     * The label describes hiding objects, but the box is bound to the editor's
     * show-only-ungrouped-objects field.
     */
    private BooleanSwingEditorField showOnlyUngroupedObjects = new BooleanSwingEditorField("Hide objects if added to control program");

    public GroupingFilterSwingEditor(GroupingFilterEditor editor, LanguageInfo applicationLanguageInfo) {
        super(editor, applicationLanguageInfo);
    }

    @Override
    protected void populateFields(GroupingFilterEditor editor) {
        showOnlyUngroupedObjects.setBooleanEditorField(editor.getShowOnlyUngroupedObjects());
        super.populateFields(editor);
    }

    @Override
    protected List<BooleanSwingEditorField> getAdditionalCheckBoxesToAddToPanel() {
        // A new list is built on each call and holds the single extra check box. The base class
        // places it right after its own show-hidden-objects box.
        List<BooleanSwingEditorField> checkBoxes = new ArrayList<>();
        checkBoxes.add(showOnlyUngroupedObjects);
        return checkBoxes;
    }

}
