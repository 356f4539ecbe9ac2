package com.callazo.green.toolscommon.properties.foundation;

/**
 * A user interface showing a properties editor.
 */
public interface PropertiesEditorUI<E extends PropertiesEditor>
{
    E getEditor();

    /**
     * Ends editing from the UI.
     *
     * @return false if the editor refused (saving failed), else true
     */
    boolean editingComplete(boolean applyChanges);
}
