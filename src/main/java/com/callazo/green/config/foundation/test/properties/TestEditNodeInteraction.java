/*
 * Test interaction for the edit and add node tasks: it keeps the properties UI that the task hands
 * to edit, so a test can reach the editor, and it turns any reported error into an exception that
 * fails the test.
 */
package com.callazo.green.config.foundation.test.properties;

import com.callazo.green.config.controller.tasks.AddNodeTask;
import com.callazo.green.config.controller.tasks.EditNodePropertiesTask;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUI;

public class TestEditNodeInteraction implements EditNodePropertiesTask.EditNodeInteraction, AddNodeTask.AddNodeInteraction
{
    private TestPropertiesEditorUI propertiesEditorUI;

    public void edit(PropertiesEditorUI propertiesEditorUI)
    {
        // The cast fails with ClassCastException unless the task was given a
        // TestPropertiesEditorUI; getPropertiesEditor needs edit to have run first.
        this.propertiesEditorUI = (TestPropertiesEditorUI) propertiesEditorUI;
    }

    public TestPropertiesEditorUI getPropertiesEditorUI()
    {
        return propertiesEditorUI;
    }

    public PropertiesEditor getPropertiesEditor()
    {
        return propertiesEditorUI.getPropertiesEditor();
    }

    public void reportError(String errorMessage)
    {
        throw new RuntimeException("Failed to edit properties: " + errorMessage);
    }
}
