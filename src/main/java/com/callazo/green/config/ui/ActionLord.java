/*
 * Builds one Swing action per command of the configuration window and keeps them in a map keyed by
 * each action's concrete class, so menus, toolbars and other code can fetch the same shared
 * instance by class. initialize creates every action with the main frame, its window or the
 * controller, as each constructor requires, and hands it to buildAction. buildAction attaches an
 * optional tooltip and icon and then registers the action. Registration refuses a second action of
 * a class already present, so each class maps to exactly one instance. getAction returns nothing
 * until initialize has run.
 */
package com.callazo.green.config.ui;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.ui.actions.AddUserDefineableSourceTreeAction;
import com.callazo.green.config.ui.actions.ApplyUpdateAction;
import com.callazo.green.config.ui.actions.AssignEquipmentAction;
import com.callazo.green.config.ui.actions.CheckDatabaseIntegrityAction;
import com.callazo.green.config.ui.actions.CheckPermissionsAction;
import com.callazo.green.config.ui.actions.CloseDatabaseAction;
import com.callazo.green.config.ui.actions.ConfigureApplicationPreferencesAction;
import com.callazo.green.config.ui.actions.CopyNodePathAction;
import com.callazo.green.config.ui.actions.CopyNodesAction;
import com.callazo.green.config.ui.actions.CutNodesAction;
import com.callazo.green.config.ui.actions.DeleteNodesAction;
import com.callazo.green.config.ui.actions.ExitApplicationAction;
import com.callazo.green.config.ui.actions.ExportCheckoutInfoAction;
import com.callazo.green.config.ui.actions.ExportFileArchiveAction;
import com.callazo.green.config.ui.actions.ExportSystemFragmentAction;
import com.callazo.green.config.ui.actions.ExportToLibraryAction;
import com.callazo.green.config.ui.actions.FindAction;
import com.callazo.green.config.ui.actions.FindControlLinkAction;
import com.callazo.green.config.ui.actions.FindInDebugTreeAction;
import com.callazo.green.config.ui.actions.FindInOtherTreeAction;
import com.callazo.green.config.ui.actions.ForceToBbmdRouterAction;
import com.callazo.green.config.ui.actions.GoToDefinitionAction;
import com.callazo.green.config.ui.actions.GoToHierarchicalServerAction;
import com.callazo.green.config.ui.actions.GoToTargetAction;
import com.callazo.green.config.ui.actions.ImportCheckoutInfoAction;
import com.callazo.green.config.ui.actions.ImportFileArchiveAction;
import com.callazo.green.config.ui.actions.ImportSystemFragmentAction;
import com.callazo.green.config.ui.actions.IndicateNoneAction;
import com.callazo.green.config.ui.actions.IndicateUnattachedAction;
import com.callazo.green.config.ui.actions.MigrateDatabaseAction;
import com.callazo.green.config.ui.actions.ModuleStatusAction;
import com.callazo.green.config.ui.actions.MoveNodeDownAction;
import com.callazo.green.config.ui.actions.MoveNodeUpAction;
import com.callazo.green.config.ui.actions.NewDatabaseAction;
import com.callazo.green.config.ui.actions.OpenDatabaseAction;
import com.callazo.green.config.ui.actions.OpenSystemFolderAction;
import com.callazo.green.config.ui.actions.PasteNodesAction;
import com.callazo.green.config.ui.actions.PrintAction;
import com.callazo.green.config.ui.actions.ReapplySourceTreeRulesAction;
import com.callazo.green.config.ui.actions.RebuildGraphicsAction;
import com.callazo.green.config.ui.actions.RebuildJspAction;
import com.callazo.green.config.ui.actions.RefreshViewAction;
import com.callazo.green.config.ui.actions.ReloadDefinitionAction;
import com.callazo.green.config.ui.actions.ReloadDriverDefinitionAction;
import com.callazo.green.config.ui.actions.ReloadSelectedDefinitionsAction;
import com.callazo.green.config.ui.actions.RemoveUserDefineableSourceTreeAction;
import com.callazo.green.config.ui.actions.ReplicateNodesAction;
import com.callazo.green.config.ui.actions.RunElementPCAction;
import com.callazo.green.config.ui.actions.RunElementPCLocaleAction;
import com.callazo.green.config.ui.actions.RunPointCountAction;
import com.callazo.green.config.ui.actions.SaveDatabaseAction;
import com.callazo.green.config.ui.actions.ScanForNewDeviceDriversAction;
import com.callazo.green.config.ui.actions.SetDefinitionDefaultsAction;
import com.callazo.green.config.ui.actions.SetDriverDefinitionDefaultsAction;
import com.callazo.green.config.ui.actions.SetNodeDisplayOptionSelectionsAction;
import com.callazo.green.config.ui.actions.SetRunModeReadOnlyAction;
import com.callazo.green.config.ui.actions.SetRunModeWritableAction;
import com.callazo.green.config.ui.actions.ShowAboutDialogAction;
import com.callazo.green.config.ui.actions.ShowErrorDialogAction;
import com.callazo.green.config.ui.actions.SwapConcurrentRunModesAction;
import com.callazo.green.config.ui.actions.TreeCollapseAllAction;
import com.callazo.green.config.ui.actions.TreeCollapseBranchAction;
import com.callazo.green.config.ui.actions.TreeExpandAllAction;
import com.callazo.green.config.ui.actions.TreeExpandBranchAction;
import com.callazo.green.config.ui.actions.TreeExpandBranchToPointsAction;
import com.callazo.green.config.ui.actions.UnassignEquipmentAction;
import com.callazo.green.config.ui.actions.UpgradeWebCTRLDatabaseAction;
import com.callazo.green.config.ui.actions.addressing.ExportDeviceAddressingAction;
import com.callazo.green.config.ui.actions.addressing.ExportMobileAddressingAction;
import com.callazo.green.config.ui.actions.addressing.ExportMobileAddressingv2Action;
import com.callazo.green.config.ui.actions.addressing.ImportDeviceAddressingAction;
import com.callazo.green.config.ui.actions.addressing.ImportMobileAddressingAction;
import com.callazo.green.config.ui.actions.node.AddAreaAction;
import com.callazo.green.config.ui.actions.node.AddHierarchicalServerAction;
import com.callazo.green.config.ui.actions.node.AddNavLinkAboveAction;
import com.callazo.green.config.ui.actions.node.AddNavLinkAction;
import com.callazo.green.config.ui.actions.node.AddNetworkBACnetAction;
import com.callazo.green.config.ui.actions.node.AddPointAction;
import com.callazo.green.config.ui.actions.node.AddSiteAction;
import com.callazo.green.config.ui.actions.node.DeleteHSTreeAction;
import com.callazo.green.config.ui.actions.node.EditDebugNodePropertiesAction;
import com.callazo.green.config.ui.actions.node.EditNodePropertiesAction;
import com.callazo.green.config.ui.actions.node.bacnet.AddDeviceBACnetAction;
import com.callazo.green.config.ui.actions.node.bacnet.AddDeviceHalfRouterBACnetAction;
import com.callazo.green.config.ui.actions.node.bacnet.AddDeviceRouterBACnetAction;
import com.callazo.green.config.ui.actions.node.bacnet.AddEquipmentBACnetAction;
import com.callazo.green.config.ui.actions.node.ccn.AddEquipmentCCNAction;
import com.callazo.green.config.ui.actions.node.ccn.AddEquipmentCMnetAction;
import com.callazo.green.config.ui.actions.node.cmnet.AddDeviceCMnetAction;
import com.callazo.green.config.ui.actions.node.cmnet.AddDeviceRouterCMnetAction;
import com.callazo.green.config.ui.actions.node.cmnet.AddNetworkCMnetAction;
import com.callazo.green.config.utility.ConfigResource;

