/*
 * Builds one instance of every menu, toolbar and developer command of the logic editor and lets
 * the rest of the user interface look each one up by its class. The constructor only creates an
 * empty map, so `initialize` must run once, after the frame, foundation, editors and viewers
 * exist, before any `getAction` call can return something other than null. `initialize` pulls
 * shared services out of the foundation, builds each action with the collaborators it needs, and
 * passes it to `addAction`. That method files it in the map under its own concrete class. Some
 * actions are kept in locals because later actions take them as constructor arguments, so the
 * order of construction matters.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.ApplicationIconUtility;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.group.GroupingService;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.foundation.serialize.LockedFileListener;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.debug.actions.CopyMicroblockDefinitionNamesAction;
import com.callazo.logicbuilder.userinterface.debug.actions.DisplayDebuggerAction;
import com.callazo.logicbuilder.userinterface.debug.actions.ShowDirtyRegionAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.AboutAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddNewMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddSelectionToFavoritesAction;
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
import com.callazo.logicbuilder.userinterface.graphical.actions.EditShapeAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EquipmentWizardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ExitApplicationAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ExportSymbolAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.FindLabelUsagesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.FindReplaceAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GoToSourceAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForMicroblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GroupAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.HelpAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.HighlightConnectionAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ImportChoicesFromINIAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ImportEiwAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ImportSymbolAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.InsertImageAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MapThirdPartyProtocolsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveBackwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveForwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToBackAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToFrontAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.NewControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.OldCompareSelectedMicroblockPropertiesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.OpenControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.OrganizeFavoritesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PasteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PreferencesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PrintAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.RedoAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SaveAsControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SaveControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SelectAllAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SetExecutionRateAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ShowInEditOrderAction;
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
import com.callazo.logicbuilder.userinterface.graphical.actions.UngroupAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UnlockControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UnlockMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.AddMicroblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.AddMicroblocksAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.CompareCompilationsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.CompareEikonAndLogicBuilderCompileAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.CompareEikonAndLogicBuilderCompileOnStartupAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.ControlProgramInfoAdvancedAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.ConvertToXeikonAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.CopyControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.GenerateTestCodeAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.GenerateTestCodeForSelectedAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.OpenFileOnStartupAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.RunTestAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.TimeFileOpenAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.TimeFileSaveAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.ValidateNowAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.ViewResourcesAction;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;

import java.util.HashMap;

import javax.swing.Action;
import javax.swing.JFrame;

/**
 * Registry of the application's Swing actions, one entry per concrete action class, filled in
 * `initialize` and read through `getAction`.
 */
public class ActionLord
{

	//----------------------------------------------------------------------------------
	// VARIABLES
	private HashMap<Class, Action> actions;

	//----------------------------------------------------------------------------------
	// CONSTRUCTORS

	public ActionLord ()
	{
		// The map starts empty, so until `initialize` has run every `getAction` call returns null.
		this.actions = new HashMap<Class, Action>();
	}

	//----------------------------------------------------------------------------------
	// METHODS

