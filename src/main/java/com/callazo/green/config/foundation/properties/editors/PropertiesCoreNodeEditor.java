package com.callazo.green.config.foundation.properties.editors;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.fields.EditorCoreNodeField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.CancelablePropertiesEditor;

/**
 * Properties editor for a core node.
 */
public interface PropertiesCoreNodeEditor<Node extends CoreNode> extends CancelablePropertiesEditor<EditorCoreNodeField> {
    /**
     * Gets notified when editing stopped for our current node.
     */
    interface PropertiesCoreNodeEditorObserver {
        /**
         * @param workingNode the version of the node used for the save session.
         * @param settingsWereSavedSuccessfully Indicates if the settings were save successfully.
         */
        public void editingComplete(CoreNode workingNode, AffectedNodes affectEditors, boolean settingsWereSavedSuccessfully);
    }

    /**
     * Adds an observer that watches for editing to be done - this includes save and cancel.
     * @param observer the observer to add.
     */
    public void addPropertiesCoreNodeEditorObserver(PropertiesCoreNodeEditorObserver observer);

    /**
     * Remove a properties observer.
     * @param observer the properties observer to remove.
     */
    public void removePropertiesCoreNodeEditorObserver(PropertiesCoreNodeEditorObserver observer);

    /**
     * Tell the editor that it should finish and optionally save its edits.
     * @param saveSettings true to save the settings on the node or false if you want to cancel.
     */
    @Override
    public boolean editingComplete(boolean saveSettings);

    /**
     * Return The node that we are editing in the given session.
     * @param workSession the session in which to return the node.
     * @return the node, or null if the ephemeral node we were started off with
     *         can't be resolved in the provided session.
     */
    public Node getEditedNode(CoreDataSession workSession);
}
