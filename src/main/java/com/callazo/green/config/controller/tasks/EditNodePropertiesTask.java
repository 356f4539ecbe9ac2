package com.callazo.green.config.controller.tasks;

import com.callazo.green.commontree.TreeProperties;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.Task;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.CloseOnFailedSaveSessionManager;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.ui.tree.ConfigSplitPane;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUI;

import java.util.List;

/**
 * Utility class that handles the details of editing the properties of a particular structure node using the standard
 * Properties Editor via the Properties Editor Framework.
 *
 *  {@see PropertyEditorService}
 */
public class EditNodePropertiesTask implements Task
{
    protected SiteBuilderController siteBuilderController;

    /**
     * Construct a new EditNodePropertiesTask. This form uses the default property editor factory.
     *
     * @param siteBuilderController a site builder controller.
     */
    public EditNodePropertiesTask(SiteBuilderController siteBuilderController)
    {
        this.siteBuilderController = siteBuilderController;
    }

    /**
     * Edit the structure node selected in the active view.
     *
     * @param editNodeInteraction where to report errors and acquire dialog functionality.
     */
    public void editSelectedNodesProperties(EditNodeInteraction editNodeInteraction,
                                            PropertyEditorService.CreatePropertyEditorUIInteraction propertyEditorInteraction)
    {
        CoreNode actualEditedNode = siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNode();

        editNodeProperties(actualEditedNode, editNodeInteraction, propertyEditorInteraction, null);
    }

    /**
     * Edit the given structure node.
     *
     * @param actualEditedNode the node in the main/default UI body session that is being properties edited.
     * @param editNodeInteraction where to report errors and acquire dialog functionality.
     * @param editorObserver observer for events from the editor. May pass null if no observing wanted.
     */
    public void editNodeProperties(CoreNode actualEditedNode, EditNodeInteraction editNodeInteraction,
                                   PropertyEditorService.CreatePropertyEditorUIInteraction propertyEditorInteraction,
                                   EditorObserver editorObserver)
    {
        editNodeProperties(actualEditedNode, false, editNodeInteraction, propertyEditorInteraction, editorObserver);
    }

    /**
     * Edit the given structure node.
     *
     * @param actualEditedNode the node in the main/default UI body session that is being properties edited.
     * @param isNewNode hint to the editor if the node is a new node.
     * @param editNodeInteraction where to report errors and acquire dialog functionality.
     * @param editorObserver observer for events from the editor. May pass null if no observing wanted.
     */
    public PropertiesEditorUI editNodeProperties(CoreNode actualEditedNode, boolean isNewNode,
                                   EditNodeInteraction editNodeInteraction,
                                   PropertyEditorService.CreatePropertyEditorUIInteraction propertyEditorInteraction,
                                   EditorObserver editorObserver)
    {
        // A null node returns null without showing the wait cursor or reporting anything. Callers
        // treat null as meaning no editor was opened.
        if (actualEditedNode == null)
            return null;

        PropertiesEditorUI propertiesEditorUI = null;

        // The wait cursor is ended after the catch block, so it is cleared after normal runs and
        // after handled exceptions, but not after an Error.
        siteBuilderController.getStatusBar().beginWaitCursor();
        try
        {
            // Editing happens in a separate work session opened for the node.
            // sessionManager.getNode() is the working copy, not actualEditedNode.
            EditingNodeSessionManager sessionManager = new EditingNodeSessionManager(actualEditedNode, editNodeInteraction, siteBuilderController);

            CoreNode targetCoreNode = CoreNodeUtility.getTargetCoreNode(sessionManager.getNode());

            AffectedNodes affectedNodes = new AffectedNodes();

            // Read-only mode opens the editor in view-only form instead of refusing to open it.
            boolean isEditable = siteBuilderController.getFoundation().getRunMode().getRunMode() != RunMode.Mode.ReadOnly;

            PropertiesCoreNodeEditor propertiesEditor = createEditor(sessionManager.getNode(), targetCoreNode, isNewNode, sessionManager, isEditable, propertyEditorInteraction, affectedNodes);

            if (propertiesEditor != null)
            {
                if (editorObserver != null)
                    editorObserver.editingStarting(propertiesEditor);

                propertiesEditor.addPropertiesCoreNodeEditorObserver(new PropertiesCoreNodeEditor.PropertiesCoreNodeEditorObserver()
                {
                    @Override
                    public void editingComplete(CoreNode workingNode, AffectedNodes affectedNodes, boolean settingsWereSavedSuccessfully)
                    {
                        // Views are refreshed only after a successful save, because a failed save
                        // changes nothing in the main session.
                        if (!settingsWereSavedSuccessfully)
                            return;

                        CoreDataSession session = siteBuilderController.getFoundation().getDatabaseLord().getSession();
                        // The affected nodes are mapped into the main UI session, since the editor
                        // changed them in its own work session.
                        List<CoreNode> effectedNodesInSession = affectedNodes.getAffectedNodesInSession(session);

                        siteBuilderController.getTreeViewLord().updateNodes(effectedNodesInSession, true);
                        try
                        {
                            TreeView activeView = siteBuilderController.getTreeViewLord().getActiveView();
                            String rootTreeName = TreeProperties.getSourceTreeProperties(activeView.getRootNode().getCoreNode()).getDisplayName();
                            // A changed root display name updates the view title. This cast
                            // assumes the tree view lord is a ConfigSplitPane.
                            if (!activeView.getDisplayName().equals(rootTreeName))
                                ((ConfigSplitPane)siteBuilderController.getTreeViewLord()).viewSourceTreeNameChanged(activeView, rootTreeName);
                        }
                        catch (NullPointerException ignore)
                        {

                        }
                    }
                });

                propertiesEditorUI = PropertyEditorService.createPropertiesEditorUI(propertiesEditor, propertyEditorInteraction);

                if (propertiesEditorUI != null)
                    editNodeInteraction.edit(propertiesEditorUI);
            }
            else
            {
                // When no editor is created, the session opened for it is released here instead of
                // by the editor.
                sessionManager.cleanup();
            }
        }
        catch (Exception e)
        {
            // All exceptions are turned into a generic message, and the method then returns null
            // or whatever UI was already created.
            e.printStackTrace();
            editNodeInteraction.reportError("An unexpected internal error occurred. Failed to edit node.");
        }

        siteBuilderController.getStatusBar().endWaitCursor();

        return propertiesEditorUI;
    }

