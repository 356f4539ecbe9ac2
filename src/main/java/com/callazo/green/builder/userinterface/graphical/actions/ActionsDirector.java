/*
 * Builds the editor's Swing actions once, keeps each one under its concrete class, and hands out
 * those shared instances through getAction. The constructor pulls its collaborators from the
 * Foundation and sets up a wait cursor from the parent window's glass pane. It then calls init,
 * which creates every action and passes it through addAction; addAction stores the action and
 * subscribes it to foundation events when it implements an observer interface. A subset of the
 * actions is also kept in editEndingActions, which editEndingAction scans to decide whether a key
 * press ends an editing session. The undo and redo actions are kept in their own fields so their
 * toolbar buttons can be wired later, once the shared UI cache exists.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.TipOfTheDay;
import com.callazo.green.builder.common.TipOfTheDayAction;
import com.callazo.green.builder.foundation.EntityModificationObserver;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.debug.actions.AddManyEntitiesAction;
import com.callazo.green.builder.userinterface.debug.actions.AddOneOfEachEntityAction;
import com.callazo.green.builder.userinterface.debug.actions.ChooseOpenViewImmediatelyAction;
import com.callazo.green.builder.userinterface.debug.actions.DisplayMemoryUsageAction;
import com.callazo.green.builder.userinterface.debug.actions.ToggleConfirmCloseWithoutSaveAction;
import com.callazo.green.builder.userinterface.debug.actions.ToggleConfirmOverwriteOnSaveAction;
import com.callazo.green.builder.userinterface.debug.actions.ToggleDebugGridAction;
import com.callazo.green.builder.userinterface.debug.actions.ToggleDefaultNewViewAction;
import com.callazo.green.builder.userinterface.debug.actions.ToggleEarlyAccessWarningDialogAction;
import com.callazo.green.builder.userinterface.debug.actions.ToggleOpenViewImmediatelyAction;
import com.callazo.green.builder.userinterface.debug.actions.ToggleUnzipViewOnSaveAction;
import com.callazo.green.builder.userinterface.graphical.Application;
import com.callazo.green.builder.userinterface.graphical.Artist;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.PreferencesDirector;
import com.callazo.green.builder.userinterface.graphical.actions.bacview.BacviewShowHideConditionalAction;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.EditDrawingAction;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.EllipseDrawingAction;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.LineDrawingAction;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.PolygonDrawingAction;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.RectangleDrawingAction;
import com.callazo.green.builder.userinterface.graphical.editors.view.ViewPropertiesEditorLibrarian;
import com.callazo.green.builder.userinterface.graphical.menus.SharedUICache;
import com.callazo.green.builder.userinterface.graphical.tools.layers.ChooseLayerDialog;
import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.MostRecentlyUsedListManager;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.WaitCursorAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.viewbuilder.touchview.userinterface.action.TextEntryControlEditAction;
import com.callazo.viewbuilder.touchview.userinterface.action.TouchView4To5InchUpgradeAction;
import com.callazo.viewbuilder.touchview.userinterface.action.UnifyWidthAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableCellAlignBottomAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableCellAlignCenterAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableCellAlignLeftAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableCellAlignMiddleAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableCellAlignRightAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableCellAlignTopAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableDeleteColumnAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableDeleteRowAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableInsertColumnAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableInsertRowAction;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class ActionsDirector {
	/**
	 * Taken from the Foundation once, in the constructor; the clear-reopen action gets this same
	 * instance.
	 */
	private final MostRecentlyUsedListManager recentlyUsedListManager;


	private LanguageInfo languageInfo;
	private Application application;
	private ActuatorsDirector actuatorsDirector;
	private ViewDirector viewDirector;
	private ViewLibrarian viewLibrarian;

	/**
	 * Keyed by each action's concrete class, so there is at most one action per class. A later
	 * addAction with the same class replaces the earlier entry, and getAction only finds an exact
	 * class match.
	 */
	private Hashtable<Class, InternationalizedAbstractAction> actions = new Hashtable<Class, InternationalizedAbstractAction>();
	/**
	 * Stays null when the parent is neither a JFrame nor a JDialog; the null is then passed as is
	 * to every action that takes a wait cursor.
	 */
	private WaitCursorAssistant waitCursor = null;

	private Foundation foundation;
	/**
	 * Holds the actions whose accelerator keystrokes end an editing session. It is kept apart from
	 * the map, so replacing or removing a map entry leaves this list unchanged.
	 */
	private ArrayList<InternationalizedAbstractAction> editEndingActions = new ArrayList<InternationalizedAbstractAction>();
	
	/**
	 * Kept in fields because setupUndoRedoActionEnablers must reach these two instances after
	 * construction.
	 */
	private UndoAction undoAction;
	private RedoAction redoAction;

	public ActionsDirector(
			Application application,
			InternationalizationLord internationalizationLord,
			Artist artist,
			PreferencesDirector preferencesDirector,
			PreferencesContainer preferences,
			FileChooserAssistant fileChooserAssistant,
			TipOfTheDay viewBuilderTipOfTheDay,
			Foundation foundation,
			ViewPropertiesEditorLibrarian viewPropertiesEditorLibrarian,
			HTMLViewer htmlViewer)
	{
		// Every field used by init, including waitCursor, is assigned before init runs, because
		// each action receives these collaborators when it is constructed.
		this.foundation = foundation;
		this.application = application;
		this.actuatorsDirector = foundation.getActuatorsDirector();
		this.viewDirector = foundation.getViewDirector();
		this.viewLibrarian = foundation.getViewLibrarian();
		this.recentlyUsedListManager = foundation.getRecentlyUsedListManager();
		this.languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();

		// JFrame and JDialog each expose their own getGlassPane, so the parent's type is tested to
		// find it. For any other parent there is no glass pane and no wait cursor.
		Component glassPane = null;
		Component parent = application.getParent();
		if (parent instanceof javax.swing.JFrame)
			glassPane = ((javax.swing.JFrame)parent).getGlassPane();
		else if (parent instanceof javax.swing.JDialog)
			glassPane = ((javax.swing.JDialog)parent).getGlassPane();
		// The cast to Window holds because a glass pane is only found when the parent is a JFrame
		// or JDialog, and both are Windows.
		if (glassPane != null)
			waitCursor = new WaitCursorAssistant(glassPane, (Window)parent);

		// The language font relations are read from the Foundation here rather than taken as a
		// constructor argument.
		init(application, artist, preferences, fileChooserAssistant, viewBuilderTipOfTheDay, foundation.getLanguageFontRelations(), viewPropertiesEditorLibrarian, htmlViewer);
	}

	/**
	 * Creates every action and registers it through addAction. An action that is wrapped in
	 * editEndingActions.add also goes into the edit-ending list, since addAction returns the same
	 * instance it stores.
	 */
	private void init(Application application, Artist artist, PreferencesContainer preferences, FileChooserAssistant fileChooserAssistant, TipOfTheDay viewBuilderTipOfTheDay,
			LanguageFontRelations languageFontRelations, ViewPropertiesEditorLibrarian viewPropertiesEditorLibrarian, HTMLViewer htmlViewer)
	{
		addAction(new CloseViewAction(application, actuatorsDirector, viewDirector, fileChooserAssistant, languageInfo, foundation.getTemplateMarker(), preferences));
		addAction(new OpenViewAction(actuatorsDirector, application, viewDirector, viewLibrarian, fileChooserAssistant, languageInfo, foundation, waitCursor));
		addAction(new ClearReopenViewAction(recentlyUsedListManager, languageInfo));
		// New, undo, redo, the align, order, lock, group and drawing actions, select, deselect and
		// unlock all, and the table actions are the ones whose accelerators end an edit. The other
		// actions are only registered.
		editEndingActions.add(addAction(new NewViewAction(application, actuatorsDirector, viewLibrarian, languageInfo, waitCursor)));
		addAction(new SaveViewAction(actuatorsDirector, application, viewDirector, fileChooserAssistant, languageInfo, foundation.getTemplateMarker(), preferences));
		addAction(new SaveViewAsAction(actuatorsDirector, application, viewDirector, fileChooserAssistant, languageInfo, foundation.getTemplateMarker(), preferences));

		addAction(new NewSalamanderViewAction(this.application, languageInfo));

		addAction(new ImportFrontpageJSPAction(application, actuatorsDirector, viewDirector, fileChooserAssistant, languageInfo));
		addAction(new ImportBacviewHtmlAction(application, actuatorsDirector, viewDirector, fileChooserAssistant, languageInfo, waitCursor));
		addAction(new TouchView4To5InchUpgradeAction(viewDirector, languageInfo, actuatorsDirector, waitCursor));

		// Built before ApplyUpdateAction further down because that action takes this instance as
		// an argument.
		ExitApplicationAction exitApplicationAction = new ExitApplicationAction(application, foundation, fileChooserAssistant, languageInfo, foundation.getTemplateMarker(), preferences);
		addAction(exitApplicationAction);

		// Each of the undo and redo actions is stored in its field and also registered, so
		// getAction and the toolbar wiring both see the same instance.
		undoAction = new UndoAction(waitCursor, actuatorsDirector, viewDirector, languageInfo);
		editEndingActions.add(addAction(undoAction));
		redoAction = new RedoAction(waitCursor, actuatorsDirector, viewDirector, languageInfo);
		editEndingActions.add(addAction(redoAction));
		addAction(new CutAction(application, actuatorsDirector, viewDirector, languageInfo));
		addAction(new CopyAction(application, actuatorsDirector, viewDirector, languageInfo));
		addAction(new DeleteAction(actuatorsDirector, viewDirector, languageInfo));

		addAction(new ViewPropertiesAction(actuatorsDirector, viewPropertiesEditorLibrarian, viewDirector, application, languageInfo, foundation.getLanguageFontRelations(), preferences));
		addAction(new ViewBackgroundColorAction(actuatorsDirector, viewDirector, application, languageInfo));

		// These constructors take the parent as a JFrame, so the cast requires the application's
		// parent to be a JFrame at this point, whereas the wait cursor lookup above also accepts a
		// JDialog.
		editEndingActions.add(addAction(new AlignLeftAction(actuatorsDirector, viewDirector, languageInfo, (JFrame)application.getParent())));
		editEndingActions.add(addAction(new AlignRightAction(actuatorsDirector, viewDirector, languageInfo, (JFrame)application.getParent())));
		editEndingActions.add(addAction(new AlignTopAction(actuatorsDirector, viewDirector, languageInfo, (JFrame)application.getParent())));
		editEndingActions.add(addAction(new AlignBottomAction(actuatorsDirector, viewDirector, languageInfo, (JFrame)application.getParent())));
		editEndingActions.add(addAction(new CenterHorizontalAction(actuatorsDirector, viewDirector, languageInfo, (JFrame)application.getParent())));
		editEndingActions.add(addAction(new CenterVerticalAction(actuatorsDirector, viewDirector, languageInfo, (JFrame)application.getParent())));
		editEndingActions.add(addAction(new MoveBackwardAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new MoveForwardAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new MoveToBackAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new MoveToFrontAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new SpaceEvenlyBetweenHorizontalAction(actuatorsDirector, viewDirector, languageInfo, (JFrame)application.getParent())));
		editEndingActions.add(addAction(new SpaceEvenlyBetweenVerticalAction(actuatorsDirector, viewDirector, languageInfo, (JFrame)application.getParent())));
		editEndingActions.add(addAction(new LockEntitiesAction(actuatorsDirector,viewDirector,languageInfo)));
		editEndingActions.add(addAction(new UnlockEntitiesAction(actuatorsDirector,viewDirector,languageInfo)));
		editEndingActions.add(addAction(new GroupEntitiesAction(actuatorsDirector, viewDirector, languageInfo, application.getParent())));
		editEndingActions.add(addAction(new UngroupEntitiesAction(actuatorsDirector, viewDirector, languageInfo)));

		editEndingActions.add(addAction(new MoveEntityAction(application, actuatorsDirector, viewDirector, languageInfo)));
		// A single ChooseLayerDialog is created here and owned by the move-to-layer action for its
		// lifetime.
		editEndingActions.add(addAction(new MoveToLayerAction(actuatorsDirector, viewDirector, new ChooseLayerDialog(application.getParent(), languageInfo), languageInfo)));

		editEndingActions.add(addAction(new LineDrawingAction(viewDirector, languageInfo)));
		editEndingActions.add(addAction(new PolygonDrawingAction(viewDirector, languageInfo)));
		editEndingActions.add(addAction(new RectangleDrawingAction(viewDirector, languageInfo)));
		editEndingActions.add(addAction(new EllipseDrawingAction(viewDirector, languageInfo)));
		editEndingActions.add(addAction(new EditDrawingAction(viewDirector, languageInfo)));

		addAction(new EditStyleAction(application.getParent(), actuatorsDirector, viewDirector, languageInfo, languageFontRelations));
		addAction(new EditConditionalAction(application.getParent(), actuatorsDirector, viewDirector, languageInfo));
		addAction(new EditEnablerConditionalAction(application.getParent(), actuatorsDirector, viewDirector, languageInfo));
		addAction(new EditVariableColorAction(application.getParent(), actuatorsDirector, viewDirector, languageInfo));
		addAction(new EditLinkAction(application.getParent(), actuatorsDirector, viewDirector, languageInfo));
		addAction(new BacviewShowHideConditionalAction(application.getParent(), actuatorsDirector, viewDirector, languageInfo));
		addAction(new AddonLinkAction(application.getParent(), actuatorsDirector, viewDirector, languageInfo));

		addAction(new HelpAction(application.getParent(), languageInfo, htmlViewer));
		addAction(new TipOfTheDayAction(application.getParent(), languageInfo, viewBuilderTipOfTheDay));
		addAction(new AboutAction(application.getParent(), languageInfo));
		addAction(new ConfigurePreferencesAction(application.getParent(), languageInfo, preferences, languageFontRelations, foundation.getTemplateMarker(), foundation.getDefaultSerializerVersion()));
		addAction(new ConfigureViewPreferencesAction(application.getParent(), languageInfo, preferences, languageFontRelations, foundation.getTemplateMarker(), foundation.getDefaultSerializerVersion()));
		addAction(new ConfigureApplicationPreferencesAction(application.getParent(), languageInfo, preferences, languageFontRelations, foundation.getTemplateMarker(), foundation.getDefaultSerializerVersion()));
		// Receives the exit action built earlier in this method, together with the session
		// information from the Foundation.
		addAction(new ApplyUpdateAction(application.getParent(), exitApplicationAction, languageInfo, foundation.getLanguageFontRelations(), foundation.getSystemSessionInfo()));

		editEndingActions.add(addAction(new SelectAllAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new DeselectAllAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new UnlockAllAction(actuatorsDirector, viewDirector, languageInfo)));
		addAction(new FindReplaceAction((JFrame)application.getParent(), actuatorsDirector, viewDirector, languageInfo));

		// These actions come from the debug actions package and are registered in the same map as
		// the regular ones.
		addAction(new DisplayMemoryUsageAction(languageInfo));

		addAction(new AddOneOfEachEntityAction(actuatorsDirector, viewDirector, languageInfo, foundation.getControlLibrarianDirector()));

		addAction(new AddManyEntitiesAction(actuatorsDirector, viewDirector, languageInfo, foundation.getControlLibrarianDirector()));
		addAction(new ToggleDefaultNewViewAction(viewLibrarian, languageInfo));
		addAction(new ToggleOpenViewImmediatelyAction(languageInfo));
		addAction(new ChooseOpenViewImmediatelyAction(application, viewDirector, languageInfo, fileChooserAssistant));
		addAction(new ToggleConfirmCloseWithoutSaveAction(languageInfo));
		addAction(new ToggleConfirmOverwriteOnSaveAction(languageInfo));
		addAction(new ToggleUnzipViewOnSaveAction(languageInfo));
		addAction(new ToggleDebugGridAction(languageInfo, artist));
		addAction(new ToggleEarlyAccessWarningDialogAction(languageInfo));
		addAction(new EditFlowControlAction(viewDirector, languageInfo));
		addAction(new TextEntryControlEditAction(viewDirector, languageInfo));
		addAction(new FilePermissionsAction(actuatorsDirector, application, viewDirector, languageInfo, application.getFoundation().getTemplateMarker()));
		addAction(new SetSalesChannelAction(viewDirector, actuatorsDirector, languageInfo));

		// The table cell align, insert and delete actions all end an editing session through their
		// accelerators.
		editEndingActions.add(addAction(new TableCellAlignLeftAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new TableCellAlignCenterAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new TableCellAlignRightAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new TableCellAlignTopAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new TableCellAlignMiddleAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new TableCellAlignBottomAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new TableInsertRowAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new TableDeleteRowAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new TableInsertColumnAction(actuatorsDirector, viewDirector, languageInfo)));
		editEndingActions.add(addAction(new TableDeleteColumnAction(actuatorsDirector, viewDirector, languageInfo)));

		addAction(new ExportImageFromControlAction(application.getParent(), languageInfo, viewDirector));
		
		addAction(new UnifyWidthAction(actuatorsDirector, viewDirector, languageInfo,(JFrame) application.getParent()));
	}

	/**
	 * @param type				The Java Class of the InternationalizedAbstractAction to retrieve
	 * @return					The InternationalizedAbstractAction object from actionsDirector for the class type passed in
	 */
	public InternationalizedAbstractAction getAction(Class type) {
		// The lookup uses the exact class as key; a superclass or interface finds nothing and
		// produces the exception. For example, getAction(UndoAction.class) returns the undoAction
		// field's instance.
		InternationalizedAbstractAction action = actions.get(type);
		if (action == null)
			throw new RuntimeException("Action class type '" + type.getName() + "' not found!");
		return action;
	}

	/**
	 * This adds an action to the ActionsDirector.
	 * @param	action			The InternationalizedAbstractAction object to add.
	 * @return					The InternationalizedAbstractAction object that was added.
	 */
	public InternationalizedAbstractAction addAction(InternationalizedAbstractAction action) {
		// Storing happens before the observer checks, so the action can be retrieved even if a
		// subscription call fails. A null action throws at getClass before anything is stored.
		actions.put(action.getClass(), action);

		// If the Action implements the FoundationObserver interface, add it to the list of observers
		if (action instanceof FoundationObserver)
			foundation.addFoundationObserver((FoundationObserver)action);
		// Checked independently of the previous test, so an action that implements both interfaces
		// is registered under both.
		if (action instanceof EntityModificationObserver)
			foundation.addEntityModificationObserver((EntityModificationObserver)action,false);
		return action;
	}

	/**
	 * Each call builds a new action for the given file; the result is not put into the map or
	 * subscribed to the Foundation.
	 */
	public ReopenViewAction createReopenViewAction(String fileToReopen){
		return new ReopenViewAction(fileToReopen,actuatorsDirector,application,languageInfo,foundation);
	}

	/**
	 * Removes the given action from the registered actions.
	 */
	protected InternationalizedAbstractAction removeAction(InternationalizedAbstractAction action) {
		// The entry is removed by class, so whatever action of that class is currently stored is
		// removed, even if it is not the instance passed in. Observer subscriptions and the
		// editEndingActions list are left as they are.
		actions.remove(action.getClass());
		return action;
	}

	/**
	 * This returns true if the given KeyEvent should end an "editing" session.
	 * Array editEndingActions contains the Actions whose accelerator KeyStrokes
	 * end an editing session.
	 *
	 * @param keyEvent			Contains information about the key event.
	 * @return					Returns true if this event should end an editing session; returns false otherwise.
	 */
	public boolean editEndingAction(KeyEvent keyEvent) {
		boolean endEdit = false;
		// Only key-pressed events can end an edit; released and typed events return false without
		// looking at any action.
		if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {
			for(int index=0; index<editEndingActions.size() && endEdit == false; index++) {
				InternationalizedAbstractAction action = editEndingActions.get(index);
				KeyStroke keyStroke = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
				// KeyStroke.getKeyStroke returns shared cached instances, so an identity
				// comparison matches when the event's key code and modifiers equal an accelerator.
				// The loop stops at the first match, and an action with no accelerator never
				// matches.
				if (keyStroke!=null && keyStroke == KeyStroke.getKeyStroke(keyEvent.getKeyCode(),keyEvent.getModifiers())) {
					endEdit = true;
				}
			}
		}	
		return endEdit;
	}
	
	/**
	 * This method sets up references from the undo and redo actions to the drop down buttons
	 * that are drawn on the top tool bar so that they can be disabled and enabled as appropriate.
	 */
	public void setupUndoRedoActionEnablers(SharedUICache sharedUICache) {
		// Works only after construction, because init assigns both fields; the cache must already
		// hold both drop-down buttons.
		undoAction.setToolbarButtonEnabler(sharedUICache.getUndoDropDownButton());
		redoAction.setToolbarButtonEnabler(sharedUICache.getRedoDropDownButton());		
	}

}
