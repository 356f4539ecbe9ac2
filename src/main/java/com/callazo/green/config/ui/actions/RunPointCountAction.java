/*
 * Opens the point-count dialog for the active tree view, counting either from the selected node or
 * from the whole tree's root. The constructor's label picks the scope, and the dialog is given the
 * main frame and its window.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.ConfigPointCountDialog;
import com.callazo.green.core.data.CoreNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RunPointCountAction extends AbstractAction implements AbstractEnableDisableLord.Enableable {
   private ConfigMainFrame configMainFrame;
   private boolean isGlobal;

    /**
     * Creates a new <code>RunPointCountAction</code>.
     *
     */
    public RunPointCountAction(ConfigMainFrame configMainFrame,String resourceString) {
        super(resourceString);
        this.configMainFrame = configMainFrame;
        // Only the exact label "Run Point Count" gives a selection-based count; any other label,
        // for example "Run Point Count All", makes it global.
        isGlobal = !resourceString.equals("Run Point Count");
    }
    public void actionPerformed(ActionEvent e) {
         // The controller is reached through the main frame, and with no active view the click
         // does nothing.
         TreeView view = configMainFrame.getSiteBuilderController().getTreeViewLord().getActiveView();

         if (view != null) {
        	 CoreNode nodeToStartCountFrom = view.getSelectedCoreNode();
        	 if (!isGlobal) {
        		 nodeToStartCountFrom = view.getSelectedCoreNode();
        	 } else {
        		 // Global scope starts from the root tree node's CoreNode.
        		 nodeToStartCountFrom = view.getRootNode().getCoreNode();
        	 }
        	 
        	 ConfigPointCountDialog pointCountDialog = new ConfigPointCountDialog(configMainFrame, configMainFrame.getWindow() ,nodeToStartCountFrom);
        	 pointCountDialog.showDialog();


        	
         }
    }
}
