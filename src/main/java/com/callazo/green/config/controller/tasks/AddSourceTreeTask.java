/*
 * Keeps the views of user-definable source trees in step with the database and starts the dialog
 * that adds a new source tree. addSourceTree hands an AddSourceTreeEditor the main session and an
 * adapter that forwards errors and editor UIs to the caller's interaction and shows the view of
 * any newly added tree. enableSingleTree holds the rule for one tree root: a user-definable tree
 * has a view exactly when it carries custom tree properties, so views are created or removed to
 * match. enableUserDefineableSourceTreesAppropriately applies that rule to every tree root, or
 * removes all user-definable views when no database is loaded or one is unloading.
 */
package com.callazo.green.config.controller.tasks;

import com.callazo.green.commontree.TreeProperties;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.Task;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewLord;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.PropertyEditorService.CreatePropertyEditorInteraction;
import com.callazo.green.config.foundation.properties.PropertyEditorService.CreatePropertyEditorUIInteraction;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.services.sourcetree.AddSourceTreeEditor;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUI;

import java.util.List;

public class AddSourceTreeTask implements Task {
    private SiteBuilderController siteBuilderController;

    public AddSourceTreeTask(SiteBuilderController siteBuilderController){
        this.siteBuilderController = siteBuilderController;
    }

    /**
     * Does nothing in ReadOnly mode; otherwise the editor takes over the rest of the flow through
     * the adapter's callbacks.
     */
    public void addSourceTree(final EditNodePropertiesTask.EditNodeInteraction editNodeInteraction, final CreatePropertyEditorInteraction createPropertyEditorInteraction, final CreatePropertyEditorUIInteraction createPropertyEditorUIInteraction) {

        if( siteBuilderController.getFoundation().getRunMode().getRunMode() == RunMode.Mode.ReadOnly ) return;

        AddSourceTreeEditor editor = new AddSourceTreeEditor();
        TaskAddSourceTreeInteraction taskAddSourceTreeInteraction = new TaskAddSourceTreeInteraction(editNodeInteraction, createPropertyEditorUIInteraction);
        editor.initialize(siteBuilderController.getFoundation().getDatabaseLord().getSession(), taskAddSourceTreeInteraction, createPropertyEditorInteraction);
    }



    /**
     * Adapter between the source-tree editor and the task: errors and property editors go to the
     * caller's interaction, and new trees get their views created here.
     */
    private class TaskAddSourceTreeInteraction implements AddSourceTreeEditor.AddSourceTreeInteraction {
        private EditNodePropertiesTask.EditNodeInteraction editNodeInteraction;
        private CreatePropertyEditorUIInteraction createPropertyEditorUIInteraction;

        TaskAddSourceTreeInteraction(EditNodePropertiesTask.EditNodeInteraction editNodeInteraction, CreatePropertyEditorUIInteraction createPropertyEditorUIInteraction) {
            this.editNodeInteraction = editNodeInteraction;
            this.createPropertyEditorUIInteraction = createPropertyEditorUIInteraction;
        }

        public void reportError(String error) {
            editNodeInteraction.reportError(error);
        }

        public void editSourceRules(PropertiesCoreNodeEditor propertiesEditor) {
            PropertiesEditorUI propertiesEditorUI =  PropertyEditorService.createPropertiesEditorUI(propertiesEditor, createPropertyEditorUIInteraction);
            // A null UI means there is nothing to show, so edit is skipped.
            if (propertiesEditorUI != null) editNodeInteraction.edit(propertiesEditorUI);
        }

        public void newSourceTreeAdded(CoreNode sourceTreeRoot) {
            // The view is filled from the main session before it is made active, so the new tree
            // appears with its content; a null view (tree not user-definable or without
            // properties) changes nothing.
            TreeView treeView = enableSingleTree(sourceTreeRoot);
            if( treeView != null ) {
                treeView.populateTree(siteBuilderController.getFoundation().getDatabaseLord().getSession());
                siteBuilderController.getTreeViewLord().setActiveView(treeView);
            }
        }
    }


    public void enableUserDefineableSourceTreesAppropriately() {
        // With no loaded database, or one being unloaded, tree roots cannot be read, so every
        // user-definable view is dropped instead.
        if( ! siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded() ||
            siteBuilderController.getFoundation().getDatabaseLord().isUnloading())
        {
            removeAllUserDefinableTrees();
            return;
        }

        CoreNode[] trees = TreeType.getTreeRootCoreNodes(siteBuilderController.getFoundation().getDatabaseLord().getSession());
        for (CoreNode tree : trees) {
            enableSingleTree(tree);
        }
    }

    /**
     * Returns the view that should exist for the root, or null; trees that are not user-definable
     * are ignored and their views are left as they are.
     */
    private TreeView enableSingleTree(CoreNode sourceTreeRoot) {
        if( ! TreeType.isUserDefineable(sourceTreeRoot.getTreeType()) ) return null;

        TreeProperties viewAttributes = TreeProperties.readCustomSourceTreeProperties(sourceTreeRoot);
        TreeViewLord treeViewLord = siteBuilderController.getTreeViewLord();

        TreeView treeView = treeViewLord.getTreeView(sourceTreeRoot.getTreeType());
        if( treeView != null ){
            // An existing view whose tree has lost its custom properties is removed, and null is
            // returned.
            if( viewAttributes == null ){
                treeViewLord.removeView(treeView);
                treeView = null;
            }
        }else{
            if( viewAttributes != null ){
                // New user-definable views are always placed on the East side.
                treeView = treeViewLord.createView(TreeViewLord.Side.East, viewAttributes);
            }
        }
        return treeView;
    }

    private void removeAllUserDefinableTrees() {
        List<TreeView> list = siteBuilderController.getTreeViewLord().getAllTreeViews();

        for (TreeView treeView : list) {
            // Built-in tree views are kept; only user-definable ones are removed.
            if( ! TreeType.isUserDefineable(treeView.getTreeType()) ) continue;
            siteBuilderController.getTreeViewLord().removeView(treeView);
        }
    }


}
