/*
 * A Swing action that reapplies source tree rules to the selected reference node. It asks whether
 * values and Tot/Min/Max/Avg lists should be cleared first, then passes that answer to
 * SourceTreeService through an interaction object that also shows the service's errors. Afterwards
 * it refreshes the tree views, commits the session and ends the wait cursor.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreReferenceNode;
import com.callazo.green.sourcetree.ReapplySourceTreeRulesInteraction;
import com.callazo.green.sourcetree.SourceTreeService;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class ReapplySourceTreeRulesAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{

    private SiteBuilderController siteBuilderController;

    private Window parent;

    public ReapplySourceTreeRulesAction(Window parent, final SiteBuilderController siteBuilderController)
    {
        super("Reapply Source Tree Rules");
        this.parent = parent;
        this.siteBuilderController = siteBuilderController;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Expects an active view; the selected core node may be null, which doReapply ignores.
        CoreNode selectedCoreNode = siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNode();
        doReapply(selectedCoreNode);
    }

    public boolean doReapply(CoreNode selectedNode)
    {
        // Only nodes of type 3 are handled, and they are cast to CoreReferenceNode; any other node
        // returns without effect.
        if (selectedNode != null && (selectedNode.getNodeType() == 3))
        {
            CoreReferenceNode referenceNode = (CoreReferenceNode) selectedNode;
            siteBuilderController.getStatusBar().beginWaitCursor();
            Object[] options = {"Yes",  "No", "Cancel"};
            int buttonPressed = JOptionPane.showOptionDialog(parent, "Would you like to clear all values and Tot/Min/Max/Avg lists before reapplying?",
                    "Reapply Source Rules", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, "No");

            // Yes (0) reapplies with clearing and No (1) without it; Cancel, or closing the dialog
            // (-1), skips the reapply but still refreshes, commits and ends the wait cursor.
            if (buttonPressed == 0 || buttonPressed == 1)
                new SourceTreeService().reapplyRulesForNode(referenceNode, new ReapplySourceTreeRulesInteractionImpl(buttonPressed == 0));

            siteBuilderController.getTreeViewLord().visuallyUpdate();
            siteBuilderController.getFoundation().getDatabaseLord().getSession().commit();
            siteBuilderController.getStatusBar().endWaitCursor();
        }
        // Returns true in every case, whether or not anything was reapplied.
        return true;
    }

    /**
     * Carries the user's clear choice to the service and shows its errors as dialogs owned by
     * parent.
     */
    private class ReapplySourceTreeRulesInteractionImpl implements ReapplySourceTreeRulesInteraction
    {
        private boolean shouldClearRules;

        private ReapplySourceTreeRulesInteractionImpl(boolean shouldClearRules)
        {
            this.shouldClearRules = shouldClearRules;
        }

        public void reportError(Exception e)
        {
            JOptionPane.showMessageDialog(parent, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        public boolean shouldClearRules()
        {
            return shouldClearRules;
        }
    }
}
