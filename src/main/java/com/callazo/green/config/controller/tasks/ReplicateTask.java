/*
 * Starts node replication for the selected node in the active tree view and hands the resulting
 * editor to a UI callback chosen by its concrete type. beginReplication returns null unless a
 * database is loaded and a node is selected; otherwise it delegates to ReplicateNodeService. Its
 * BasicReplicationEditor is then meant for correlateUIEditors, which dispatches on the exact
 * runtime class to one of six overloads of
 * ReplicationEditorInteraction.promptForReplicationInformation.
 */
package com.callazo.green.config.controller.tasks;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.Task;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.foundation.services.replication.BasicReplicationEditor;
import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.config.foundation.services.replication.editors.DeviceOnIPNetworkReplicationPropertyEditor;
import com.callazo.green.config.foundation.services.replication.editors.DeviceOnNonIPNetworkReplicationPropertyEditor;
import com.callazo.green.config.foundation.services.replication.editors.DeviceOnVMacNetworkReplicationPropertyEditor;
import com.callazo.green.config.foundation.services.replication.editors.DeviceUsingDynamicAddressReplicationPropertyEditor;
import com.callazo.green.config.foundation.services.replication.editors.EquipmentReplicationPropertyEditor;
import com.callazo.green.config.foundation.services.replication.editors.PlainNodeReplicationPropertyEditor;
import com.callazo.green.core.data.CoreNode;

public class ReplicateTask implements Task {
    private SiteBuilderController siteBuilderController;

    public ReplicateTask(SiteBuilderController siteBuilderController) {
        this.siteBuilderController = siteBuilderController;
    }

    /**
     * Null covers three cases: no loaded database, no active view, or no selected node. Callers
     * must check for it before calling correlateUIEditors, which calls getClass on the editor.
     */
    public BasicReplicationEditor beginReplication(ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        if (!siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded()) {
            return null;
        }
        TreeView activeView = siteBuilderController.getTreeViewLord().getActiveView();
        if (activeView == null) {
            return null;
        }
        CoreNode selectedCoreNode = activeView.getSelectedCoreNode();
        if (selectedCoreNode == null) {
            return null;
        }

        return ReplicateNodeService.beginReplication(selectedCoreNode, replicationInteraction);
    }

    /**
     * Uses == on getClass, so a subclass of a listed editor matches no branch and falls to the
     * unknown case. Each cast fixes which overload is chosen at compile time.
     */
    public void correlateUIEditors(BasicReplicationEditor editor, ReplicationEditorInteraction editorInteraction) {
        if (editor.getClass() == PlainNodeReplicationPropertyEditor.class) {
            editorInteraction.promptForReplicationInformation((PlainNodeReplicationPropertyEditor) editor);
        } else if (editor.getClass() == EquipmentReplicationPropertyEditor.class) {
            editorInteraction.promptForReplicationInformation((EquipmentReplicationPropertyEditor) editor);
        } else if (editor.getClass() == DeviceUsingDynamicAddressReplicationPropertyEditor.class) {
            editorInteraction.promptForReplicationInformation((DeviceUsingDynamicAddressReplicationPropertyEditor) editor);
        } else if (editor.getClass() == DeviceOnIPNetworkReplicationPropertyEditor.class) {
            editorInteraction.promptForReplicationInformation((DeviceOnIPNetworkReplicationPropertyEditor) editor);
        } else if (editor.getClass() == DeviceOnNonIPNetworkReplicationPropertyEditor.class) {
            editorInteraction.promptForReplicationInformation((DeviceOnNonIPNetworkReplicationPropertyEditor) editor);
        } else if (editor.getClass() == DeviceOnVMacNetworkReplicationPropertyEditor.class) {
            editorInteraction.promptForReplicationInformation((DeviceOnVMacNetworkReplicationPropertyEditor) editor);
        } else {
            // An unmatched editor is only printed to standard output; no prompt is shown and no
            // exception is thrown.
            System.out.println("Unknown editor: " + editor.getClass().getSimpleName());
        }
    }

    /**
     * Has one overload per concrete editor type. Overloads are resolved from the static argument
     * type, which is why correlateUIEditors casts before each call.
     */
    public interface ReplicationEditorInteraction {
        void promptForReplicationInformation(PlainNodeReplicationPropertyEditor replicationPropertyEditor);

        void promptForReplicationInformation(EquipmentReplicationPropertyEditor replicationPropertyEditor);

        void promptForReplicationInformation(DeviceUsingDynamicAddressReplicationPropertyEditor replicationPropertyEditor);

        void promptForReplicationInformation(DeviceOnIPNetworkReplicationPropertyEditor replicationPropertyEditor);

        void promptForReplicationInformation(DeviceOnNonIPNetworkReplicationPropertyEditor replicationPropertyEditor);

        void promptForReplicationInformation(DeviceOnVMacNetworkReplicationPropertyEditor replicationPropertyEditor);
    }
}
