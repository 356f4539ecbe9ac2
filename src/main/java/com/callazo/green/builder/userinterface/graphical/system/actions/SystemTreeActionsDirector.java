/*
 * Builds the popup menus and the Swing actions that the system tree shows, and keeps them in two
 * class-keyed tables. The constructor hands its collaborators to init. init makes three menus: one
 * shared by the base-node, open-view and new-view actions, one for the set-expression action and
 * one for the set-object-name action. Actuators are fetched from the ActuatorsDirector by class
 * and cast to the type each action expects. Callers then look up a menu with getPopup and an
 * action with getAction or getPopupAction, all keyed by the action's class.
 */
package com.callazo.green.builder.userinterface.graphical.system.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.NewViewActuator;
import com.callazo.green.builder.foundation.actuators.OpenViewActuator;
import com.callazo.green.builder.foundation.actuators.SetSystemBaseActuator;
import com.callazo.green.builder.foundation.actuators.SetViewPropertiesActuator;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.JPopupMenu;

public class SystemTreeActionsDirector {
	/**
	 * Keyed by the runtime class of each action, so it holds at most one action per class, and a
	 * later addAction of the same class replaces the earlier one.
	 */
	private Hashtable actions = new Hashtable();	
	/**
	 * Maps an action class to the popup menu that contains it; the three base-node action classes
	 * all map to one menu instance.
	 */
	private Hashtable popups = new Hashtable();	
	/**
	 * Also kept in fields so that getPopupAction can return them without a map lookup or cast.
	 */
	private Action pasteSelectedSystemPathPopupAction;
	private Action pasteObjectNamePopupAction;
	
	public SystemTreeActionsDirector(SystemSession systemSession,
	                                 ViewLibrarian viewLibrarian,
	                                 ViewDirector viewDirector,
	                                 ActuatorsDirector actuatorsDirector,
	                                 LanguageInfo languageInfo) {
		init(systemSession, viewLibrarian, viewDirector, actuatorsDirector, languageInfo);
	}

	/**
	 * Public and not guarded, so a second call builds new menus and actions and replaces the map
	 * entries and both popup-action fields.
	 */
	public void init(SystemSession systemSession,
	                 ViewLibrarian viewLibrarian,
	                 ViewDirector viewDirector,
	                 ActuatorsDirector actuatorsDirector,
	                 LanguageInfo languageInfo) {

		// create system tree base node popup menu
		JPopupMenu popup = new JPopupMenu();
		// The cast holds because addAction returns its argument unchanged; the typed reference is
		// needed because NewViewSystemTreeAction takes it below, which is why this action must be
		// built first.
		BaseNodeAction baseNodeAction = (BaseNodeAction)addAction(new BaseNodeAction(systemSession,
																					 viewDirector,
																					 (SetSystemBaseActuator)actuatorsDirector.getActuator(SetSystemBaseActuator.class),
		                                                                             languageInfo));
		popup.add(baseNodeAction);
		// Because all three keys point at the same menu, getPopup with any of the three classes
		// returns the menu holding all three actions, in the order they were added.
		popups.put(BaseNodeAction.class, popup);

		Action openViewSystemTreeAction = addAction(new OpenViewSystemTreeAction(systemSession,
		                                                                         (OpenViewActuator)actuatorsDirector.getActuator(OpenViewActuator.class),
		                                                                         languageInfo));
		popup.add(openViewSystemTreeAction);
		popups.put(OpenViewSystemTreeAction.class, popup);
		
		Action newViewSystemTreeAction = addAction(new NewViewSystemTreeAction(systemSession,
		                                                                       (NewViewActuator)actuatorsDirector.getActuator(NewViewActuator.class),
		                                                                       (SetViewPropertiesActuator)actuatorsDirector.getActuator(SetViewPropertiesActuator.class),
		                                                                       baseNodeAction,
		                                                                       viewDirector,
		                                                                       languageInfo,
		                                                                       viewLibrarian));
		popup.add(newViewSystemTreeAction);
		popups.put(NewViewSystemTreeAction.class, popup);

		// create system tree token node popup menu
		popup = new JPopupMenu();
		// Unlike the base-node actions, this action receives the menu it will sit in as a
		// constructor argument before it is added to that menu.
		pasteSelectedSystemPathPopupAction = addAction(new SetExpressionPopupAction(systemSession,
                                                                                    popup,
		                                                                            viewDirector,
		                                                                            actuatorsDirector,
		                                                                            languageInfo));
		popup.add(pasteSelectedSystemPathPopupAction);
		popups.put(SetExpressionPopupAction.class, popup);

		// create system tree object name popup menu
		popup = new JPopupMenu();
		pasteObjectNamePopupAction = addAction(new SetObjectNamePopupAction(systemSession,
                                                                            popup,
																			languageInfo));
		popup.add(pasteObjectNamePopupAction);
		popups.put(SetObjectNamePopupAction.class, popup);
	}

	/**
	 * Returns null for any class not registered in init; for example, getPopup(String.class)
	 * yields null.
	 */
	public JPopupMenu getPopup(Class type) {
		return (JPopupMenu)popups.get(type);
	}

	/**
	 * Matches by class identity, so a subclass of either popup action class falls through to null.
	 */
	public Action getPopupAction(Class type) {
		if(type == SetExpressionPopupAction.class) {
			return pasteSelectedSystemPathPopupAction;
		} else if(type == SetObjectNamePopupAction.class) {
			return pasteObjectNamePopupAction;
		} else {
			return null;
		}
	}
	/**
	 * Exact runtime-class lookup; unregistered classes give null.
	 */
	public Action getAction(Class type) {
		return (Action)actions.get(type);
	}

	/**
	 * A null action fails with NullPointerException at getClass before anything is stored.
	 */
	public Action addAction(Action action) {
		actions.put(action.getClass(), action);
		return action;
	}

	/**
	 * Removal is by class, so it drops whichever action of that class is stored, even a different
	 * instance; popup menus and the two popup-action fields are left unchanged.
	 */
	protected Action removeAction(Action action) {
		actions.remove(action.getClass());
		return action;
	}
}
