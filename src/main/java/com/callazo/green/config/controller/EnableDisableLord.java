/*
 * Keeps the enabled state of the configuration tool's menu and toolbar actions in step with what
 * the program is doing. Each condition, such as run mode, database loaded or modified,
 * hierarchical servers, tree selection or loaded device definitions, is one boolean Rule field,
 * and every action is bound to the list of rules it needs. initialize must be called once to seed
 * the starting rule values, subscribe this object to each event source, bind the actions and run a
 * first evaluation. After that, each observer callback changes only the rules its event affects
 * and then evaluates again.
 */
package com.callazo.green.config.controller;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.DefinitionLord;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.properties.fields.system.IncludesHierarchicalServersField;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.MenuLord;
import com.callazo.green.config.ui.actions.AddUserDefineableSourceTreeAction;
import com.callazo.green.config.ui.actions.AssignEquipmentAction;
import com.callazo.green.config.ui.actions.CheckDatabaseIntegrityAction;
import com.callazo.green.config.ui.actions.CloseDatabaseAction;
import com.callazo.green.config.ui.actions.CopyNodePathAction;
import com.callazo.green.config.ui.actions.CopyNodesAction;
import com.callazo.green.config.ui.actions.CutNodesAction;
import com.callazo.green.config.ui.actions.DeleteNodesAction;
import com.callazo.green.config.ui.actions.ExportCheckoutInfoAction;
import com.callazo.green.config.ui.actions.ExportFileArchiveAction;
import com.callazo.green.config.ui.actions.ExportSystemFragmentAction;
import com.callazo.green.config.ui.actions.ExportToLibraryAction;
import com.callazo.green.config.ui.actions.GoToDefinitionAction;
import com.callazo.green.config.ui.actions.GoToHierarchicalServerAction;
import com.callazo.green.config.ui.actions.GoToTargetAction;
import com.callazo.green.config.ui.actions.ImportCheckoutInfoAction;
import com.callazo.green.config.ui.actions.ImportFileArchiveAction;
import com.callazo.green.config.ui.actions.ImportSystemFragmentAction;
import com.callazo.green.config.ui.actions.IndicateNoneAction;
import com.callazo.green.config.ui.actions.IndicateUnattachedAction;
import com.callazo.green.config.ui.actions.MigrateDatabaseAction;
import com.callazo.green.config.ui.actions.NewDatabaseAction;
import com.callazo.green.config.ui.actions.OpenDatabaseAction;
import com.callazo.green.config.ui.actions.PrintAction;
import com.callazo.green.config.ui.actions.ReapplySourceTreeRulesAction;
import com.callazo.green.config.ui.actions.RebuildGraphicsAction;
import com.callazo.green.config.ui.actions.RebuildJspAction;
import com.callazo.green.config.ui.actions.RefreshViewAction;
import com.callazo.green.config.ui.actions.ReloadDefinitionAction;
import com.callazo.green.config.ui.actions.ReloadDriverDefinitionAction;
import com.callazo.green.config.ui.actions.ReloadSelectedDefinitionsAction;
import com.callazo.green.config.ui.actions.ReplicateNodesAction;
import com.callazo.green.config.ui.actions.RunElementPCAction;
import com.callazo.green.config.ui.actions.RunElementPCLocaleAction;
import com.callazo.green.config.ui.actions.RunPointCountAction;
import com.callazo.green.config.ui.actions.SaveDatabaseAction;
import com.callazo.green.config.ui.actions.ScanForNewDeviceDriversAction;
import com.callazo.green.config.ui.actions.ShowErrorDialogAction;
import com.callazo.green.config.ui.actions.TreeCollapseAllAction;
import com.callazo.green.config.ui.actions.UnassignEquipmentAction;
import com.callazo.green.config.ui.actions.UpgradeWebCTRLDatabaseAction;
import com.callazo.green.config.ui.actions.addressing.ExportDeviceAddressingAction;
import com.callazo.green.config.ui.actions.addressing.ExportMobileAddressingAction;
import com.callazo.green.config.ui.actions.addressing.ExportMobileAddressingv2Action;
import com.callazo.green.config.ui.actions.addressing.ImportDeviceAddressingAction;
import com.callazo.green.config.ui.actions.addressing.ImportMobileAddressingAction;
import com.callazo.green.config.ui.actions.node.AddAreaAction;
import com.callazo.green.config.ui.actions.node.AddHierarchicalServerAction;
import com.callazo.green.config.ui.actions.node.AddNavLinkAction;
import com.callazo.green.config.ui.actions.node.AddNetworkBACnetAction;
import com.callazo.green.config.ui.actions.node.AddPointAction;
import com.callazo.green.config.ui.actions.node.AddSiteAction;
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
import com.callazo.green.config.ui.tree.ConfigTreeNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.FieldValueObserverLord;

