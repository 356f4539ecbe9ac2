/*
 * Unassigns equipment from the nodes selected in the active tree by passing them to an
 * EquipmentHelper along with a callback. Before the nodes are unassigned, the callback refreshes
 * the target nodes that SiteBuilderUtility derives from them and tells the tree-view lord that the
 * selected nodes are deleted. Any reported error is shown in an error message dialog.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.sourcetree.AttachEquipmentDetachInteraction;
import com.callazo.green.sourcetree.EquipmentHelper;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class UnassignEquipmentAction extends AbstractAction implements AbstractEnableDisableLord.Enableable {
    private SiteBuilderController siteBuilderController;
    private Window parent;

    public UnassignEquipmentAction(Window parent, SiteBuilderController siteBuilderController) {
        super("Unassign Equipment");
        this.parent = parent;
        this.siteBuilderController = siteBuilderController;
    }

    public void actionPerformed(ActionEvent e) {
        TreeView detachFromTree = siteBuilderController.getTreeViewLord().getActiveView();
        // In a tree of type 1 the action returns without touching the selection.
        if (detachFromTree.getTreeType() == 1)
            return;
        java.util.List<CoreNode> selectedNodes = detachFromTree.getSelectedCoreNodes();

        EquipmentHelper helper = new EquipmentHelper();

        helper.detach(selectedNodes, new AttachEquipmentDetachInteraction() {
            public void nodesAboutToBeUnassigned(List<CoreNode> nodes) {
                // The target nodes are refreshed first, then the selected nodes are reported as
                // deleted to the views.
                siteBuilderController.getTreeViewLord().updateNodes(SiteBuilderUtility.getTargetCoreNodes(nodes));
                siteBuilderController.getTreeViewLord().nodesDeleted(nodes);
            }

            public void reportError(String errorMessage) {
                // The dialog is parented to the stored window.
                JOptionPane.showMessageDialog(parent,errorMessage, "Error",JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
