/*
 * Swing menu action labelled "Properties (Debug)..." that, whether fired from the UI or called
 * directly through execute, fetches the debug node-properties task from the main frame's
 * controller and asks it to edit the currently selected nodes.
 */
package com.callazo.green.config.ui.actions.node;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.Task;
import com.callazo.green.config.controller.tasks.EditDebugNodePropertiesTask;
import com.callazo.green.config.ui.ConfigMainFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class EditDebugNodePropertiesAction extends AbstractAction implements AbstractEnableDisableLord.Enableable, Task
{
    private ConfigMainFrame configMainFrame;


    public EditDebugNodePropertiesAction(ConfigMainFrame configMainFrame)
    {
        super("Properties (Debug)...");
        this.configMainFrame = configMainFrame;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        execute();
    }

    public void execute()
    {
        // The task is looked up on every call, and the frame provides both interactions: the
        // edit-node dialog parented to the main frame, and the property-editor UI.
        EditDebugNodePropertiesTask task = configMainFrame.getSiteBuilderController().getTaskLord().getTask(EditDebugNodePropertiesTask.class);
        task.editSelectedNodesProperties(configMainFrame.getEditNodeSwingInteractionWithDialogAsChildOfMainFrame(), configMainFrame.getCreatePropertyEditorSwingUIInteraction());
    }


}