import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Its only state is the action map, which initialize fills and getAction reads.
 */
public class ActionLord {
	
	/**
	 * Keys are the exact runtime class of each action, so a lookup with a superclass or an
	 * interface finds nothing; values are the single registered instance of that class.
	 */
	private HashMap<Class,Action> actionMap = new HashMap<Class,Action>();
	
	/**
	 * Returns null for a class that was never registered, including any call made before
	 * initialize. Callers receive the shared instance, so a change to its enabled state or
	 * properties reaches every Swing component built from it.
	 */
	public Action getAction(Class actionClass){
		return actionMap.get(actionClass);
	}
	
	/**
	 * Creates and registers the actions one after another. Order matters only to the duplicate
	 * check, which throws on the first repeated class, so a second call on the same instance fails
	 * at once on NewDatabaseAction. Three-argument calls set a specific tooltip and icon key.
	 * Single-argument calls get no tooltip and the blank icon.
	 */
	public void initialize(ConfigMainFrame parentFrame, SiteBuilderController controller){
		buildAction (new NewDatabaseAction(parentFrame), "New", "TOOLBAR_NEW");
		buildAction (new OpenDatabaseAction (parentFrame, controller), "Open", "TOOLBAR_OPEN");
		buildAction (new CloseDatabaseAction (parentFrame.getWindow(), controller), "Close", "TOOLBAR_CLOSE");
		buildAction (new SaveDatabaseAction (parentFrame.getWindow(), controller), "Save", "TOOLBAR_SAVE");
		buildAction (new ShowErrorDialogAction(parentFrame.getWindow(), controller));
		buildAction (new PrintAction(parentFrame), "Print", "TOOLBAR_PRINT");
		// A null icon key leaves SMALL_ICON as the action already had it, instead of applying the
		// blank icon that the single-argument overload would give.
		buildAction (new ExitApplicationAction(parentFrame), "Exit", null);
		buildAction (new OpenSystemFolderAction(parentFrame));
		buildAction (new ImportSystemFragmentAction(parentFrame));
		buildAction (new ExportSystemFragmentAction(parentFrame));
		buildAction (new ExportToLibraryAction(parentFrame));
		buildAction (new ExportCheckoutInfoAction(parentFrame.getWindow(), controller));
		buildAction (new ImportCheckoutInfoAction(parentFrame.getWindow(), controller));
		buildAction (new ExportFileArchiveAction(parentFrame));
		buildAction (new ImportFileArchiveAction(parentFrame));
		buildAction (new MigrateDatabaseAction(parentFrame.getWindow()));
        buildAction (new UpgradeWebCTRLDatabaseAction(parentFrame));
        buildAction (new AddAreaAction(parentFrame));
        buildAction (new AddSiteAction(parentFrame));
        buildAction (new AddNetworkBACnetAction(parentFrame));
        buildAction (new AddEquipmentBACnetAction(parentFrame));
        buildAction (new AddDeviceBACnetAction(parentFrame));
        buildAction (new AddDeviceRouterBACnetAction(parentFrame));
        buildAction (new AddDeviceHalfRouterBACnetAction(parentFrame));
        buildAction (new AddHierarchicalServerAction(parentFrame, controller));
        buildAction (new AddNavLinkAction(parentFrame, controller));
        buildAction (new AddNavLinkAboveAction(parentFrame));
        buildAction (new DeleteHSTreeAction(controller, parentFrame.getWindow()));
        buildAction (new AssignEquipmentAction(parentFrame, controller));
        buildAction (new UnassignEquipmentAction(parentFrame.getWindow(),controller));
        buildAction (new ReapplySourceTreeRulesAction(parentFrame.getWindow(), controller));
        buildAction (new AddNetworkCMnetAction(parentFrame));
        buildAction (new AddDeviceCMnetAction(parentFrame));
        buildAction (new AddDeviceRouterCMnetAction(parentFrame));
        buildAction (new AddEquipmentCMnetAction(parentFrame));
        buildAction (new ForceToBbmdRouterAction(controller));
        buildAction (new AddEquipmentCCNAction(parentFrame));
        buildAction (new AddPointAction(parentFrame));
        buildAction (new DeleteNodesAction (parentFrame.getWindow(), controller), "Delete", "TOOLBAR_DELETE");
        buildAction (new FindAction(parentFrame, controller));
        buildAction (new FindInDebugTreeAction(parentFrame, controller));
        buildAction (new EditNodePropertiesAction(parentFrame));
        buildAction (new EditDebugNodePropertiesAction(parentFrame));
        buildAction (new CopyNodesAction (controller), "Copy", "TOOLBAR_COPY");
        buildAction (new CutNodesAction (controller), "Cut", "TOOLBAR_CUT");
        buildAction (new PasteNodesAction (parentFrame.getWindow(), controller), "Paste", "TOOLBAR_PASTE");
        buildAction (new ReplicateNodesAction(parentFrame.getWindow(), controller));
        buildAction (new MoveNodeUpAction(parentFrame.getWindow(), controller), "Move Up", "TOOLBAR_MOVE_UP");
        buildAction (new MoveNodeDownAction(parentFrame.getWindow(), controller), "Move Down", "TOOLBAR_MOVE_DOWN");
        buildAction (new ReloadDefinitionAction(parentFrame.getWindow(), controller));
        buildAction (new ReloadDriverDefinitionAction(parentFrame.getWindow(), controller));
        buildAction (new RebuildJspAction(parentFrame.getWindow(), controller));
        buildAction (new RebuildGraphicsAction(parentFrame.getWindow(), controller));
        buildAction (new FindInOtherTreeAction(parentFrame));
        buildAction (new FindControlLinkAction(parentFrame));
        buildAction (new SetDefinitionDefaultsAction(parentFrame, controller));
        buildAction (new SetDriverDefinitionDefaultsAction(parentFrame, controller));
        buildAction (new ModuleStatusAction(parentFrame.getWindow(), controller));
        buildAction (new CheckPermissionsAction(parentFrame.getWindow(), controller));
        buildAction (new CheckDatabaseIntegrityAction(parentFrame.getWindow()));
        // This action and the next are separate classes, which is what lets both be registered;
        // each is given its own menu resource constant.
        buildAction (new RunElementPCAction(parentFrame.getWindow(), controller, ConfigResource.IDS_MENU_EDIT_ELEMENT_PC_ALL_GEO));
        buildAction (new RunElementPCLocaleAction(parentFrame.getWindow(), controller, ConfigResource.IDS_MENU_EDIT_ELEMENT_PC_LOCAL_GEO));
        buildAction (new RunPointCountAction(parentFrame,"Run Point Count"));
        buildAction (new TreeExpandBranchAction (controller), "Expand Branch", "TOOLBAR_EXPAND_BRANCH");
        buildAction (new TreeExpandBranchToPointsAction (controller));
        buildAction (new TreeExpandAllAction (controller), "Expand All", null);
        buildAction (new TreeCollapseBranchAction (controller));
        buildAction (new TreeCollapseAllAction (controller), "Collapse All", "TOOLBAR_COLLAPSE_BRANCH");
        buildAction (new SetNodeDisplayOptionSelectionsAction(parentFrame, controller, "Display..."));
        buildAction (new RefreshViewAction(controller));
        buildAction (new IndicateNoneAction(parentFrame, controller));
        buildAction (new IndicateUnattachedAction(parentFrame, controller));
        buildAction (new ApplyUpdateAction(parentFrame.getWindow(), controller));
        buildAction (new ReloadSelectedDefinitionsAction(parentFrame.getWindow(), controller));
        buildAction (new ScanForNewDeviceDriversAction(parentFrame.getWindow(), controller));
        // Passing null for both arguments leaves SHORT_DESCRIPTION and SMALL_ICON as the action
        // itself set them, unlike the single-argument overload, which would force the blank icon;
        // the same holds for the next line.
        buildAction (new SetRunModeReadOnlyAction(parentFrame.getWindow(), controller), null, null);
        buildAction (new SetRunModeWritableAction(parentFrame.getWindow(), controller), null, null);
        buildAction (new ConfigureApplicationPreferencesAction(parentFrame));
        buildAction (new AddUserDefineableSourceTreeAction(parentFrame, controller));
        buildAction (new RemoveUserDefineableSourceTreeAction(parentFrame.getWindow(), controller));
        buildAction (new CopyNodePathAction(parentFrame.getWindow(), controller));
        buildAction (new ShowAboutDialogAction(parentFrame.getWindow(), controller), "About SiteBuilder", "ABOUT_ICON");
        buildAction (new GoToDefinitionAction(parentFrame.getWindow(), controller));
        buildAction (new GoToTargetAction(parentFrame.getWindow(), controller));
        buildAction (new GoToHierarchicalServerAction(parentFrame.getWindow(), controller));
        // The tooltip and icon set here are only initial values; nothing in this class changes
        // them after registration.
        buildAction (new SwapConcurrentRunModesAction(parentFrame.getWindow(), controller,""), "Enter Edit Mode", "TOOLBAR_RUN_MODE_VIEW");
        buildAction (new ExportDeviceAddressingAction(parentFrame));
        buildAction (new ExportMobileAddressingAction(parentFrame));
        buildAction (new ExportMobileAddressingv2Action(parentFrame));
        buildAction (new ImportDeviceAddressingAction(parentFrame));
        buildAction (new ImportMobileAddressingAction(parentFrame));
	}
	