/**
 * EnableDisableLord enables or disables menus, toolbar items, etc. according to the current state of the program.
 * <p> Each observed event updates the values of the affected {@link Rule} objects and then calls
 * <code>evaluate()</code>, which enables or disables every registered {@link Enableable} according to its rules.
 */

public class EnableDisableLord extends AbstractEnableDisableLord
								implements RunMode.RunModeObserver,
										DatabaseLord.DatabaseObserver,
										DefinitionLord.DefinitionLoaderObserver,
										TreeViewObserver,
										DatabaseLord.DatabaseModifiedObserver,
										FieldValueObserverLord.ValueChangedObserver

{
	/**
	 * True for every run mode except ReadOnly and set only in runModeChanged, so any mode other
	 * than Normal and ReadOnly still counts as writable here.
	 */
	private Rule notReadOnlyRunModeRule = new Rule();
	/**
	 * True only in Normal mode, which is stricter than notReadOnlyRunModeRule; Close, Save and the
	 * database upgrade depend on it.
	 */
	private Rule isNormalRunModeRule = new Rule();
	/**
	 * Kept as the complement of databaseNOTLoadedRule by databaseLoaded and databaseUnloaded.
	 */
	private Rule databaseLoadedRule = new Rule();
	/**
	 * The separate inverse rule lets an action depend on no database being open, as
	 * UpgradeWebCTRLDatabaseAction does.
	 */
	private Rule databaseNOTLoadedRule = new Rule();
	/**
	 * Taken from HSUtil when a database loads, cleared when it unloads, and overwritten whenever
	 * an IncludesHierarchicalServersField value changes.
	 */
	private Rule areHierarchicalServersEnabledRules = new Rule();
	/**
	 * The selection rules from here to hasTreeSelectedRule are recomputed together by
	 * checkSelection and cleared together by hasNoSelection and databaseUnloaded.
	 */
	private Rule hasOnlySingleSelectionRule = new Rule();
	private Rule hasAnySelectionRule = new Rule();
	/**
	 * True when the first selected node was not discovered, so copy and cut stay off for
	 * discovered nodes.
	 */
	private Rule notDiscoveredNodeSelectedRule = new Rule();
	private Rule hasCopyableNodeSelectedRule = new Rule();
	private Rule hasDeleteableNodeSelectedRule = new Rule();
	private Rule hasLibraryExportableNodeSelectedRule = new Rule();
	/**
	 * Unlike the other flag rules, this one is also false whenever more than one node is selected.
	 */
	private Rule isReplicateableNodeSelectedRule = new Rule();
	private Rule hasTreeSelectedRule = new Rule();
	/**
	 * Mirrors the last flag passed to databaseModifiedFlagChanged; databaseUnloaded leaves it as
	 * it is.
	 */
	private Rule isDatabaseModifiedRule = new Rule();
	/**
	 * Set true in initialize and never changed in this class.
	 */
	private Rule isNotApplianceRule = new Rule();
	/**
	 * Set once all device definitions have loaded; no action is bound to it in setupEnableables.
	 */
	private Rule allDevicesDefinitionsLoaded = new Rule();
	/**
	 * The device-definition rules stay at their starting value until allDevicesLoaded sets them
	 * from DefinitionLord.
	 */
	private Rule hasBacnetDevicesLoadedRule = new Rule();
	private Rule hasBacnetDeviceHalfRoutersLoadedRule = new Rule();
	private Rule hasBacnetDeviceRoutersLoadedRule = new Rule();
	private Rule hasCcnDevicesLoadedRule = new Rule();
	private Rule hasCcnDeviceRoutersLoadedRule = new Rule();
	private Rule hasCMnetDevicesLoadedRule = new Rule();
	private Rule hasCMnetDeviceRoutersLoadedRule = new Rule();
	/**
	 * Resolves action classes to the action instances this class enables and disables.
	 */
	private MenuLord menuLord;
	/**
	 * Kept so databaseLoaded can reach the session of the newly loaded database.
	 */
	private SiteBuilderController siteBuilderController;

	public void initialize(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController)
	{
		this.siteBuilderController = siteBuilderController;

		// Must be assigned before setupEnableables, because every add looks its actions up through
		// menuLord.
		menuLord = configMainFrame.getMenuLord();

		// Seeds the state before any event arrives: the tool is not an appliance and no database
		// is open.
		isNotApplianceRule.setValue(true);
		databaseNOTLoadedRule.setValue(true);

		setupObservables(configMainFrame, siteBuilderController);

		setupEnableables();

		// Applies the current rule values to the actions that were just bound.
		evaluate();
	}

	/**
	 * Subscribes this object to each source whose events drive a rule; the hierarchical servers
	 * field is subscribed through a static method on its class rather than on one instance.
	 */
	private void setupObservables(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController)
	{
		siteBuilderController.getFoundation().getRunMode().addRunModeObserver(this, true);
		siteBuilderController.getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
		siteBuilderController.getFoundation().getDatabaseLord().getDefinitionLord().addDefinitionLoaderObserver(this, true);
		siteBuilderController.getFoundation().getDatabaseLord().addDatabaseModifiedObserver(this, true);
		siteBuilderController.getTreeViewLord().addTreeViewObserver(this, true);
		IncludesHierarchicalServersField.addStaticValueChangedObserver(this);
	}

	/**
	 * Binds each action, or group of actions, to the rules it depends on; the examples on the
	 * following lines show how run mode, database and selection state combine.
	 */
	private void setupEnableables()
	{
// Editing actions that need a loaded database and a writable run mode
		add(new Class[]{AddAreaAction.class, AddEquipmentBACnetAction.class, AddEquipmentCMnetAction.class,
				AddEquipmentCCNAction.class, AddPointAction.class, AddSiteAction.class, AddNetworkBACnetAction.class,
				AddNetworkCMnetAction.class, AddUserDefineableSourceTreeAction.class, ExportCheckoutInfoAction.class,
				ImportCheckoutInfoAction.class, ImportSystemFragmentAction.class, MigrateDatabaseAction.class,
				ReapplySourceTreeRulesAction.class, RebuildGraphicsAction.class, RebuildJspAction.class,
				ReloadDefinitionAction.class, ReloadDriverDefinitionAction.class, ReloadSelectedDefinitionsAction.class,
				ScanForNewDeviceDriversAction.class, AssignEquipmentAction.class, UnassignEquipmentAction.class,
				ExportDeviceAddressingAction.class, ExportMobileAddressingAction.class,
				ExportMobileAddressingv2Action.class, ImportDeviceAddressingAction.class,
				ImportMobileAddressingAction.class}, databaseLoadedRule, notReadOnlyRunModeRule);

// Actions that only need a loaded database
		add(new Class[]{CheckDatabaseIntegrityAction.class, ExportSystemFragmentAction.class,
				GoToDefinitionAction.class, GoToHierarchicalServerAction.class, GoToTargetAction.class,
				IndicateNoneAction.class, IndicateUnattachedAction.class, RefreshViewAction.class,
				ShowErrorDialogAction.class, ExportFileArchiveAction.class, ImportFileArchiveAction.class},
				databaseLoadedRule);

		// Besides a loaded database and a writable mode, these need the hierarchical servers
		// setting to be on.
		add(new Class[]{AddHierarchicalServerAction.class, AddNavLinkAction.class}, notReadOnlyRunModeRule,
				databaseLoadedRule, areHierarchicalServersEnabledRules);

		// These depend only on run mode, so they stay available whether or not a database is open.
		add(new Class[]{NewDatabaseAction.class, OpenDatabaseAction.class}, notReadOnlyRunModeRule);

		// Point count runs need exactly one selected node, so a multi-selection disables them.
		add(new Class[]{RunElementPCAction.class, RunElementPCLocaleAction.class, RunPointCountAction.class},
				databaseLoadedRule, hasOnlySingleSelectionRule);

		// Requires Normal mode rather than just a writable one.
		add(CloseDatabaseAction.class, databaseLoadedRule, isNormalRunModeRule);
		// For example, with a database open, an edit made and the mode Normal, all three rules are
		// true and Save is enabled; a later databaseModifiedFlagChanged(false) disables it.
		add(SaveDatabaseAction.class, databaseLoadedRule, isDatabaseModifiedRule, isNormalRunModeRule);
		add(CopyNodePathAction.class, databaseLoadedRule, hasAnySelectionRule);
		// The copyable and not-discovered rules come from the first selected node only.
		add(new Class[]{CopyNodesAction.class, CutNodesAction.class}, databaseLoadedRule, notReadOnlyRunModeRule,
				notDiscoveredNodeSelectedRule, hasCopyableNodeSelectedRule);
		add(DeleteNodesAction.class, databaseLoadedRule, notReadOnlyRunModeRule, hasDeleteableNodeSelectedRule);
		add(EditNodePropertiesAction.class, databaseLoadedRule, hasOnlySingleSelectionRule);
		// Exporting to the library needs a single selected node whose CanExportLibrary flag is
		// set.
		add(ExportToLibraryAction.class, databaseLoadedRule, hasLibraryExportableNodeSelectedRule, hasOnlySingleSelectionRule);
		add(PrintAction.class, databaseLoadedRule, isNotApplianceRule, hasAnySelectionRule);
		// The replicate rule already excludes multi-selection, so no separate single-selection
		// rule is listed.
		add(ReplicateNodesAction.class, databaseLoadedRule, notReadOnlyRunModeRule, isReplicateableNodeSelectedRule);
		add(TreeCollapseAllAction.class, databaseLoadedRule, hasTreeSelectedRule);
		// The upgrade is offered only while no database is loaded and the mode is Normal.
		add(new Class[]{UpgradeWebCTRLDatabaseAction.class}, isNotApplianceRule, isNormalRunModeRule, databaseNOTLoadedRule);

// Device actions, depending on which device definitions are loaded
		add(AddDeviceBACnetAction.class, notReadOnlyRunModeRule, databaseLoadedRule, hasBacnetDevicesLoadedRule);
		// Each device type's add action waits for definitions of that type, which are known only
		// after allDevicesLoaded.
		add(AddDeviceHalfRouterBACnetAction.class, notReadOnlyRunModeRule, databaseLoadedRule, hasBacnetDeviceHalfRoutersLoadedRule);
		add(AddDeviceRouterBACnetAction.class, notReadOnlyRunModeRule, databaseLoadedRule, hasBacnetDeviceRoutersLoadedRule);
		add(AddDeviceCMnetAction.class, notReadOnlyRunModeRule, databaseLoadedRule, hasCMnetDevicesLoadedRule);
		add(AddDeviceRouterCMnetAction.class, notReadOnlyRunModeRule, databaseLoadedRule, hasCMnetDeviceRoutersLoadedRule);
	}

	/**
	 * Resolves one action class through the menu and binds it, failing at setup with a
	 * RuntimeException when the menu has no action for that class.
	 */
	private void add(Class actionClass, Rule... rules)
	{
		// The cast assumes the registered action implements Enableable; an action that does not
		// causes a ClassCastException here.
		Enableable enableable = (Enableable)menuLord.getAction(actionClass);
		if(enableable == null)
		{
			throw new RuntimeException("Failed to find class: " + actionClass);
		}
		add(enableable, rules);
	}

	/**
	 * Resolves every class first and stops at the first unknown one before anything is bound, then
	 * binds the whole group to the same rules in one call.
	 */
	private void add(Class[] actionClasses, Rule... rules)
	{

		Enableable[] enables = new Enableable[actionClasses.length];
		for(int index = 0; index < actionClasses.length; index++)
		{
			final Class actionClass = actionClasses[index];
			Enableable enableable = (Enableable)menuLord.getAction(actionClass);
			if(enableable == null)
			{
				throw new RuntimeException("Failed to find class: " + actionClass);
			}
			enables[index] = enableable;
		}
		add(enables, rules);
	}

	@Override
	public void runModeChanged(RunMode.Mode newMode)
	{
		// Despite its name, this value is true when the mode is not ReadOnly. Normal gives true
		// and true, ReadOnly gives false and false, and any other mode gives true for this value
		// and false for the normal one.
		final boolean newReadOnlyValue = newMode != RunMode.Mode.ReadOnly;
		final boolean newNormalValue = newMode == RunMode.Mode.Normal;

		isNormalRunModeRule.setValue(newNormalValue);
		notReadOnlyRunModeRule.setValue(newReadOnlyValue);
		evaluate();
	}

// *****************************************************************************
// Database and Device Definition states
// *****************************************************************************

	@Override
	public void databaseLoaded()
	{
        // Loading sets the two database rules to opposite values.
        databaseLoadedRule.setValue(true);
        databaseNOTLoadedRule.setValue(false);

        // The hierarchical servers state is read from the newly loaded database's session.
        final CoreDataSession session = siteBuilderController.getFoundation().getDatabaseLord().getSession();
		areHierarchicalServersEnabledRules.setValue(HSUtil.isEnabled(session));
		evaluate();
	}

	@Override
	public void databaseUnloaded()
	{
        // Unloading clears every rule that depends on database contents, selection included,
        // because tree nodes of the closed database no longer count. The modified rule and the
        // device-definition rules keep their values.
        databaseLoadedRule.setValue(false);
        databaseNOTLoadedRule.setValue(true);
		areHierarchicalServersEnabledRules.setValue(false);
		hasAnySelectionRule.setValue(false);
		hasOnlySingleSelectionRule.setValue(false);
		notDiscoveredNodeSelectedRule.setValue(false);
		hasCopyableNodeSelectedRule.setValue(false);
		hasDeleteableNodeSelectedRule.setValue(false);
		hasLibraryExportableNodeSelectedRule.setValue(false);
		isReplicateableNodeSelectedRule.setValue(false);
		hasTreeSelectedRule.setValue(false);
		evaluate();
	}

	/**
	 * Saving changes no rule here; the modified rule follows databaseModifiedFlagChanged instead.
	 */
	@Override
	public void databaseSaved()
	{
	}

	@Override
	public void allDevicesLoaded(DefinitionLord definitionLord)
	{
		allDevicesDefinitionsLoaded.setValue(true);

		// These are static queries on DefinitionLord, not on the instance passed in.
		hasBacnetDevicesLoadedRule.setValue(DefinitionLord.hasBacnetDevices());
		hasBacnetDeviceHalfRoutersLoadedRule.setValue(DefinitionLord.hasBacnetDeviceHalfRouters());
		hasBacnetDeviceRoutersLoadedRule.setValue(DefinitionLord.hasBacnetDeviceRouters());

		hasCcnDevicesLoadedRule.setValue(DefinitionLord.hasCcnDevices());
		hasCcnDeviceRoutersLoadedRule.setValue(DefinitionLord.hasCcnDeviceRouters());

		hasCMnetDevicesLoadedRule.setValue(DefinitionLord.hasCMnetDevices());
		hasCMnetDeviceRoutersLoadedRule.setValue(DefinitionLord.hasCMnetDeviceRouters());

		evaluate();
	}

	/**
	 * Partial loads are ignored; the device rules change only when allDevicesLoaded reports.
	 */
	@Override
	public void devicesLoaded(DefinitionLord.LoadedItem loaded)
	{
	}

// *****************************************************************************
// Active tree view, Tree Selection states
// *****************************************************************************

	@Override
	public void activeViewChanged(TreeView activeView)
	{
		// checkSelection already evaluates in each of its branches, so this call runs a second
		// evaluation.
		checkSelection(activeView);
		evaluate();
	}

	@Override
	public void treeSelectionChanged(TreeView tree)
	{
		// No evaluate is needed here, because checkSelection evaluates on every path.
		checkSelection(tree);
	}

	/**
	 * Populating a view leaves the selection rules as they are.
	 */
	@Override
	public void viewPopulated(TreeView view)
	{
	}

// *****************************************************************************
// Database Modified state
// *****************************************************************************

	@Override
	public void databaseModifiedFlagChanged(boolean isModified)
	{
		isDatabaseModifiedRule.setValue(isModified);

		evaluate();
	}

// *****************************************************************************
// Hierarchical Servers enabled state
// *****************************************************************************

	public void valueChanged(EditorField editorField)
	{
		// The cast relies on this observer being registered only with
		// IncludesHierarchicalServersField. The rule changes even with no database loaded, but
		// every action bound to it also needs databaseLoadedRule.
		areHierarchicalServersEnabledRules.setValue(((IncludesHierarchicalServersField)editorField).getValue());
		evaluate();
	}

// *****************************************************************************
// Tree node selection states
// *****************************************************************************

	private void checkSelection(TreeView view)
	{
		// With no active view there is nothing selected, so every selection rule is cleared.
		if(view == null)
		{
			hasNoSelection();
		}
		else
		{
			// Only the first selected node is examined; with several nodes selected, the flag
			// rules reflect that node alone.
			final ConfigTreeNode treeNode = (ConfigTreeNode)view.getFirstSelectedTreeNode();
			if(treeNode == null)
			{
				hasNoSelection();
			}
			else
			{
				final SiteBuilderNode siteBuilderNode = treeNode.getSiteBuilderNode();

				// Three selected nodes, for example, give a count of 3, so EditNodeProperties,
				// ExportToLibrary and the point count actions are disabled.
				final boolean hasSingleSelectionOnly = view.getSelectionCount() == 1;

				// The discovered state comes from the core node, not from the SiteBuilderNode
				// flags.
				final boolean isDiscoverdNode = treeNode.getCoreNode().isDiscovered();
				final boolean isCopyable = siteBuilderNode.hasFlagSet(SiteBuilderNodeFlag.CanCutOrCopy);
				final boolean isDeletable = siteBuilderNode.hasFlagSet(SiteBuilderNodeFlag.CanDelete);
				final boolean isLibraryExportable = siteBuilderNode.hasFlagSet(SiteBuilderNodeFlag.CanExportLibrary);

				hasAnySelectionRule.setValue(true);
				hasOnlySingleSelectionRule.setValue(hasSingleSelectionOnly);
				notDiscoveredNodeSelectedRule.setValue(!isDiscoverdNode);
				hasCopyableNodeSelectedRule.setValue(isCopyable);
				hasDeleteableNodeSelectedRule.setValue(isDeletable);
				hasLibraryExportableNodeSelectedRule.setValue(isLibraryExportable);

				// The full selection count is passed so that a multi-selection turns replication
				// off.
				isReplicateableNodeSelectedRule.setValue(canNodeInTreeBeReplicated(siteBuilderNode, view.getSelectionCount()));

				// A non-null selected node means a tree is active, which TreeCollapseAllAction
				// needs.
				hasTreeSelectedRule.setValue(true);

				evaluate();
			}
		}
	}

	/**
	 * Clears every selection-based rule and evaluates; it is used both when no view is active and
	 * when the active view has no selection.
	 */
	private void hasNoSelection()
	{
		hasTreeSelectedRule.setValue(false);
		hasAnySelectionRule.setValue(false);
		hasOnlySingleSelectionRule.setValue(false);
		notDiscoveredNodeSelectedRule.setValue(false);
		hasCopyableNodeSelectedRule.setValue(false);
		hasDeleteableNodeSelectedRule.setValue(false);
		hasLibraryExportableNodeSelectedRule.setValue(false);
		isReplicateableNodeSelectedRule.setValue(false);
		evaluate();
	}

	/**
	 * Returns true only for a single selected node that has the CanReplicate flag. One flagged
	 * node gives true; two flagged nodes give false.
	 */
	private boolean canNodeInTreeBeReplicated(final SiteBuilderNode firstSelectedSiteBuilderNode, int treeSelectionCount)
	{
		// A first selected node without a SiteBuilderNode cannot be replicated.
		if(firstSelectedSiteBuilderNode == null)
		{
			return false;
		}
		// Replication works on one node at a time, so any larger selection is refused.
		if(treeSelectionCount > 1)
		{
			return false;
		}
		final boolean canReplicate = firstSelectedSiteBuilderNode.hasFlagSet(SiteBuilderNodeFlag.CanReplicate);
		return canReplicate;
	}
}
