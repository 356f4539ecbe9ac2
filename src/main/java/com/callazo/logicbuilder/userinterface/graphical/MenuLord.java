/*
 * Builds the application's main Swing menu bar and keeps the few pieces that are needed after
 * construction. The initialize method creates every menu in left-to-right order and adds it to one
 * JMenuBar. Most items are wrapped around actions fetched by class from the ActionLord, and each
 * new menu or item is registered with the InternationalizationLord. Some menus come from facility
 * objects that build their own contents, and some groups appear only when a Feature or product
 * check passes. Call initialize before getMenu or notifyDefinitionsLoaded: until then the menu bar
 * is null, and the microblock facility that notifyDefinitionsLoaded uses does not exist yet.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.MostRecentlyUsedList;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBoxMenuItem;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.green.common.ui.synchronize.SynchronizationGroup;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.foundation.serialize.LockedFileListener;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.swing.MicroblockMenuFacility;
import com.callazo.logicbuilder.userinterface.common.swing.WindowMenuFacility;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.debug.DebugOptions;
import com.callazo.logicbuilder.userinterface.graphical.actions.AboutAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddNewMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ApplyUpdateAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.BundleResourcesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CloseControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CloseControlProgramAlternateAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ControlProgramInfoAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CopyAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CutAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.DeleteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.DisplayErrorsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditCommonMicroblockPropertiesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditPermissionsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditPropertyPageAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditRnetMenuOrderAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EquipmentWizardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ExitApplicationAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ExportSymbolAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.FindReplaceAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.HelpAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ImportEiwAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ImportSymbolAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.InsertImageAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MapThirdPartyProtocolsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveBackwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveForwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToBackAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToFrontAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.NewControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.OpenControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PasteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PreferencesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PrintAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.RedoAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SaveAsControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SaveControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SelectAllAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ShowPaletteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SimulateAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.StepInsideMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.StepOutsideOfMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ThirdPartyAddressAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.TipOfTheDayAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleDialogPropertiesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleGridAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleLogicPageSupressionAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleMagnetismAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleMetricAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleUseUnitaryNamingAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UndoAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UnlockControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.palette.LogicBuilderPalette;
import com.callazo.logicbuilder.userinterface.graphical.plugin.LogicBuilderPluginLord;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class MenuLord
{
	/**
	 * Stays null until initialize runs; getMenu hands out this same instance, so menus are added
	 * to the bar the caller already holds.
	 */
	private JMenuBar mainMenuBar;
	/**
	 * Kept so the private builders can register each new menu and item as an internationalization
	 * observer without passing the lord through every call.
	 */
	private InternationalizationLord internationalizationLord;
	/**
	 * Created inside initialize by createMicroblocksMenu, but its own initialize is deferred to
	 * notifyDefinitionsLoaded; calling that method before initialize dereferences a null field.
	 */
	private MicroblockMenuFacility microblockMenuFacility;
	/**
	 * Assigned only when Feature.CustomMicroblocks is supported, so it remains null otherwise.
	 */
	private JMenu multiblockMenu;
	/**
	 * Built at the start of initialize because createFileMenu reads this field to place the reopen
	 * submenu; building the file menu first would add a null submenu.
	 */
	private ReopenMenu reopenMenu;
	/**
	 * Read by createHelpMenu to get the application name that is appended to the About item.
	 */
	private Foundation foundation;

	/**
	 * Returns null until initialize has run.
	 */
	public JMenuBar getMenu()
	{
		return mainMenuBar;
	}

	/**
	 * Fills the menu bar in a fixed order, and JMenuBar shows children in the order they are
	 * added. The result is File, Edit, Reorder, Control Program, Options, Microblocks, an optional
	 * Multiblock menu, Favorites, an optional plugin menu, Window and Help, then the close button
	 * pushed to the far right. Calling it a second time replaces the menu bar and facilities with
	 * new instances.
	 */
	public void initialize(Foundation foundation, BlockingParent blockingParent, InternationalizationLord internationalizationLord, ActionLord actionLord, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramLord controlProgramLord, UIEditorLord uiEditorLord, EditorInterpretorLord interpretorLord, EditorInteraction editorInteraction, ControlProgramUI controlProgramUI, ServiceDirector serviceDirector, FavoritesLord favoritesLord, ZoomFacility zoomFacility, int parameters, MagnetismOption magnetismOption, MetricOption metricOption, LogicPageSuppressionOption logicPageSuppressionOption, UseUnitaryNamingOption useUnitaryNamingOption, PropertyEditorLord propertyEditorLord, LogicBlockCanvas logicBlockCanvas, DebugOptions debugOptions, ErrorCorrectionInteraction errorCorrectionInteraction, StatusBarLord statusBarLord, FileChooserAssistant fileChooserAssistant, LockedFileListener lockedFileListener, LogicBuilderPluginLord logicBuilderPluginLord, PaletteLord paletteLord, ValueSetFacility valueSetMenuFacility)
	{
		this.foundation = foundation;
		this.internationalizationLord = internationalizationLord;
		// The language is read once and the same LanguageInfo is passed to every builder that
		// takes one. The control program menu looks it up again from the lord itself.
		final LanguageInfo applicationLanguageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
		mainMenuBar = new JMenuBar();

		// Must stay ahead of the createFileMenu call below, because that method adds this field as
		// a submenu. The most-recently-used list comes from the view info lord, which ties the
		// reopen entries to the files that lord tracks.
		reopenMenu = createReopenMenu(applicationLanguageInfo, "reopen-menu", "re-open-mnemonic", "resources/toolbar/empty.gif", internationalizationLord, controlProgramViewInfoLord.getMostRecentlyUsedList(), blockingParent, controlProgramViewInfoLord, serviceDirector, controlProgramLord, logicBlockCanvas, errorCorrectionInteraction, actionLord, fileChooserAssistant, lockedFileListener);

		mainMenuBar.add(createFileMenu(applicationLanguageInfo, actionLord));
		mainMenuBar.add(createEditMenu(applicationLanguageInfo, actionLord));
		mainMenuBar.add(createReorderMenu(applicationLanguageInfo, actionLord));
		// Unlike its neighbours, this builder takes the whole InternationalizationLord because
		// CompileTypeMenuFacility needs it as well as the current language.
		mainMenuBar.add(createControlProgramMenu(internationalizationLord, actionLord, controlProgramViewInfoLord, serviceDirector, valueSetMenuFacility, logicPageSuppressionOption, useUnitaryNamingOption, metricOption, blockingParent));
		mainMenuBar.add(createOptionsMenu(applicationLanguageInfo, actionLord, zoomFacility, magnetismOption, propertyEditorLord));
		// Creating this menu also sets the microblockMenuFacility field as a side effect, which
		// notifyDefinitionsLoaded relies on later.
		mainMenuBar.add(createMicroblocksMenu());

		// The Multiblock menu is inserted between Microblocks and Favorites only when custom
		// microblocks are supported. Otherwise nothing takes its place and Favorites follows
		// Microblocks directly.
		if (Feature.CustomMicroblocks.isSupported())
		{
			multiblockMenu = createMultiblockMenu(applicationLanguageInfo, actionLord);
			mainMenuBar.add(multiblockMenu);
		}

		mainMenuBar.add(createFavoritesMenu(blockingParent, uiEditorLord, interpretorLord, editorInteraction, controlProgramViewInfoLord, controlProgramLord, controlProgramUI, serviceDirector, internationalizationLord, favoritesLord, actionLord, logicBlockCanvas, fileChooserAssistant));

        // The plugin lord is optional. When it is null no plugin menu is added and Window follows
        // Favorites directly.
        if(logicBuilderPluginLord != null)
        {
        	mainMenuBar.add(logicBuilderPluginLord.getMenu());
        }

		mainMenuBar.add(createWindowMenu(applicationLanguageInfo, controlProgramViewInfoLord, controlProgramLord));

		mainMenuBar.add(createHelpMenu(applicationLanguageInfo, actionLord));

		// The glue absorbs any spare horizontal space, so everything added after it is pushed to
		// the right edge. The 20-pixel strut keeps a fixed gap between that stretch and the close
		// button.
		mainMenuBar.add(Box.createHorizontalGlue());
		mainMenuBar.add(Box.createHorizontalStrut(20));

		// Close button at the right end of the menu bar.

		InternationalizedBuilderButton button = new InternationalizedBuilderButton(actionLord.getAction(CloseControlProgramAlternateAction.class), applicationLanguageInfo, 2);
		// Added last, after the glue and strut, so it sits at the far right of the bar.
		mainMenuBar.add(button);
	}

	/**
	 * Separators are added after each group, and every optional group adds its own trailing
	 * separator inside its if block, so a missing feature never leaves two separators in a row.
	 * For example, with Eikon import unsupported but the equipment builder supported, Save As is
	 * followed by one separator, the equipment wizard item, and another separator before Control
	 * Program Info.
	 */
	private JMenu createFileMenu(LanguageInfo applicationLanguageInfo, ActionLord actionLord)
	{
		InternationalizedMenu menu = createMenu(applicationLanguageInfo, "file-menu", "file-menu-mnemonic", null);

		addMenuItem(menu, actionLord.getAction(NewControlProgramAction.class), applicationLanguageInfo);
		addMenuItem(menu, actionLord.getAction(OpenControlProgramAction.class), applicationLanguageInfo);
		// The reopen submenu is added as is rather than through addMenuItem, because
		// createReopenMenu has already registered it for language updates.
		menu.add(reopenMenu);
		addMenuItem(menu, actionLord.getAction(CloseControlProgramAction.class), applicationLanguageInfo);
		menu.addSeparator();
		addMenuItem(menu, actionLord.getAction(SaveControlProgramAction.class), applicationLanguageInfo);
		addMenuItem(menu, actionLord.getAction(SaveAsControlProgramAction.class), applicationLanguageInfo);
		menu.addSeparator();

		// The import item and its separator come and go together with the feature.
		if (Feature.ImportFromEikonForWebCTRL.isSupported())
		{
			addMenuItem(menu, actionLord.getAction(ImportEiwAction.class), applicationLanguageInfo);
			menu.addSeparator();
		}

		if (Feature.EquipmentBuilder.isSupported())
		{
			addMenuItem(menu, actionLord.getAction(EquipmentWizardAction.class), applicationLanguageInfo);
			menu.addSeparator();
		}

		addMenuItem(menu, actionLord.getAction(ControlProgramInfoAction.class), applicationLanguageInfo);
		menu.addSeparator();

		addMenuItem(menu, actionLord.getAction(PrintAction.class), applicationLanguageInfo);
		menu.addSeparator();

		// Unlike the other optional entries, this one depends on a product capability check rather
		// than a Feature flag. Exit stays last whether or not it appears.
		if (CJProduct.doesSupportEditingPermissions())
		{
			addMenuItem(menu, actionLord.getAction(EditPermissionsAction.class), applicationLanguageInfo);
			menu.addSeparator();
		}

		addMenuItem(menu, actionLord.getAction(ExitApplicationAction.class), applicationLanguageInfo);

		return menu;
	}

	/**
	 * Fixed content with no feature checks: undo and redo, clipboard actions, delete, find and
	 * replace, select all, image insertion, symbol import and export, and third-party addressing,
	 * each group closed by a separator except the last.
	 */
	private JMenu createEditMenu(LanguageInfo applicationLanguageInfo, ActionLord actionLord)
	{
		InternationalizedMenu menu = createMenu(applicationLanguageInfo, "edit-menu", "edit-menu-mnemonic", null);

		addMenuItem(menu, actionLord.getAction(UndoAction.class), applicationLanguageInfo);
		addMenuItem(menu, actionLord.getAction(RedoAction.class), applicationLanguageInfo);
		menu.addSeparator();
		addMenuItem(menu, actionLord.getAction(CutAction.class), applicationLanguageInfo);
		addMenuItem(menu, actionLord.getAction(CopyAction.class), applicationLanguageInfo);
		addMenuItem(menu, actionLord.getAction(PasteAction.class), applicationLanguageInfo);
		menu.addSeparator();
		addMenuItem(menu, actionLord.getAction(DeleteAction.class), applicationLanguageInfo);
		menu.addSeparator();
		addMenuItem(menu, actionLord.getAction(FindReplaceAction.class), applicationLanguageInfo);
		menu.addSeparator();
		addMenuItem(menu, actionLord.getAction(SelectAllAction.class), applicationLanguageInfo);
		menu.addSeparator();
		addMenuItem(menu, actionLord.getAction(InsertImageAction.class), applicationLanguageInfo);
		menu.addSeparator();
		addMenuItem(menu, actionLord.getAction(ImportSymbolAction.class), applicationLanguageInfo);
		addMenuItem(menu, actionLord.getAction(ExportSymbolAction.class), applicationLanguageInfo);
		menu.addSeparator();
		addMenuItem(menu, actionLord.getAction(ThirdPartyAddressAction.class), applicationLanguageInfo);
		return menu;
	}

	/**
	 * Holds the four stacking-order actions, then, after a single separator, the property page and
	 * menu order editors with no separator between them.
	 */
	private JMenu createReorderMenu(LanguageInfo applicationLanguageInfo, ActionLord actionLord)
	{
		InternationalizedMenu menu = createMenu(applicationLanguageInfo, "reorder-menu", "reorder-menu-mnemonic", null);

		addMenuItem(menu, actionLord.getAction(MoveToFrontAction.class), applicationLanguageInfo);
		addMenuItem(menu, actionLord.getAction(MoveForwardAction.class), applicationLanguageInfo);
		addMenuItem(menu, actionLord.getAction(MoveBackwardAction.class), applicationLanguageInfo);
		addMenuItem(menu, actionLord.getAction(MoveToBackAction.class), applicationLanguageInfo);
		menu.addSeparator();
		addMenuItem(menu, actionLord.getAction(EditPropertyPageAction.class), applicationLanguageInfo);

		addMenuItem(menu, actionLord.getAction(EditRnetMenuOrderAction.class), applicationLanguageInfo);
		return menu;
	}

	/**
	 * The toggle section is placed between two separators that are added unconditionally, so the
	 * block stays bracketed even when both optional toggles are missing. The later optional items
	 * are not handled the same way.
	 */
	private JMenu createControlProgramMenu(InternationalizationLord internationalizationLord, ActionLord actionLord, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, ValueSetFacility valueSetMenuFacility, LogicPageSuppressionOption logicPageSuppressionOption, UseUnitaryNamingOption useUnitaryNamingOption, MetricOption metricOption, BlockingParent blockingParent)
	{
		final LanguageInfo applicationLanguageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
		InternationalizedMenu menu = createMenu(applicationLanguageInfo, "control-program-menu", "control-program-menu-mnemonic", null);

		addMenuItem(menu, actionLord.getAction(SimulateAction.class), applicationLanguageInfo);
		menu.addSeparator();

		// The facility is given the menu itself and the owning window from the blocking parent.
		// The separator that follows is added only when hasActualChoices returns true.
		CompileTypeMenuFacility compileTypeMenuFacility = new CompileTypeMenuFacility(controlProgramViewInfoLord, internationalizationLord, menu, serviceDirector, blockingParent.getWindow());
		if (compileTypeMenuFacility.hasActualChoices())
		{
			menu.addSeparator();
		}

		addMenuItem(menu, actionLord.getAction(UnlockControlProgramAction.class), applicationLanguageInfo);
		menu.addSeparator();

		addMenuItem(menu, actionLord.getAction(DisplayErrorsAction.class), applicationLanguageInfo);
		menu.addSeparator();

		// The metric toggle is always shown, and metricOption is passed as its synchronization
		// group.
		addCheckBoxMenuItem(menu, actionLord.getAction(ToggleMetricAction.class), applicationLanguageInfo, metricOption);

		if (Feature.SuppressLogicPage.isSupported())
		{
			// This is the only checkbox whose created item is handed back to its option object
			// through setMenuItem, so that option holds a reference to the real menu item.
			InternationalizedCheckBoxMenuItem suppressLogicMenuItem = addCheckBoxMenuItem(menu, actionLord.getAction(ToggleLogicPageSupressionAction.class), applicationLanguageInfo, logicPageSuppressionOption);
			logicPageSuppressionOption.setMenuItem(suppressLogicMenuItem);
		}
			
		if (Feature.UseUnitaryNaming.isSupported())
		{
			addCheckBoxMenuItem(menu, actionLord.getAction(ToggleUseUnitaryNamingAction.class), applicationLanguageInfo, useUnitaryNamingOption);
		}
		// Runs regardless of the two feature checks above, closing the toggle group.
		menu.addSeparator();

		// Bundle resources and graphic properties share a group with no separator between them.
		// When bundling is unsupported, graphic properties directly follows the separator above.
		if (Feature.BundleResources.isSupported())
		{
			addMenuItem(menu, actionLord.getAction(BundleResourcesAction.class), applicationLanguageInfo);
		}

		addMenuItem(menu, actionLord.getAction(GraphicPropertiesForControlProgramAction.class), applicationLanguageInfo);
		// The common-properties item brings its own leading separator. The protocol mapping item
		// that may follow has none, so it joins whichever group comes last: the common-properties
		// group if that feature is on, otherwise the graphic properties group.
		if (Feature.EditCommonProperties.isSupported())
		{
			menu.addSeparator();
			addMenuItem(menu, actionLord.getAction(EditCommonMicroblockPropertiesAction.class), applicationLanguageInfo);
		}
		if(Feature.SupportsPMT.isSupported())
		{
			addMenuItem(menu, actionLord.getAction(MapThirdPartyProtocolsAction.class), applicationLanguageInfo);
		}
		return menu;
	}

	/**
	 * Combines a plain palette action, two drawing toggles, the zoom submenu supplied by the zoom
	 * facility, the dialog-properties toggle and preferences, separated into five groups.
	 */
	private JMenu createOptionsMenu(LanguageInfo applicationLanguageInfo, ActionLord actionLord, ZoomFacility zoomFacility, MagnetismOption magnetismOption, PropertyEditorLord propertyEditorLord)
	{
		InternationalizedMenu menu = createMenu(applicationLanguageInfo, "options-menu", "options-menu-mnemonic", null);

		addMenuItem(menu, actionLord.getAction(ShowPaletteAction.class), applicationLanguageInfo);
		menu.addSeparator();
		// The grid toggle is the only checkbox here given a null synchronization group. The others
		// pass an option object.
		addCheckBoxMenuItem(menu, actionLord.getAction(ToggleGridAction.class), applicationLanguageInfo, null);
		addCheckBoxMenuItem(menu, actionLord.getAction(ToggleMagnetismAction.class), applicationLanguageInfo, magnetismOption);
		menu.addSeparator();
		// The zoom facility supplies a finished submenu, which is added as is without going
		// through createMenu or addMenuItem.
		menu.add(zoomFacility.getMenu());
		menu.addSeparator();
		// The property editor lord is passed as the synchronization group for this checkbox, so it
		// must implement SynchronizationGroup.
		addCheckBoxMenuItem(menu, actionLord.getAction(ToggleDialogPropertiesAction.class), applicationLanguageInfo, propertyEditorLord);
		menu.addSeparator();
		addMenuItem(menu, actionLord.getAction(PreferencesAction.class), applicationLanguageInfo);

		return menu;
	}

	/**
	 * Stores the facility in a field before returning its menu, because the menu can only be
	 * filled once definitions are available through notifyDefinitionsLoaded.
	 */
	private JMenu createMicroblocksMenu()
	{
		microblockMenuFacility = new MicroblockMenuFacility(internationalizationLord);
		return microblockMenuFacility.getMenu();
	}

	/**
	 * Built only when initialize finds custom microblocks supported. Holds the add action, then a
	 * separator, then the step-inside and step-outside actions.
	 */
	private JMenu createMultiblockMenu(LanguageInfo applicationLanguageInfo, ActionLord actionLord)
	{
		InternationalizedMenu menu = createMenu(applicationLanguageInfo, "multiblock-menu", "multiblock-menu-mnemonic", null);
		addMenuItem(menu, actionLord.getAction(AddNewMultiblockAction.class), applicationLanguageInfo);
		menu.addSeparator();

		addMenuItem(menu, actionLord.getAction(StepInsideMultiblockAction.class), applicationLanguageInfo);
		addMenuItem(menu, actionLord.getAction(StepOutsideOfMultiblockAction.class), applicationLanguageInfo);

		return menu;
	}

	/**
	 * The facility is a local variable and is not kept. Only the menu it returns stays reachable
	 * through the menu bar.
	 */
	private JMenu createWindowMenu(LanguageInfo applicationLanguageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramLord controlProgramLord)
	{
		WindowMenuFacility windowMenuFacility = new WindowMenuFacility(controlProgramViewInfoLord, controlProgramLord, applicationLanguageInfo, internationalizationLord);

		return windowMenuFacility.getMenu();
	}

	/**
	 * Like the window menu, the facility is not stored. It receives most of the editor
	 * collaborators, and only the menu it returns is added to the bar.
	 */
	private JMenu createFavoritesMenu(BlockingParent blockingParent, UIEditorLord uiEditorLord, EditorInterpretorLord interpretorLord, EditorInteraction editorInteraction, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramLord controlProgramLord, ControlProgramUI controlProgramUI, ServiceDirector serviceDirector, InternationalizationLord internationalizationLord, FavoritesLord favoritesLord, ActionLord actionLord, LogicBlockCanvas logicBlockCanvas, FileChooserAssistant fileChooserAssistant)
	{
		FavoritesMenuFacility favoritesMenuFacility = new FavoritesMenuFacility(blockingParent, uiEditorLord, interpretorLord, editorInteraction, controlProgramViewInfoLord, controlProgramLord, controlProgramUI, serviceDirector, internationalizationLord, favoritesLord, actionLord, logicBlockCanvas, fileChooserAssistant);

		return favoritesMenuFacility.getMenu();
	}

	/**
	 * Tip of the day and help form the first group, then update, then About, each group separated.
	 */
	private JMenu createHelpMenu(LanguageInfo applicationLanguageInfo, ActionLord actionLord)
	{
		InternationalizedMenu menu = createMenu(applicationLanguageInfo, "help-menu", "help-menu-mnemonic", null);
		addMenuItem(menu, actionLord.getAction(TipOfTheDayAction.class), applicationLanguageInfo);
		addMenuItem(menu, actionLord.getAction(HelpAction.class), applicationLanguageInfo);
		menu.addSeparator();
		addMenuItem(menu, actionLord.getAction(ApplyUpdateAction.class), applicationLanguageInfo);
		menu.addSeparator();
		InternationalizedMenuItem aboutMenuItem = addMenuItem(menu, actionLord.getAction(AboutAction.class), applicationLanguageInfo);

		// The About label is extended once at build time with a space and the application name
		// from the foundation's application context. A label of "About" for an application named
		// "Logic" becomes "About Logic".
		String text = aboutMenuItem.getText();
		aboutMenuItem.setText(text.concat(" ").concat(foundation.getApplicationContext().getApplicationName()));

		return menu;
	}

	/**
	 * The Action is cast to InternationalizedAbstractAction, so any action class whose instance is
	 * not that type fails here with a ClassCastException. The item is returned so callers such as
	 * createHelpMenu can adjust it after insertion.
	 */
	private InternationalizedMenuItem addMenuItem(JMenu menu, Action action, LanguageInfo languageInfo)
	{
		InternationalizedMenuItem menuItem = new InternationalizedMenuItem((InternationalizedAbstractAction) action, languageInfo, 3);
		internationalizationLord.addInternationalizationObserver(menuItem, true);
		menu.add(menuItem);
		return menuItem;
	}

	/**
	 * Unlike addMenuItem, this takes the synchronized action type directly, and the
	 * synchronization group may be null, as the grid toggle shows. The item is returned so the
	 * caller can hand it to an option, as the logic page suppression toggle does.
	 */
	private InternationalizedCheckBoxMenuItem addCheckBoxMenuItem(JMenu menu, InternationalizedAbstractSynchronizedAction action, LanguageInfo languageInfo, SynchronizationGroup synchronizationGroup)
	{
		InternationalizedCheckBoxMenuItem menuItem = new InternationalizedCheckBoxMenuItem(action, languageInfo, 1, synchronizationGroup);
		internationalizationLord.addInternationalizationObserver(menuItem, true);
		menu.add(menuItem);
		return menuItem;
	}

	/**
	 * Every top-level menu built here passes null for the image key. The menu is registered for
	 * language updates before any items are added.
	 */
	private InternationalizedMenu createMenu(LanguageInfo languageInfo, String resourceKey, String mnemonicResourceKey, String imageResourceKey)
	{
		InternationalizedMenu menu = new InternationalizedMenu(languageInfo, resourceKey, mnemonicResourceKey, imageResourceKey);
		internationalizationLord.addInternationalizationObserver(menu, true);
		return menu;
	}

	/**
	 * The lord is passed to the ReopenMenu constructor and the menu is also registered as an
	 * observer here, matching the registration done for the other menus.
	 */
	private ReopenMenu createReopenMenu(LanguageInfo languageInfo, String resourceKey, String mnemonicResourceKey, String imageResourceKey, InternationalizationLord internationalizationLord, MostRecentlyUsedList mostRecentlyUsedList, BlockingParent blockingParent, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, ControlProgramLord controlProgramLord, LogicBlockCanvas logicBlockCanvas, ErrorCorrectionInteraction errorCorrectionInteraction, ActionLord actionLord, FileChooserAssistant fileChooserAssistant, LockedFileListener lockedFileListener)
	{
		ReopenMenu menu = new ReopenMenu(languageInfo, resourceKey, mnemonicResourceKey, imageResourceKey, internationalizationLord, mostRecentlyUsedList, blockingParent, controlProgramViewInfoLord, serviceDirector, controlProgramLord, logicBlockCanvas, errorCorrectionInteraction, actionLord, fileChooserAssistant, lockedFileListener);
		internationalizationLord.addInternationalizationObserver(menu, true);
		return menu;
	}

	/**
	 * Forwards to the microblock facility, which needs the palette and view info before it can
	 * fill its menu. It must run after initialize, because the field is null before that.
	 */
	public void notifyDefinitionsLoaded(ControlProgramViewInfoLord controlProgramViewInfoLord, LogicBuilderPalette logicBuilderPalette)
	{
		microblockMenuFacility.initialize(controlProgramViewInfoLord, logicBuilderPalette);
	}
}