    /**
     * Get a PropertiesCoreNodeEditor object to be used by the PropertyEditorService to create a UI
     * for editing properties.
     *
     * @param actualEditedNode node in our filling session being editted.
     * @param targetCoreNode the target of the node in our filling session.
     * @param isNewNode true if the node is new.
     * @param sessionManager session manager for the open filling session.
     * @param editable true if the tree is editable
     * @param propertyEditorInteraction interaction for responding to external activities.
     * @param affectedNodes class that gather nodes that have changed.
     * @return the created properties core node editor, or null if the edit will not be made.
     */
    protected PropertiesCoreNodeEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode,
                                                    PropertiesEditorSessionManager sessionManager, boolean editable, PropertyEditorService.CreatePropertyEditorUIInteraction propertyEditorInteraction, AffectedNodes affectedNodes)
    {
        return PropertyEditorService.createPropertiesEditor(actualEditedNode, targetCoreNode, isNewNode, sessionManager, editable, propertyEditorInteraction, affectedNodes);
    }

    public interface EditNodeInteraction
    {
        /**
         * Edit the given UI to so that user can have it dismissed.
         *
         * @param propertiesEditorUI a UI for editing properties of nodes.
         */
        void edit(PropertiesEditorUI propertiesEditorUI);

        /**
         * Report an error message to the user.
         *
         * @param errorMessage an error message.
         */
        void reportError(String errorMessage);
    }

    /**
     * Observer of events from the editor.
     */
    public interface EditorObserver
    {
        void editingStarting(PropertiesCoreNodeEditor propertiesEditor);
    }

    /**
     * Session manager used for all property editing work. Opens a work session for the edited node and reports
     * errors through the edit node interaction.
     */
    public static class EditingNodeSessionManager extends CloseOnFailedSaveSessionManager
    {
        private CoreNode originallyEditedNode;
        private EditNodeInteraction editNodeInteraction;
        private SiteBuilderController siteBuilderController;

        public EditingNodeSessionManager(CoreNode originallyEditedNode, EditNodeInteraction editNodeInteraction, SiteBuilderController siteBuilderController)
        {
            this.originallyEditedNode = originallyEditedNode;
            this.editNodeInteraction = editNodeInteraction;
            this.siteBuilderController = siteBuilderController;

            // This runs the overridden createNewSession during construction, so the fields it
            // reads have to be set before this line.
            node = createInitialSessionAndNode();
        }

        @Override
        protected CoreNode createNewSession()
        {
            try
            {
                CoreDataSession workSession = CoreDataSession.open(siteBuilderController.getUserSession(),
                        1);

                // This finds the copy of the edited node in the new session. Changes made to it
                // stay out of the main session until they are saved.
                CoreNode workingNode = workSession.getCorrespondingCoreNode(originallyEditedNode);

                return workingNode;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                editNodeInteraction.reportError("An unexpected internal error occurred. Failed to edit node.");
                // A null return means the session could not be opened. The user has already been
                // told about the error at this point.
                return null;
            }
        }
    }
}
