/*
 * Generic menu action that carries a node kind and a label. On click it looks up the AddNodeTask
 * and asks it to add a node of that kind. It supplies the main frame's edit-node dialog
 * interaction and property editor interaction for any user input. The add actions in this package
 * only choose the kind and the label.
 */
package com.callazo.green.config.ui.actions.node;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.tasks.AddNodeTask;
import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.ui.ConfigMainFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that asks the AddNodeTask to add a node of the given kind.
 */
public class BasicAddNodeAction extends AbstractAction implements AbstractEnableDisableLord.Enableable {

    private NodeInfo nodeInfo = null;
    private ConfigMainFrame configMainFrame = null;

    public BasicAddNodeAction(NodeInfo nodeInfo, String displayName, ConfigMainFrame configMainFrame){
        super(displayName);
        this.nodeInfo = nodeInfo;
        this.configMainFrame = configMainFrame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The task is looked up on every click rather than cached at construction.
        AddNodeTask addNodeTask = configMainFrame.getSiteBuilderController().getTaskLord().getTask(AddNodeTask.class);
        addNodeTask.addNode(nodeInfo, configMainFrame.getEditNodeSwingInteractionWithDialogAsChildOfMainFrame(), configMainFrame.getCreatePropertyEditorSwingUIInteraction());
    }
}
