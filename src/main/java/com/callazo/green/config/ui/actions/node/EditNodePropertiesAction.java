/*
 * Swing menu action labelled "Properties..." that, when fired from the UI or called directly
 * through execute, fetches the node-properties task from the main frame's controller and has it
 * edit the selected nodes.
 */
package com.callazo.green.config.ui.actions.node;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.Task;
import com.callazo.green.config.controller.tasks.EditNodePropertiesTask;
import com.callazo.green.config.ui.ConfigMainFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class EditNodePropertiesAction extends AbstractAction implements AbstractEnableDisableLord.Enableable, Task
{
    private ConfigMainFrame configMainFrame;


    public EditNodePropertiesAction(ConfigMainFrame configMainFrame)
    {
        super("Properties...");
        this.configMainFrame = configMainFrame;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        execute();
    }

    public void execute()
    {
        // The lookup happens on each call, and the frame provides the dialog interaction parented
        // to itself plus the property-editor UI interaction.
        EditNodePropertiesTask task = configMainFrame.getSiteBuilderController().getTaskLord().getTask(EditNodePropertiesTask.class);
        task.editSelectedNodesProperties(configMainFrame.getEditNodeSwingInteractionWithDialogAsChildOfMainFrame(), configMainFrame.getCreatePropertyEditorSwingUIInteraction());
    }


}
