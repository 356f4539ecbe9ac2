/*
 * Adds a user-defined source tree from a menu action. When the action fires, it fetches the
 * AddSourceTreeTask from the controller's task lord and runs it with Swing interactions built
 * around the main frame. The frame and controller are stored at construction, and nothing is kept
 * between invocations.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.tasks.AddSourceTreeTask;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.CreatePropertyEditorSwingUIInteraction;
import com.callazo.green.config.ui.EditNodeSwingInteraction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AddUserDefineableSourceTreeAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
    private ConfigMainFrame configMainFrame;

    private SiteBuilderController siteBuilderController;

    public AddUserDefineableSourceTreeAction(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController)
    {
        super("Add Custom Source Tree");
        this.configMainFrame = configMainFrame;
        this.siteBuilderController = siteBuilderController;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The task is looked up on every click instead of being cached in the constructor.
        AddSourceTreeTask addSourceTreeTask = siteBuilderController.getTaskLord().getTask(AddSourceTreeTask.class);
        EditNodeSwingInteraction editNodeSwingInteraction = new EditNodeSwingInteraction(configMainFrame.getWindow(),
                                                                                         configMainFrame);
        CreatePropertyEditorSwingUIInteraction createPropertyEditorSwingUIInteraction =
                new CreatePropertyEditorSwingUIInteraction(configMainFrame, editNodeSwingInteraction);
        // The same property-editor interaction is passed for both the second and third parameters,
        // so it fills both roles. It wraps the edit-node interaction created above, so all three
        // arguments share that one edit-node interaction.
        addSourceTreeTask.addSourceTree(editNodeSwingInteraction,
                                        createPropertyEditorSwingUIInteraction,
                                        createPropertyEditorSwingUIInteraction);
    }

}
