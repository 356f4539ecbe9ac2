package com.callazo.green.config.ui.actions.node;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.controller.tasks.HierarchicalServerTask;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.ui.ConfigMainFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action triggered by "Add Parent System Link Above..." menu item.
 *
 */
public class AddNavLinkAboveAction extends AbstractAction implements RunMode.RunModeObserver, TreeViewObserver {

    private ConfigMainFrame configMainFrame = null;
    private HierarchicalServerTask hierarchicalServerTask;

    /**
     * Enabled state follows whether the task can add an HS tree, refreshed on every tree or run
     * mode change.
     */
    public AddNavLinkAboveAction(ConfigMainFrame configMainFrame){
        super("Add Parent System Link Above...");
        this.configMainFrame = configMainFrame;
        SiteBuilderController siteBuilderController =
                configMainFrame.getSiteBuilderController();
        // The enabled state is kept up to date by the observer callbacks.
        siteBuilderController.getTreeViewLord().addTreeViewObserver(this, true);
        // The true flag on both registrations is passed the same way in DeleteHSTreeAction, which
        // also sets its enabled state only through these callbacks.
        siteBuilderController.getFoundation().getRunMode().addRunModeObserver(this, true);

        // Cached for enableAppropriately, which runs on every observer callback.
        hierarchicalServerTask = siteBuilderController.getTaskLord().getTask(HierarchicalServerTask.class);
    }

    /**
     * Asks the HierarchicalServerTask to add a new HS tree.
     *
     * The Swing interactions passed along create the dialogs and handle UI interaction.
     *
     * @param e The event that results in this method being invoked (not actually used, but
     * required for signaturing reasons).
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Looks the task up again rather than using the cached field; both come from the same task
        // lord.
        HierarchicalServerTask hierarchicalServerTask = configMainFrame.getSiteBuilderController().getTaskLord().getTask(HierarchicalServerTask.class);
        hierarchicalServerTask.addHSTree(configMainFrame.getEditNodeSwingInteractionWithDialogAsChildOfMainFrame(), configMainFrame.getCreatePropertyEditorSwingUIInteraction());
    }

    @Override
    public void viewPopulated(TreeView view) {
        enableAppropriately();
    }

    @Override
    public void activeViewChanged(TreeView activeView) {
        enableAppropriately();
    }

    @Override
    public void runModeChanged(RunMode.Mode newMode) {
        enableAppropriately();
    }

    @Override
    public void treeSelectionChanged(TreeView tree) {
        enableAppropriately();
    }


    /**
     * Must stay cheap: it runs on each selection change.
     */
    private void enableAppropriately(){
        setEnabled(hierarchicalServerTask.isAddHSTreeAvailable());
    }

}