	public void initialize(final JFrame parent, Application application, Foundation foundation,
			ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramUI controlProgramUI,
			LanguageInfo applicationLanguageInfo,
			EditorInteraction interaction,
			UIEditorLord uiEditorLord,
			EditorInterpretorLord editorInterpretorLord,
			InternationalizationLord internationalizationLord,
			FavoritesLord favoritesLord,
			DefinitionableAdderAndEditor definitionableAdderAndEditor,
			StatusDisplay statusDisplay,
			MagnetismOption magnetismOption,
			FileChooserAssistant fileChooserAssistant,
			PropertyEditorLord propertyEditorLord,
			ErrorCorrectionInteraction errorCorrectionInteraction, FrameParentHTMLViewer mainFrameParentHTMLViewer,
			FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer,
			LockedFileListener lockedFileListener,
			PaletteLord paletteLord,
			LogicPageSuppressionOption logicPageSuppressionOption,
			ApplicationIconUtility applicationIconUtility)
	{
		// The service director and control program lord are fetched once and reused by most of the
		// actions below, so all of them work against the same two objects.
		final ServiceDirector serviceDirector = foundation.getServiceDirector();
		final ControlProgramLord controlProgramLord = foundation.getControlProgramLord();
		// Held in a local because the open, EIW import and favorites actions and the developer
		// actions all take this very instance. It has to be built before any of them. In the
		// developer section it is passed where an `ImportChoicesInteraction` is expected.
		final ImportChoicesFromINIAction importChoicesFromINIAction = new ImportChoicesFromINIAction(serviceDirector,
				parent, applicationLanguageInfo,
				foundation.getChoiceLord());
		// Registered first, but its position in the map has no effect, because `HashMap` keeps no
		// order and lookups go by class.
		addAction(importChoicesFromINIAction);
		addAction(new ShowPaletteAction(parent, internationalizationLord, mainFrameParentHTMLViewer, paletteLord,
				controlProgramViewInfoLord, controlProgramUI, serviceDirector));
		// The debugger and definition-name actions come from the debug package yet are registered
		// with the regular actions, not in `addDeveloperActions`.
		addAction(new DisplayDebuggerAction(application, applicationLanguageInfo));
		addAction(new CopyMicroblockDefinitionNamesAction(controlProgramViewInfoLord, applicationLanguageInfo, false));
		addAction(new NewControlProgramAction(serviceDirector, controlProgramViewInfoLord, internationalizationLord,
				applicationLanguageInfo,
				application.getDefaultPermissions(), foundation.getDefaultSerializerVersion()));
		// Receives the INI import action built above and the canvas taken from the control program
		// UI, so it depends on both being ready at this point.
		addAction(new OpenControlProgramAction(application, serviceDirector, controlProgramViewInfoLord,
				controlProgramLord,
				applicationLanguageInfo, fileChooserAssistant, controlProgramUI.getLogicBlockCanvas(),
				errorCorrectionInteraction, importChoicesFromINIAction,
				lockedFileListener, internationalizationLord, foundation.getApplicationContext()));
		// Takes nearly the same collaborators as the open action, including the shared INI import
		// action, lacking only the application context.
		addAction(new ImportEiwAction(application, serviceDirector, controlProgramViewInfoLord, controlProgramLord,
				applicationLanguageInfo, fileChooserAssistant, controlProgramUI.getLogicBlockCanvas(),
				errorCorrectionInteraction, importChoicesFromINIAction,
				lockedFileListener, internationalizationLord));
		// The close action and its alternate below are built from the same set of collaborators
		// but are separate classes, so each gets its own entry in the map.
		addAction(new CloseControlProgramAction(application, serviceDirector, controlProgramViewInfoLord,
				applicationLanguageInfo, fileChooserAssistant, controlProgramLord, internationalizationLord,
				foundation.getApplicationContext()));
		addAction(new CloseControlProgramAlternateAction(application, serviceDirector, controlProgramViewInfoLord,
				applicationLanguageInfo,
				fileChooserAssistant, controlProgramLord, internationalizationLord, foundation.getApplicationContext()));
		final SaveAsControlProgramAction saveAsControlProgramAction = new SaveAsControlProgramAction(application,
				serviceDirector, controlProgramViewInfoLord,
				applicationLanguageInfo, fileChooserAssistant, controlProgramLord, internationalizationLord,
				foundation.getApplicationContext());
		addAction(saveAsControlProgramAction);
		addAction(new SaveControlProgramAction(application, serviceDirector, controlProgramViewInfoLord,
				applicationLanguageInfo, fileChooserAssistant,
				controlProgramLord, internationalizationLord, foundation.getApplicationContext()));
		// Kept in a local because the update action below is handed this instance. Construction
		// order therefore requires the exit action to exist before `ApplyUpdateAction` is built.
		final ExitApplicationAction exitApplicationAction = new ExitApplicationAction(parent, application, foundation,
				controlProgramViewInfoLord, internationalizationLord, fileChooserAssistant, controlProgramLord);
		addAction(exitApplicationAction);

		// The clipboard actions share the view info lord and control program lord. Only cut and
		// paste also receive the editor interaction used for changing the drawing.
		addAction(new CutAction(application, serviceDirector, controlProgramViewInfoLord, applicationLanguageInfo,
				interaction, controlProgramLord,
				internationalizationLord));

		addAction(new CopyAction(application, serviceDirector, controlProgramViewInfoLord, applicationLanguageInfo,
				controlProgramLord, internationalizationLord));
		addAction(new PasteAction(application, uiEditorLord, editorInterpretorLord, interaction, controlProgramViewInfoLord,
				controlProgramUI, serviceDirector,
				internationalizationLord, errorCorrectionInteraction, controlProgramLord));
		addAction(new DeleteAction(serviceDirector, controlProgramViewInfoLord, applicationLanguageInfo, interaction));
		// Find/replace, help and preferences all take the HTML viewer from the main frame viewer
		// rather than the viewer wrapper itself.
		addAction(new FindReplaceAction(parent, mainFrameParentHTMLViewer.getHtmlViewer(), serviceDirector,
				controlProgramViewInfoLord, controlProgramUI,
				interaction, internationalizationLord));
		// Undo and redo are built with identical arguments, so both act on the same view info lord
		// and editor interaction.
		addAction(new UndoAction(applicationLanguageInfo, serviceDirector, controlProgramViewInfoLord, interaction));
		addAction(new RedoAction(applicationLanguageInfo, serviceDirector, controlProgramViewInfoLord, interaction));
		addAction(new TipOfTheDayAction(parent, applicationLanguageInfo, foundation.getApplicationContext()));
		addAction(new HelpAction(parent, mainFrameParentHTMLViewer.getHtmlViewer(), applicationLanguageInfo));
		addAction(new AboutAction(parent, applicationLanguageInfo, foundation.getApplicationContext()));
		// Holds the exit action created earlier, which lets it reach the application's exit
		// handling through that shared instance.
		addAction(new ApplyUpdateAction(parent, applicationLanguageInfo, exitApplicationAction));
		// Bound to the logic block canvas returned by the control program UI at this call.
		addAction(new ToggleGridAction(interaction, applicationLanguageInfo, controlProgramUI.getLogicBlockCanvas()));
		addAction(new ControlProgramInfoAction(parent, serviceDirector, controlProgramViewInfoLord,
				internationalizationLord));
		addAction(new ToggleUseUnitaryNamingAction(controlProgramViewInfoLord, applicationLanguageInfo,
				serviceDirector));
		addAction(new ToggleLogicPageSupressionAction(controlProgramViewInfoLord, applicationLanguageInfo,
				serviceDirector));
		// Needs only the magnetism option and language info. Unlike most actions here it does not
		// take the service director or view info lord.
		addAction(new ToggleMagnetismAction(magnetismOption, applicationLanguageInfo));
		addAction(new ToggleMetricAction(controlProgramViewInfoLord, serviceDirector, applicationLanguageInfo));
		// The menu version of simulation. The next line registers
		// `SimulateAction.SimulateOnToolbarAction`, a distinct nested class, so both are kept, and
		// `getAction(SimulateAction.class)` returns this one, not the toolbar one.
		addAction(new SimulateAction(application, interaction,
				internationalizationLord, serviceDirector, controlProgramViewInfoLord, controlProgramLord,
				foundation.getChoicesFilterLord(),
				mainFrameParentHTMLViewer, fieldHelpFrameParentHTMLViewer, propertyEditorLord, application.getExternalPopupAssistant(),
				application.getBackgroundValidationEditor(),
				applicationIconUtility));
		// Uses the same arguments as the menu simulation action. Because `addAction` keys by
		// `getClass()`, this nested class gets its own key and does not replace the entry above.
		addAction(new SimulateAction.SimulateOnToolbarAction(application, interaction,
				internationalizationLord, serviceDirector, controlProgramViewInfoLord, controlProgramLord,
				foundation.getChoicesFilterLord(),
				mainFrameParentHTMLViewer, fieldHelpFrameParentHTMLViewer, propertyEditorLord, application.getExternalPopupAssistant(),
				application.getBackgroundValidationEditor(),
				applicationIconUtility));
		// Shares the application's background validation editor with the two simulation actions
		// and the developer `ValidateNowAction`.
		addAction(new DisplayErrorsAction(parent, foundation, controlProgramUI.getLogicBlockCanvas(),
				controlProgramViewInfoLord, applicationLanguageInfo,
				internationalizationLord, application.getBackgroundValidationEditor(), mainFrameParentHTMLViewer));
		addAction(new ToggleDialogPropertiesAction(applicationLanguageInfo, propertyEditorLord));
		addAction(new PrintAction(application, controlProgramViewInfoLord, controlProgramUI, applicationLanguageInfo,
				serviceDirector, foundation));
		// The image, new-multiblock and developer add-microblock actions all share one
		// `DefinitionableAdderAndEditor`.
		addAction(new InsertImageAction(applicationLanguageInfo, foundation.getRootLibrarian(),
				definitionableAdderAndEditor));
		addAction(new ExportSymbolAction(application, internationalizationLord, favoritesLord,
				controlProgramViewInfoLord, serviceDirector,
				statusDisplay, fileChooserAssistant, controlProgramLord, foundation.getApplicationContext()));
		addAction(new ImportSymbolAction(application, uiEditorLord, editorInterpretorLord, interaction,
				controlProgramViewInfoLord, controlProgramLord,
				controlProgramUI, serviceDirector, internationalizationLord, fileChooserAssistant,
				controlProgramUI.getLogicBlockCanvas(),
				errorCorrectionInteraction));
		// Receives this lord itself, so it can fetch other registered actions through `getAction`.
		// It also receives whatever control program the view info lord returns as current at the
		// moment `initialize` runs.
		addAction(new PreferencesAction(parent, internationalizationLord, foundation.getChoiceLord(),
				foundation.getChoicesFilterLord(),
				foundation.getRootLibrarian(), mainFrameParentHTMLViewer.getHtmlViewer(), this,
				controlProgramViewInfoLord, serviceDirector,
				application.getDefaultPermissions(), foundation.getApplicationContext(),
				controlProgramViewInfoLord.getCurrentControlProgram(), foundation.getDefaultSerializerVersion()));
		// Adding to favorites and exporting a symbol share the favorites lord and the status
		// display.
		addAction(new AddSelectionToFavoritesAction(application, internationalizationLord, favoritesLord,
				controlProgramViewInfoLord, serviceDirector,
				statusDisplay, controlProgramLord));
		addAction(new OrganizeFavoritesAction(application, favoritesLord, internationalizationLord, serviceDirector,
				controlProgramViewInfoLord, fileChooserAssistant,
				controlProgramUI.getLogicBlockCanvas(), errorCorrectionInteraction, mainFrameParentHTMLViewer,
				importChoicesFromINIAction));
		// The common microblock properties and third-party protocol mapping actions are built with
		// the same five collaborators.
		addAction(new EditCommonMicroblockPropertiesAction(controlProgramUI, applicationLanguageInfo, foundation,
				application, mainFrameParentHTMLViewer));
		addAction(new MapThirdPartyProtocolsAction(controlProgramUI, applicationLanguageInfo, foundation, application,
				mainFrameParentHTMLViewer));
		addAction(new OldCompareSelectedMicroblockPropertiesAction(parent, controlProgramViewInfoLord, interaction,
				applicationLanguageInfo,
				serviceDirector, foundation.getChoicesFilterLord(), fieldHelpFrameParentHTMLViewer,
				application.getExternalPopupAssistant()));
		// The four z-order actions (forward, to front, backward, to back) take identical arguments
		// and differ only in class.
		addAction(new MoveForwardAction(applicationLanguageInfo, controlProgramViewInfoLord, serviceDirector,
				controlProgramUI));
		addAction(new MoveToFrontAction(applicationLanguageInfo, controlProgramViewInfoLord, serviceDirector,
				controlProgramUI));
		addAction(new MoveBackwardAction(applicationLanguageInfo, controlProgramViewInfoLord, serviceDirector,
				controlProgramUI));
		addAction(new MoveToBackAction(applicationLanguageInfo, controlProgramViewInfoLord, serviceDirector,
				controlProgramUI));
		// Stepping inside a multiblock needs only the view info lord and language info, while
		// stepping out also takes the service director.
		addAction(new StepInsideMultiblockAction(controlProgramViewInfoLord, applicationLanguageInfo));
		addAction(new StepOutsideOfMultiblockAction(serviceDirector, controlProgramViewInfoLord,
				applicationLanguageInfo));
		addAction(new UnlockMultiblockAction(parent, foundation, controlProgramViewInfoLord, controlProgramUI,
				applicationLanguageInfo));
		// Label usages, go-to-source and connection highlighting share the same five
		// collaborators, including the frame as dialog parent.
		addAction(new FindLabelUsagesAction(parent, serviceDirector, controlProgramViewInfoLord, controlProgramUI,
				internationalizationLord));
		addAction(new GoToSourceAction(parent, serviceDirector, controlProgramViewInfoLord, controlProgramUI,
				internationalizationLord));
		addAction(new HighlightConnectionAction(parent, serviceDirector, controlProgramViewInfoLord,
				controlProgramUI, internationalizationLord));
		addAction(new GraphicPropertiesForMicroblockAction(parent, controlProgramViewInfoLord, serviceDirector,
				internationalizationLord,
				mainFrameParentHTMLViewer));
		addAction(new GraphicPropertiesForControlProgramAction(parent, controlProgramViewInfoLord, controlProgramUI,
				serviceDirector, internationalizationLord, mainFrameParentHTMLViewer));
		addAction(new AddNewMultiblockAction(controlProgramViewInfoLord, serviceDirector, definitionableAdderAndEditor,
				internationalizationLord));
		// The property page, R-net menu order and edit-order actions below receive the same
		// collaborators, including both HTML viewer wrappers and the external popup assistant.
		addAction(new EditPropertyPageAction(parent, controlProgramViewInfoLord, serviceDirector,
				internationalizationLord, foundation.getChoicesFilterLord(),
				mainFrameParentHTMLViewer, fieldHelpFrameParentHTMLViewer, application.getExternalPopupAssistant(),
				interaction));
		addAction(new EditRnetMenuOrderAction(parent, controlProgramViewInfoLord, serviceDirector,
				internationalizationLord, foundation.getChoicesFilterLord(), mainFrameParentHTMLViewer,
				fieldHelpFrameParentHTMLViewer, application.getExternalPopupAssistant(), interaction));
		addAction(new ShowInEditOrderAction(parent, controlProgramViewInfoLord, serviceDirector,
				internationalizationLord,
				foundation.getChoicesFilterLord(), mainFrameParentHTMLViewer, fieldHelpFrameParentHTMLViewer,
				application.getExternalPopupAssistant(), interaction));
		addAction(new EquipmentWizardAction(application, internationalizationLord));
		addAction(new SelectAllAction(serviceDirector, controlProgramViewInfoLord, interaction, applicationLanguageInfo));
		// Shape editing reuses the UI editor lord and editor interpretor lord that paste and
		// symbol import also receive.
		addAction(new EditShapeAction(controlProgramViewInfoLord, interaction, internationalizationLord,
				editorInterpretorLord, uiEditorLord));
		// Although it lives in the debug package, this advanced info action is registered with the
		// regular actions.
		addAction(new ControlProgramInfoAdvancedAction(parent, serviceDirector, controlProgramViewInfoLord,
				internationalizationLord,
				foundation.getApplicationContext()));
		// Takes the language info from `internationalizationLord` at this moment, not the
		// `applicationLanguageInfo` parameter used by its neighbours.
		addAction(new SetExecutionRateAction(parent, internationalizationLord.getCurrentApplicationLanguageInfo(),
				controlProgramViewInfoLord, serviceDirector));
		addAction(new BundleResourcesAction(parent, controlProgramViewInfoLord, internationalizationLord,
				mainFrameParentHTMLViewer));
		// The only action here handed the logic page suppression option.
		addAction(new EditPermissionsAction(parent, controlProgramViewInfoLord, internationalizationLord,
				logicPageSuppressionOption,
				mainFrameParentHTMLViewer, foundation));
		addAction(new ThirdPartyAddressAction(parent, foundation, controlProgramViewInfoLord, interaction,
				applicationLanguageInfo));
		addAction(new UnlockControlProgramAction(applicationLanguageInfo, controlProgramViewInfoLord, serviceDirector));

		// Group and ungroup each look up `GroupingService` from the service director on their own,
		// each receiving whatever `getService` returns for that class.
		addAction(new GroupAction(parent, applicationLanguageInfo, controlProgramViewInfoLord,
				interaction, serviceDirector.getService(GroupingService.class)));
		addAction(new UngroupAction(applicationLanguageInfo, controlProgramViewInfoLord, interaction,
				serviceDirector.getService(GroupingService.class)));

		// Add developer (debug) actions
		addDeveloperActions(parent, application, foundation, controlProgramViewInfoLord, controlProgramUI,
				applicationLanguageInfo, interaction,
				internationalizationLord, definitionableAdderAndEditor, fileChooserAssistant,
				controlProgramUI.getLogicBlockCanvas(),
				errorCorrectionInteraction, importChoicesFromINIAction, controlProgramLord,
				mainFrameParentHTMLViewer);
	}

