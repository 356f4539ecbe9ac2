/*
 * Keeps the UIs of one editor field and calls updateState on each of them when notifyStateUpdated
 * runs. The list is copy-on-write, so each notification walks a snapshot: a UI added or removed
 * during updateState is only affected from the next notification on.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the UIs of an editor field and tells them when its state changed.
 */
public class EditorFieldUIObserverLord
{
    private final List<EditorField.EditorFieldUI> editorFieldUIs = new CopyOnWriteArrayList<EditorField.EditorFieldUI>();

    public void addEditorFieldUI(EditorField.EditorFieldUI editorFieldUI)
    {
        // Null is ignored, and contains uses equals, so an equal UI is kept once and updated once
        // per notification.
        if (editorFieldUI != null && !editorFieldUIs.contains(editorFieldUI))
        {
            editorFieldUIs.add(editorFieldUI);
        }
    }

    public void removeEditorFieldUI(EditorField.EditorFieldUI editorFieldUI)
    {
        editorFieldUIs.remove(editorFieldUI);
    }

    public void removeAll()
    {
        editorFieldUIs.clear();
    }

    public void notifyStateUpdated()
    {
        for (EditorField.EditorFieldUI editorFieldUI : editorFieldUIs)
        {
            editorFieldUI.updateState();
        }
    }
}