	/**
	 * Default path for most actions: no tooltip, and the icon looked up under the BLANK_ICON key.
	 */
	private AbstractAction buildAction(AbstractAction action) {
        return buildAction(action, null, "BLANK_ICON");
    }
	
	/**
	 * Applies the optional tooltip and icon, then registers the action under its runtime class and
	 * returns the same instance. Either argument may be null to skip that property. For example,
	 * ("Copy", "TOOLBAR_COPY") sets the tooltip text Copy and the icon fetched for the
	 * TOOLBAR_COPY key.
	 */
	private AbstractAction buildAction(AbstractAction action, String tooltip, String icon) {
		
		if (tooltip!=null){
			action.putValue(Action.SHORT_DESCRIPTION, tooltip);
		}
		// The icon is resolved from ConfigIconContainer by key while the action is built, so the
		// action stores the icon object rather than the key.
		if (icon!=null){
		    action.putValue(Action.SMALL_ICON, ConfigIconContainer.getIcon(icon, false));
		}

		// The properties are already applied when this check throws, but the rejected action is
		// never stored, so the map keeps the first instance of that class.
		if (actionMap.get (action.getClass()) != null)
			throw new RuntimeException("The action class '" + action.getClass().getSimpleName() + "' has already been added.");

		// Keying by getClass means an instance of a subclass is stored under the subclass,
		// separately from any instance of its parent class.
		actionMap.put (action.getClass(), action);
		return action;
	}

}
