/*
 * Menu action that jumps from an equipment node selected in the active tree view to its control
 * link, selecting and focusing that link in the opposing view. It observes both the menu and the
 * tree views: edit menu updates recompute its enabled state through determineState, while a change
 * of active view only enables or disables it.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.CJTrace;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewLord;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.MenuLord;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class FindControlLinkAction extends AbstractAction implements MenuLord.MenuObserver, TreeViewObserver {

    private static final CJTrace trace = new CJTrace(FindControlLinkAction.class);

    private ConfigMainFrame configMainFrame;

    /**
     * Registers with the menu and tree view observers on construction, so the enabled state
     * follows those events from the start.
     */
    public FindControlLinkAction(ConfigMainFrame configMainFrame) {
        super("Find Control Link");
        this.configMainFrame = configMainFrame;
        configMainFrame.getMenuLord().addMenuObserver(this, true);

        configMainFrame.getSiteBuilderController().getTreeViewLord().addTreeViewObserver(this, true);
        this.setEnabled(true);
        this.putValue(Action.NAME, "Find Control Link");
    }


    /**
     * Resolves the selection to its target node before the category check, and returns quietly
     * when nothing is selected or the category does not match; the cast depends on that check. A
     * missing link is only printed, leaving the selection unchanged.
     */
    public void actionPerformed(ActionEvent e) {
        CoreNode coreNode = configMainFrame.getSiteBuilderController().getTreeViewLord().getActiveView().getSelectedCoreNode();
        if (coreNode == null) {
            return;
        }

        try {
            coreNode = CoreNodeUtility.getTargetCoreNode(coreNode);
            if (!coreNode.isInCategory(8192)) {
                return;
            }
            coreNode = ((CoreEquipmentNode) coreNode).findMyControlLink();
            configMainFrame.getSiteBuilderController().getTreeViewLord().getOpposingActiveView().setSelectedCoreNode(coreNode);
            configMainFrame.getSiteBuilderController().getTreeViewLord().getOpposingActiveView().requestFocus();
        } catch (CoreNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Enables whenever some view is active, without the checks in determineState; the next
     * editMenuUpdated recomputes the full rule.
     */
    public void activeViewChanged(TreeView activeView) {
        if (activeView == null) {
            this.setEnabled(false);
        } else {
            this.setEnabled(true);
            this.putValue(Action.NAME, "Find Control Link");
        }
    }

    public void viewPopulated(TreeView view) {
    }

    public void treeSelectionChanged(TreeView tree) {
    }

    public void editMenuUpdated() {
        setEnabled(determineState());
    }

    /**
     * Returns false when the east view is the debug view, when either view is missing or when
     * nothing is selected; otherwise true only for a target node in the given category that is
     * attached to a control device.
     */
    public boolean determineState() {
        TreeView activeView = configMainFrame.getSiteBuilderController().getTreeViewLord().getActiveView();
        TreeView nonActiveView = configMainFrame.getSiteBuilderController().getTreeViewLord().getOpposingActiveView();
        TreeView rightView = configMainFrame.getSiteBuilderController().getTreeViewLord().getVisibleView(TreeViewLord.Side.East);

        if (rightView.toString().equals("Debug View")) {
            return false;
        } else if (activeView == null || nonActiveView == null) {
            return false;
        }

        CoreNode activeNode = activeView.getSelectedCoreNode();
        if (activeNode == null) {
            return false;
        }
        if (trace.general) {
            trace.info("determineState. Active tree type: " + activeView.getTreeType() + ". Non active tree type: " + nonActiveView.getTreeType() + ". Is in tree: " + activeNode.isInTree(nonActiveView.getTreeType()));
        }

        activeNode = CoreNodeUtility.getTargetCoreNode(activeNode);
        if (activeNode.isInCategory(2105344)) {
            CoreEquipmentNode coreEquipmentNode = (CoreEquipmentNode) activeNode;
            return coreEquipmentNode.isAttachedToControlDevice();
        }
        return false;
    }
}