	/**
	 * Registers the developer and testing actions into the same map as the regular ones, so
	 * `getAction` finds both kinds the same way. It receives the canvas and the INI import action
	 * already resolved by `initialize`. It fetches the service director and control program lord
	 * from the foundation again instead of taking them as parameters.
	 */
	private void addDeveloperActions(final JFrame parent, Application application, Foundation foundation,
			ControlProgramViewInfoLord controlProgramViewInfoLord,
			ControlProgramUI controlProgramUI, LanguageInfo applicationLanguageInfo,
			EditorInteraction interaction,
			InternationalizationLord internationalizationLord,
			DefinitionableAdderAndEditor definitionableAdderAndEditor,
			FileChooserAssistant fileChooserAssistant,
			LogicBlockCanvas logicBlockCanvas, ErrorCorrectionInteraction errorCorrectionInteraction,
			ImportChoicesInteraction importChoicesInteraction,
			ControlProgramLord controlProgramLord, FrameParentHTMLViewer mainFrameParentHTMLViewer)
	{
		// Built with the root librarian and the shared adder/editor, like `InsertImageAction` in
		// `initialize`.
		addAction(new AddMicroblockAction(parent, foundation.getRootLibrarian(), applicationLanguageInfo,
				definitionableAdderAndEditor));
		addAction(new AddMicroblocksAction(parent, foundation.getRootLibrarian(), applicationLanguageInfo,
				interaction, foundation.getServiceDirector(),
				controlProgramViewInfoLord));
		addAction(new CopyControlProgramAction(controlProgramViewInfoLord, applicationLanguageInfo));
		// The timed open and save actions receive much the same collaborators as the ordinary open
		// and save actions, so they run the same kind of file handling.
		addAction(new TimeFileOpenAction(application, foundation.getServiceDirector(), controlProgramViewInfoLord,
				foundation.getControlProgramLord(),
				applicationLanguageInfo, foundation.getRootLibrarian(), fileChooserAssistant,
				controlProgramUI.getLogicBlockCanvas(),
				errorCorrectionInteraction, internationalizationLord));
		addAction(new TimeFileSaveAction(application, foundation.getServiceDirector(), controlProgramViewInfoLord,
				foundation.getControlProgramLord(),
				applicationLanguageInfo, fileChooserAssistant, internationalizationLord));
		// The two test-code generators take only the foundation, view info lord and language info.
		addAction(new GenerateTestCodeAction(foundation, controlProgramViewInfoLord, applicationLanguageInfo));
		addAction(new GenerateTestCodeForSelectedAction(foundation, controlProgramViewInfoLord,
				applicationLanguageInfo));
		addAction(new ConvertToXeikonAction(parent, applicationLanguageInfo, fileChooserAssistant));
		// Receives this lord. When this line runs, the map already holds every action from
		// `initialize` and the developer actions added above it, but none of those registered
		// below.
		addAction(new CompareCompilationsAction(foundation, application, controlProgramViewInfoLord, this,
				applicationLanguageInfo, logicBlockCanvas,
				errorCorrectionInteraction, importChoicesInteraction, fileChooserAssistant, controlProgramLord,
				internationalizationLord));
		// Like the compile comparison above, it receives this lord and the shared INI import
		// action passed in as an `ImportChoicesInteraction`.
		addAction(new CompareEikonAndLogicBuilderCompileAction(application, foundation, controlProgramViewInfoLord,
				this,
				applicationLanguageInfo, logicBlockCanvas, errorCorrectionInteraction, importChoicesInteraction,
				fileChooserAssistant,
				controlProgramLord, internationalizationLord, mainFrameParentHTMLViewer));
		// Uses the canvas from `controlProgramUI` directly instead of the `logicBlockCanvas`
		// parameter. Both come from the same getter called in `initialize`.
		addAction(new OpenFileOnStartupAction(application, foundation, controlProgramViewInfoLord,
				applicationLanguageInfo,
				controlProgramUI.getLogicBlockCanvas(), errorCorrectionInteraction, importChoicesInteraction,
				fileChooserAssistant,
				controlProgramLord, internationalizationLord));
		// Receives this lord as well, with a much smaller set of collaborators than the
		// non-startup comparison action.
		addAction(new CompareEikonAndLogicBuilderCompileOnStartupAction(application, foundation,
				controlProgramViewInfoLord, applicationLanguageInfo,
				this));

		// Bound to the current logic block canvas, like the grid toggle.
		addAction(new ShowDirtyRegionAction(applicationLanguageInfo,
				controlProgramUI.getLogicBlockCanvas()));

		// Works with the same background validation editor as the error display and simulation
		// actions.
		addAction(new ValidateNowAction(controlProgramViewInfoLord, application.getBackgroundValidationEditor(), applicationLanguageInfo));

		addAction(new ViewResourcesAction(parent, controlProgramViewInfoLord, internationalizationLord));
		// Gets the whole foundation in addition to the view info lord and internationalization
		// lord.
		addAction(new RunTestAction(parent, controlProgramViewInfoLord, internationalizationLord, foundation));
	}

	// Actions are keyed by their concrete class
	private void addAction(Action action)
	{
		// The key is the runtime class, so an instance of a subclass or nested class gets a key of
		// its own. Putting a second instance of the same class would replace the first, as
		// `HashMap.put` does.
		actions.put(action.getClass(), action);
	}

	/**
	 * Finds an action by exact class. A superclass or interface such as `Action.class` returns
	 * null, as does any class never registered or any call before `initialize`. The unchecked cast
	 * matches what is stored, because each value sits under its own `getClass()`.
	 */
	public<T extends Action> T getAction(Class<T> actionClass)
	{
		return (T) actions.get(actionClass);
	}
}
