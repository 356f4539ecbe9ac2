/*
 * Edits a node's views by delegating to a ViewFieldEditor that initialize creates for the node;
 * hasMadeChanges and save forward to that editor, so initialize must run before them. The editor
 * is enabled only when the properties editor is enabled and the node passes its isInTree(1) check.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.services.graphics.ViewFieldEditor;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

import java.util.EnumSet;

public class GraphicsField extends AbstractGenericEditorCoreNodeField implements EditorCoreNodeField
{
    private ViewFieldEditor viewFieldEditor;
    private boolean isNewNode;

    public GraphicsField(boolean enabled, boolean isNewNode)
    {
        super(enabled);

        this.isNewNode = isNewNode;
    }

    public String getFieldName()
    {
        return "Views";
    }

    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        initialize(propertiesEditor);

		boolean enabled = propertiesEditor.isEnabled() && coreNode.isInTree(1);

        viewFieldEditor = new ViewFieldEditor(enabled);

        viewFieldEditor.initialize(coreNode);
    }

    /**
     * No separate check here; problems surface as the error that save returns.
     */
    protected EditorFieldError validate()
    {
        return null;
    }

    public boolean hasMadeChanges()
    {
        return viewFieldEditor.hasMadeChanges();
    }

    public EditorFieldError save(CoreNode saveToNode)
    {
		// The old error is recorded before save replaces it, so observers are also notified when a
		// previous error has just cleared.
		boolean previousHadAnError = error != null;

        error = viewFieldEditor.save(saveToNode);

		if ((error != null) || previousHadAnError)
		{
			editorFieldUIObserverLord.notifyStateUpdated();
		}

		return error;
    }

	public ViewFieldEditor getViewFieldEditor()
	{
		return viewFieldEditor;
	}

	public boolean matchesCoreEditorFieldType(EnumSet types)
	{
		return types.contains(CoreEditorFieldTypes.Views);
	}
}
