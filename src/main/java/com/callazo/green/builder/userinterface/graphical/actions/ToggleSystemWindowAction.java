/*
 * Shows or hides the system window, which is created lazily on the first toggle rather than in the
 * constructor. The constructor keeps only the dependencies the window needs and builds the toolbar
 * toggle button. It also hands out two popup menus that can exist before the window does. Each
 * popup holds a localized placeholder item until the window exists. Then the placeholder is
 * replaced by the real popup action from the window's tree actions director. An overridden
 * setInvoker keeps the real popup's invoker in step with the one handed out. Null checks on the
 * window guard every path that may run before the first toggle.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.CustomDecoratedDialog;
import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.builder.foundation.LogicGraphicsProperties;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.SystemWindow;
import com.callazo.green.builder.userinterface.graphical.system.actions.SetExpressionPopupAction;
import com.callazo.green.builder.userinterface.graphical.system.actions.SetObjectNamePopupAction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderToggleButton;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;

/**
 * Provides the logic to show and hide
 * the system window.
 * @see com.callazo.green.builder.userinterface.graphical.system.SystemWindow
 */
public class ToggleSystemWindowAction extends InternationalizedAbstractAction
		implements FoundationObserver, CustomDecoratedDialog.DialogHideShowListener
{

	private LanguageInfo languageInfo;
	/**
	 * The popup handed out to callers; it holds either the placeholder or the real action.
	 */
	private JPopupMenu lazyExpressionPopupMenu;
	/**
	 * The real popup from SetExpressionPopupAction; it stays null until the window exists.
	 */
	private JPopupMenu expressionPopupMenu;
	/**
	 * Same role as the expression fields, for the object name popup.
	 */
	private JPopupMenu lazyObjectNamePopupMenu;
	private JPopupMenu objectNamePopupMenu;
	/**
	 * Null until the first actionPerformed calls setupSystemPropertiesWindow.
	 */
	private SystemWindow systemPropertiesWindow;

	public SystemWindow getSystemWindow()
	{
		return systemPropertiesWindow;
	}

	public Component getUI()
	{
		return systemPropertiesWindow;
	}

	/**
	 * Unlike the other toggle actions, the button starts unselected, since no window exists yet.
	 */
	private InternationalizedBuilderToggleButton toolBarButton = null;
	/**
	 * These fields are kept only so setupSystemPropertiesWindow can build the window later.
	 */
	private JFrame applicationWindow;
	private PreferencesContainer preferences;
	private SystemSession sessionInfo;
	private ViewLibrarian viewLibrarian;
	private ViewDirector viewDirector;
	private ActuatorsDirector actuatorsDirector;
	private LogicGraphicsProperties logicGraphicsProperties;
	private FileChooserAssistant fileChooserAssistant;

	public InternationalizedBuilderToggleButton getButton()
	{
		// Clears the mnemonic on every call before returning the button.
		toolBarButton.setMnemonic(0);
		return toolBarButton;
	}

	public ToggleSystemWindowAction(JFrame applicationWindow, ActuatorsDirector actuatorsDirector,
	                                ViewLibrarian viewLibrarian, ViewDirector viewDirector,
									PreferencesContainer prefContainer, LogicGraphicsProperties logicGraphicsProperties,
	                                FileChooserAssistant fileChooserAssistant,
	                                LanguageInfo languageInfo, SystemSession sessionInfo)
	{
		// The initial key is "show" because the window does not exist yet.
		super(languageInfo, "toggle-system-window-show",
				"system-window.png", "toggle-system-window-mnemonic",
				"toggle-system-window-tooltip", null);
		this.languageInfo = languageInfo;

		toolBarButton = new InternationalizedBuilderToggleButton(this, languageInfo, 6);
		toolBarButton.setSelected(false);

		this.applicationWindow = applicationWindow;
		this.actuatorsDirector = actuatorsDirector;
		this.viewLibrarian = viewLibrarian;
		this.viewDirector = viewDirector;
		this.preferences = prefContainer;
		this.sessionInfo = sessionInfo;
		this.logicGraphicsProperties = logicGraphicsProperties;
		this.fileChooserAssistant = fileChooserAssistant;

		// Here getAppropriateResourceKey sees a null window, so the label is the "show" text.
		super.setText(languageInfo.getText(getAppropriateResourceKey()));
		toolBarButton.setText(null);
	}

	/**
	 * Builds the window and registers this action as its listener. It points the window at the
	 * active view as of this moment, then converts any popups handed out earlier.
	 */
	private void setupSystemPropertiesWindow()
	{
		systemPropertiesWindow = new SystemWindow(applicationWindow,
				languageInfo.getText("system-dialog.title"), preferences,
				sessionInfo, viewLibrarian, viewDirector, actuatorsDirector, logicGraphicsProperties,
				fileChooserAssistant, languageInfo, languageInfo.getImageIcon("system-window.png"));

		// The window is forced hidden so the isVisible check in actionPerformed, which runs right
		// after, takes the show branch on the first click.
		systemPropertiesWindow.setVisible(false);
		systemPropertiesWindow.addDialogHideShowListener(this);

		systemPropertiesWindow.changeView(viewDirector.getActiveView());

		// Replace the placeholder items of any lazily created popups
		// with the real popup actions of the system window.
		if(lazyExpressionPopupMenu != null)
		{
			// Index 0 is the placeholder added in lazyLoadExpressionPopupMenu, the only item the
			// menu holds until now.
			lazyExpressionPopupMenu.remove(0);
			SetExpressionPopupAction spepa = (SetExpressionPopupAction) getSystemWindow().getTreeActionsDirector().getPopupAction(SetExpressionPopupAction.class);
			expressionPopupMenu = spepa.getPopupMenu();
			// Copies the invoker set on the handed-out menu; earlier setInvoker calls could not
			// forward it while the window was null.
			expressionPopupMenu.setInvoker(lazyExpressionPopupMenu.getInvoker());
			lazyExpressionPopupMenu.add(spepa);
		}

		if(lazyObjectNamePopupMenu != null)
		{
			lazyObjectNamePopupMenu.remove(0);
			SetObjectNamePopupAction sonpa = (SetObjectNamePopupAction) getSystemWindow().getTreeActionsDirector().getPopupAction(SetObjectNamePopupAction.class);
			objectNamePopupMenu = sonpa.getPopupMenu();
			objectNamePopupMenu.setInvoker(lazyObjectNamePopupMenu.getInvoker());
			lazyObjectNamePopupMenu.add(sonpa);
		}
	}

	/**
	 * A null window counts as hidden, so the key is "show".
	 */
	public String getAppropriateResourceKey()
	{
		if (systemPropertiesWindow == null)
			return "toggle-system-window-show";
		if (systemPropertiesWindow.isShowing())
			return "toggle-system-window-hide";
		else
			return "toggle-system-window-show";
	}

	public void actionPerformed(ActionEvent e)
	{
		// The first toggle creates the window, which setup leaves hidden, so the same call goes on
		// to show it.
		if (systemPropertiesWindow == null)
			setupSystemPropertiesWindow();

		if (systemPropertiesWindow.isVisible())
			systemPropertiesWindow.hideWindow();
		else
			systemPropertiesWindow.showWindow();
	}

	public void reportStartupError(String errorMessage, ErrorType errorType)
	{
	}

	public void startUpComplete()
	{
	}

	public void aboutToShutDown()
	{
		// The window may never have been opened, so there may be no state to store.
		if (systemPropertiesWindow != null)
			systemPropertiesWindow.storeState();
	}

	public void shutdownComplete()
	{
	}

	public void windowShowing()
	{
		// These callbacks come only from the window after setup registered this listener, so the
		// window is non-null here.
		super.setText(languageInfo.getText(getAppropriateResourceKey()));
		toolBarButton.setText(null);
		// Selection follows isVisible here, the same test actionPerformed uses.
		toolBarButton.setSelected(systemPropertiesWindow.isVisible());
	}

	public void windowHiding()
	{
		super.setText(languageInfo.getText(getAppropriateResourceKey()));
		toolBarButton.setText(null);
		toolBarButton.setSelected(systemPropertiesWindow.isVisible());
	}


	/**
	 * This popup gets populated on demand by the SetExpressionPopupAction.
	 * @return the JPopupMenu that represents the Set Expression Popup on demand.
	 */
	public JPopupMenu lazyLoadExpressionPopupMenu()
	{
		// Each call builds a new menu and overwrites the field, so setup later converts only the
		// most recently created one.
		lazyExpressionPopupMenu = new JPopupMenu()
		{
			public void setInvoker(Component invoker)
			{
				super.setInvoker(invoker);
				// Forwards the invoker only once the window exists, because the real popup field
				// is null until then.
				if (systemPropertiesWindow != null)
					expressionPopupMenu.setInvoker(invoker);
			}
		};

		// we always set the text so the menu appears,
		// and when the real popup is loaded, it replaces this text
		// otherwise, we wouldn't have anything to click on for
		// lazy loading
		String text = languageInfo.getText("set-path-value");
		// The placeholder stays at index 0 until the real popup action replaces it.
		lazyExpressionPopupMenu.add(text);
		// When the window already exists, the placeholder is swapped at once. No invoker is copied
		// because none is set yet; later setInvoker calls forward it.
		if (systemPropertiesWindow != null)
		{
			lazyExpressionPopupMenu.remove(0);
			SetExpressionPopupAction spepa = (SetExpressionPopupAction) getSystemWindow().getTreeActionsDirector().getPopupAction(SetExpressionPopupAction.class);
			expressionPopupMenu = spepa.getPopupMenu();
			lazyExpressionPopupMenu.add(spepa);
		}
		return lazyExpressionPopupMenu;
	}

	/**
	 * This popup gets populated on demand by the SetObjectNamePopupAction.
	 * @return the JPopupMenu that represents the Set Object Name Popup on demand.
	 */
	public JPopupMenu lazyLoadObjectNamePopupMenu()
	{
		// Anonymous subclass with the same invoker forwarding as the expression popup, aimed at
		// the object name popup.
		lazyObjectNamePopupMenu = new JPopupMenu()
		{
			public void setInvoker(Component invoker)
			{
				super.setInvoker(invoker);
				if (systemPropertiesWindow != null)
					objectNamePopupMenu.setInvoker(invoker);
			}
		};

		// we always set the text so the menu appears,
		// and when the real popup is loaded, it replaces this text
		// otherwise, we wouldn't have anything to click on for
		// lazy loading
		String text = languageInfo.getText("set-object-name");
		// The placeholder stays at index 0 until the real popup action replaces it.
		lazyObjectNamePopupMenu.add(text);
		// Swaps the placeholder at once when the window already exists; otherwise setup does it on
		// the first toggle.
		if (systemPropertiesWindow != null)
		{
			lazyObjectNamePopupMenu.remove(0);
			SetObjectNamePopupAction sonpa = (SetObjectNamePopupAction) getSystemWindow().getTreeActionsDirector().getPopupAction(SetObjectNamePopupAction.class);
			objectNamePopupMenu = sonpa.getPopupMenu();
			lazyObjectNamePopupMenu.add(sonpa);
		}
		return lazyObjectNamePopupMenu;
	}

}
