/*
 * Headless properties UI for tests. On construction it attaches a TestEditorFieldUI to each of the
 * editor's fields, and when editing completes it detaches them again. Tests can look up a field's
 * UI and check which fields received state updates while the editor was open.
 */
package com.callazo.green.config.foundation.test.properties;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.EditorCoreNodeField;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TestPropertiesEditorUI<E extends PropertiesCoreNodeEditor> implements PropertiesEditorUI<E>
{
    private List<TestEditorFieldUI> editorFieldUIList = new ArrayList<TestEditorFieldUI>();
    private E propertiesEditor;

    public TestPropertiesEditorUI(E propertiesEditor)
    {
        this.propertiesEditor = propertiesEditor;
        // Field UIs are created only here, so fields added to the editor afterwards get no UI.
        initializeFieldEditors();
    }

    private void initializeFieldEditors()
    {
        Iterator<EditorCoreNodeField> it = propertiesEditor.getEditorFields().iterator();
        EditorCoreNodeField editorField;
        TestEditorFieldUI fieldUI;
        while (it.hasNext())
        {
            editorField = it.next();
            fieldUI = new TestEditorFieldUI();
            fieldUI.setEditorField(editorField);
            editorFieldUIList.add(fieldUI);
        }
    }

    public boolean editingComplete(boolean applyChanges)
    {
        // If the editor refuses to complete, false is returned and the field UIs stay attached so
        // editing can continue.
        if (!propertiesEditor.editingComplete(applyChanges))
            return false;

        Iterator<TestEditorFieldUI> i = editorFieldUIList.iterator();
        TestEditorFieldUI editorFieldUI;
        while (i.hasNext())
        {
            editorFieldUI = i.next();
            editorFieldUI.cleanup();
        }

        return true;

    }

    /**
     * Matches by identity, not equals, and returns null for a field that has no UI here.
     */
    public TestEditorFieldUI getEditorFieldUI(EditorCoreNodeField editorField)
    {
        Iterator<TestEditorFieldUI> it = editorFieldUIList.iterator();
        TestEditorFieldUI fieldUI;
        while (it.hasNext())
        {
            fieldUI = it.next();
            if (fieldUI.getEditorField() == editorField) return fieldUI;
        }

        return null;
    }

    public E getEditor()
    {
        return propertiesEditor;
    }

    /**
     * Returns the same object as getEditor, typed as the base editor.
     */
    public PropertiesCoreNodeEditor getPropertiesEditor()
    {
        return propertiesEditor;
    }
}
