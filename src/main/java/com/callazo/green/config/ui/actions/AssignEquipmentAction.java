/*
 * Runs equipment assignment through AssignEquipmentTask and reports the outcome with dialogs: a
 * plain error message, or a list of failed assignments. The action also registers itself as an
 * observer of the menu lord and the run mode. On every edit-menu or run-mode notification, it asks
 * the task whether an assignment is currently available and rewrites its own label to match.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.commontree.AssignmentFailure;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.tasks.AssignEquipmentTask;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.FailedAssignmentsDialog;
import com.callazo.green.config.ui.MenuLord;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Assigns equipment and reports errors and failed assignments to the user.
 */

public class AssignEquipmentAction extends AbstractAction implements RunMode.RunModeObserver, MenuLord.MenuObserver,
                                                                     AbstractEnableDisableLord.Enableable {

    private ConfigMainFrame configMainFrame;
    private AssignEquipmentTask assignEquipmentTask;

    public AssignEquipmentAction(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController) {
        super("Assign Equipment");
        this.configMainFrame = configMainFrame;
        // The task is assigned before the observer registrations below. As a result, updateState
        // already has a task if a notification arrives while the constructor is still running.
        this.assignEquipmentTask = siteBuilderController.getTaskLord().getTask(AssignEquipmentTask.class);
        configMainFrame.getMenuLord().addMenuObserver(this, true);
        siteBuilderController.getFoundation().getRunMode().addRunModeObserver(this, true);
    }

    public void actionPerformed(ActionEvent e) {
        assignEquipmentTask.assignEquiment(new AssignEquipmentTask.AssignEquipmentInteraction() {
            @Override
            public void reportError(String errorMessage) {
                JOptionPane.showMessageDialog(configMainFrame.getWindow(), errorMessage, "Unable to Assign Equipment", JOptionPane.ERROR_MESSAGE);
            }

            @Override
            public void reportFailedAssignments(List<AssignmentFailure> failedAssignments) {
                // An empty failure list means every assignment succeeded, so no dialog is shown in
                // that case.
                if (failedAssignments.isEmpty()) return;
                FailedAssignmentsDialog dialog = new FailedAssignmentsDialog(configMainFrame.getWindow());
                dialog.show(failedAssignments);
            }
        });
    }

    @Override
    public void editMenuUpdated() {
        updateState();
    }

    @Override
    public void runModeChanged(RunMode.Mode newMode) {
        updateState();
    }

    private void updateState() {
        // The failure callback ignores its arguments, so only the boolean result is used here and
        // the per-node reasons are dropped.
        boolean isValid = assignEquipmentTask.isAssignmentAvailable((nodeBeingAssigned, reasonForFailure) -> {});

        // Only the NAME value changes; the enabled state is left untouched. The action therefore
        // stays clickable under either label, and clicking it runs the task, which reports any
        // problem through reportError.
        if (!isValid) {
            putValue(Action.NAME, "Assign Equipment (Invalid Assignment. Click for details.)");
        } else {
            putValue(Action.NAME, "Assign Equipment");
        }
    }



}
