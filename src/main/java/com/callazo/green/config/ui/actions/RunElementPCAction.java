/*
 * Opens the element point-check dialog for the active tree view. It starts counting either from
 * the selected node or from the view's root, depending on the menu label the action was built
 * with. A label equal to the all-geo resource string makes the action global.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.ui.ConfigElementPCDialog;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.core.data.CoreNode;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RunElementPCAction extends AbstractAction implements AbstractEnableDisableLord.Enableable {
	   private SiteBuilderController siteBuilderController;
	   private Window parent;
	   /**
	    * True when the count should start at the tree root rather than at the selection.
	    */
	   private boolean isGlobal = false;

	    /**
	     * Creates a new <code>RunElementPCAction</code>.
	     *
	     */
	    public RunElementPCAction(Window parent, SiteBuilderController siteBuilderController, String resourceString) {
	        super(resourceString);
	        this.parent = parent;
	        this.siteBuilderController = siteBuilderController;
	        // The scope comes from the label; for example, building the action with
	        // IDS_MENU_EDIT_ELEMENT_PC_ALL_GEO makes every run start at the root.
	        isGlobal = resourceString.equals(ConfigResource.IDS_MENU_EDIT_ELEMENT_PC_ALL_GEO);
	    }
	    public void actionPerformed(ActionEvent e) {
	         // With no active view the click does nothing.
	         TreeView view = siteBuilderController.getTreeViewLord().getActiveView();

	         if (view != null) {
	        	 CoreNode nodeToStartCountFrom = view.getSelectedCoreNode();
	        	 // Local scope counts from the selection; global scope takes the root tree node's
	        	 // CoreNode.
	        	 if (!isGlobal) {
	        		 nodeToStartCountFrom = view.getSelectedCoreNode();
	        	 } else {
	        		 nodeToStartCountFrom = view.getRootNode().getCoreNode();
	        	 }
	        	 
	        	 ConfigElementPCDialog pointCheckDialog = new ConfigElementPCDialog(siteBuilderController, nodeToStartCountFrom);
	        	 pointCheckDialog.show(parent);


	         }
	    }
}
