package com.callazo.green.config.foundation.test.properties;

import com.callazo.green.config.foundation.properties.fields.EditorCoreNodeField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class TestEditorFieldUI implements EditorField.EditorFieldUI
{
    private boolean wasStateUpdated = false;
    private EditorCoreNodeField editorField;

    public void setEditorField(EditorCoreNodeField field)
    {
        editorField = field;
        field.addEditorFieldUI(this);
    }

    public void updateState()
    {
        wasStateUpdated = true;
    }

    public boolean wasStateUpdated()
    {
        return wasStateUpdated;
    }

    public void resetWasStateUpdated() { wasStateUpdated = false; }

    /**
     * Throws when no notification arrived; otherwise clears the flag so the next check only sees
     * later notifications.
     */
    public void ensureWasUpdated()
    {
        if (!wasStateUpdated) throw new RuntimeException("Was expecting to have been notified of state change but we were not.");
        wasStateUpdated = false;
    }

    public void ensureWasNotUpdated()
    {
        if (wasStateUpdated) throw new RuntimeException("Was expecting to NOT have been notified of state change but we were.");
        wasStateUpdated = false;
    }

    public void cleanup()
    {
        // The null check lets cleanup run on a UI that was never attached to a field.
        if (editorField != null) editorField.removeEditorFieldUI(this);
    }

    public EditorCoreNodeField getEditorField()
    {
        return editorField;
    }

    public String toString()
    {
        return editorField.toString();
    }
}
