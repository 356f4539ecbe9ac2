/*
 * Resets the selected equipment to its control program definition defaults after the user confirms
 * a warning. The work runs in a SwingWorker. Each node gets its own freshly opened session, where
 * it is reverted and committed. Every node and link sharing its definition is then collected in
 * one AffectedNodes. When the worker finishes, those nodes are mapped into the main session and
 * the tree views are refreshed. The enabled state is recomputed by determineState on construction,
 * on each edit-menu update and on each run-mode change.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewLord;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.services.ControlProgramService;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.MenuLord;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class SetDefinitionDefaultsAction extends AbstractAction
	implements RunMode.RunModeObserver, MenuLord.MenuObserver
{

	/**
	 * Guards the diagnostic messages below; they are written only when trace.general is set.
	 */
	private final static CJTrace trace = new CJTrace(SetDefinitionDefaultsAction.class);
	private ConfigMainFrame configMainFrame;
	private SiteBuilderController siteBuilderController;

	/**
	 * Creates a new <code>SetDefinitionDefaultsAction</code>.
	 * @param configMainFrame The application "main".
	 *
	 */
	public SetDefinitionDefaultsAction(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController)
	{
		super("Reset to Control Program Defaults");
		this.configMainFrame = configMainFrame;
		this.siteBuilderController = siteBuilderController;
		// Registers for menu and run-mode events before computing the initial enabled state.
		configMainFrame.getMenuLord().addMenuObserver(this, true);
		siteBuilderController.getFoundation().getRunMode().addRunModeObserver(this, true);
		setEnabled(determineState());
	}
	/**
	 * Text shown in the status bar while the reset runs; a subclass can override it.
	 */
	protected String getStatusText()
	{
		return "Setting Control Program Defaults...";
	}

	public void actionPerformed(ActionEvent e) 
	{

	    // Index 0 is "OK"; choosing Cancel gives 1 and closing the dialog gives -1, so only OK
	    // proceeds.
	    Object[] options = {"OK","Cancel"};
	    int result = JOptionPane.showOptionDialog(configMainFrame.getWindow(),
	                                      "This will reset all properties of this equipment to their default values. " +
	                                      	"Any changes will be lost. Continue?",
	                                      "Warning",
	                                      JOptionPane.DEFAULT_OPTION,
	                                        JOptionPane.WARNING_MESSAGE,
	                                        null,
	                                        options,
	                                        options[0]);

    	if (result == 0) 
    	{
    		List<CoreNode> selectedCoreNodes = siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNodes();
    		doSetDefinitionDefaults(selectedCoreNodes);
    	}
   
	}

	public void doSetDefinitionDefaults(List<CoreNode> coreNodesList)
	{
		// A null list only writes a trace message, and no reset happens.
		if( coreNodesList == null )
		{
			if( trace.general ) trace.info("Error getting selected nodes! (method: actionPerformed)");
			return;
		}
		
		// Pending edits in the main session are committed before the worker starts and before the
		// separate working sessions are opened.
		siteBuilderController.getFoundation().getDatabaseLord().getSession().commit();
		siteBuilderController.getStatusBar().beginWaitCursor();
		siteBuilderController.getStatusBar().setStatusText(getStatusText());
		// The list is handed to the worker's constructor and read back as myObject inside
		// construct.
		SwingWorker worker = new SwingWorker(coreNodesList) 
		{
			public Object construct() 
			{
				AffectedNodes affectedNodes = new AffectedNodes();
				List<CoreNode> coreNodesList = (List<CoreNode>)myObject;
				// Nodes are reset one at a time, and every call adds to the same AffectedNodes.
				for(int i = 0; i < coreNodesList.size(); i ++)
				{
					CoreNode node = coreNodesList.get(i);
					internalSetDefinition(node, affectedNodes);
				}
				return affectedNodes;
			}
			public void finished()
			{
				// getValue returns the AffectedNodes built in construct.
				AffectedNodes affectedNodes = (AffectedNodes)getValue();
				// The affected nodes are mapped into the main session before the tree views are
				// asked to update them.
				List<CoreNode> nodesInOurSession = affectedNodes.getAffectedNodesInSession(siteBuilderController.getFoundation().getDatabaseLord().getSession());
				siteBuilderController.getTreeViewLord().updateNodes(nodesInOurSession);
				siteBuilderController.getStatusBar().endWaitCursor();
				siteBuilderController.getStatusBar().displayIdleStatusText();
			}
		};
		worker.start();
	}

	private void internalSetDefinition(CoreNode node, AffectedNodes affectedNodes)
	{
		CoreDataSession workingSession = null;
		try
		{
			// Opens a separate session for this node alone; the finally block closes it whether
			// the reset succeeds or throws.
			workingSession = 	DatabaseLord.open(siteBuilderController.getUserSession(), 37);
			// Finds this node's counterpart in the working session and treats it as equipment.
			CoreEquipmentNode workingCoreNode = 	(CoreEquipmentNode)workingSession.getCorrespondingCoreNode(node);
			// Phantom nodes are never reverted. A non-Gen5 device is reverted. A Gen5 device is
			// reverted only when it is outside the given category.
			if( (!workingCoreNode.isPhantom() ) 
				&& (!workingCoreNode.isGen5Device() 
				|| workingCoreNode.isGen5Device() && !workingCoreNode.isInCategory(3145728)) )
				workingCoreNode.revertToDefinition();
			// The commit runs even when the condition above skipped the revert.
			workingSession.commit();

			// Collects every node and link that uses the same definition, so all of them get
			// refreshed, not only the one reset.
			List<CoreNode> allNodesWithDefinition = ControlProgramService.getAllNodesAndLinksWithDefinition(workingSession,
					workingCoreNode.getDefinitionName());
			affectedNodes.addAffectedNodes(allNodesWithDefinition);
			// Moves the accumulated set, including nodes from earlier iterations, into the
			// original node's session before the working session closes.
			affectedNodes.convertToSession(node.getSession());
		}
		catch (CoreDatabaseException e)
		{
			// The failure is logged and the worker carries on with the next node.
			CJProduct.logFault("Exception happened while resetting control program to definition defaults.", e);
		}
		finally
		{
			if( workingSession != null )
				workingSession.close();
		}
	}

	/**
	 * Recomputed whenever the edit menu refreshes, so the state follows the current selection.
	 */
	public void editMenuUpdated()
    {
		setEnabled(determineState());
    }

	public void runModeChanged(RunMode.Mode newMode)
	{
		/* Read-Only or Edit mode has changed, therefore re-compute the enabled state */
		setEnabled(determineState());
	}

	/**
	 * Returns true only when not read-only, both east and west views are visible, and the active
	 * view's selection holds a qualifying node. Example: both views shown, active view west,
	 * selection [plain node, non-phantom equipment in the first category] gives true on the second
	 * node. With only one view visible it gives false, whatever is selected.
	 */
	public boolean determineState()
	{
		if( siteBuilderController.getFoundation().getRunMode().isReadOnly() )
			return false;

		/* Initial state should be set to assume false. */
		boolean isEnabled = false;

		TreeView rightSideView = siteBuilderController.getTreeViewLord().getVisibleView(TreeViewLord.Side.East);
		TreeView leftSideView = siteBuilderController.getTreeViewLord().getVisibleView(TreeViewLord.Side.West);

		if(rightSideView != null && leftSideView != null)
		{
			// Both tree views are visible, so look at the selection of the active one.
			TreeView activeView = siteBuilderController.getTreeViewLord().getActiveView();
			List<CoreNode> selectedCoreNodes;
			// If the active view is not the west view, the east view's selection is used.
			if(activeView == leftSideView)
			    selectedCoreNodes = leftSideView.getSelectedCoreNodes();
			else
			    selectedCoreNodes = rightSideView.getSelectedCoreNodes();
			// The loop stops at the first qualifying node.
			for(int index = 0; index < selectedCoreNodes.size() && !isEnabled; index++)
			{
				CoreNode node = selectedCoreNodes.get(index);
				// The cast to CoreEquipmentNode is reached only after the first category test
				// passes; nodes in the second category qualify without a phantom check.
				if (node.isInCategory(2105344) && !(((CoreEquipmentNode)node).isPhantom()))
				{
					isEnabled = true;
				}
				else if (node.isInCategory(1048576))
				{
					isEnabled = true;
				}
			}
		}
		
		if( trace.general )
		{	
			if( isEnabled )
				trace.info("Set Definition Defaults Enabled");
			else
				trace.info("Set Definition Defaults Disabled");
		}

		return isEnabled;
	}
}
