/*
 * Shows or hides an entity properties window and keeps the action's label and a toolbar toggle
 * button in step with it. The constructor builds the button and the window and registers this
 * action as the window's hide/show listener. The windowShowing and windowHiding callbacks re-pick
 * the label key and the button selection from the window's current state. As a foundation observer
 * it acts only at shutdown, when it asks the window to store its state.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.CustomDecoratedDialog;
import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.ControlEditorLibrarian;
import com.callazo.green.builder.userinterface.graphical.tools.EntityPropertiesWindow;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderToggleButton;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Provides the logic to show and hide
 * the entity properties window.
 *
 */
public class ToggleControlPropertiesWindowAction extends InternationalizedAbstractAction
		implements FoundationObserver, CustomDecoratedDialog.DialogHideShowListener
{

	private LanguageInfo languageInfo;
	/**
	 * Created in the constructor, so it is non-null for every other method.
	 */
	private EntityPropertiesWindow entitiesPropertiesWindow = null;

	public Component getUI()
	{
		return entitiesPropertiesWindow;
	}

	private InternationalizedBuilderToggleButton controlPropertiesButton = null;

	/**
	 * Clears the mnemonic on every call before handing out the button.
	 */
	public InternationalizedBuilderToggleButton getButton()
	{
		controlPropertiesButton.setMnemonic(0);
		return controlPropertiesButton;
	}

	public ToggleControlPropertiesWindowAction(JFrame applicationWindow, ViewDirector viewDirector, PreferencesContainer prefContainer, LanguageInfo languageInfo,
	                                           ControlEditorLibrarian editorLibrarian)
	{
		super(languageInfo, "toggle-control-properties-window-hide",
				"control-properties.png", "toggle-control-properties-window-mnemonic",
				"toggle-control-properties-window-tooltip", null);
		this.languageInfo = languageInfo;

		controlPropertiesButton = new InternationalizedBuilderToggleButton(this, languageInfo, 6);
		// Starts selected, matching the "hide" key passed to the base constructor.
		controlPropertiesButton.setSelected(true);
		entitiesPropertiesWindow = new EntityPropertiesWindow(applicationWindow, viewDirector, languageInfo, prefContainer, editorLibrarian);
		entitiesPropertiesWindow.addDialogHideShowListener(this);
		// Replaces the initial label with the key chosen from the window's actual visibility.
		super.setText(languageInfo.getText(getAppropriateResourceKey()));
		// Clears the button's own text after the action text is set, so the toggle button shows no
		// label.
		controlPropertiesButton.setText(null);
	}

	/**
	 * A visible window yields the "hide" key, because the action's next click would hide it; a
	 * hidden window yields "show".
	 */
	public String getAppropriateResourceKey()
	{
		if(entitiesPropertiesWindow.isVisible())
			return "toggle-control-properties-window-hide";
		else
			return "toggle-control-properties-window-show";
	}

	/**
	 * Toggles on isVisible; the label and the button are refreshed through the listener callbacks
	 * registered in the constructor.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if(entitiesPropertiesWindow.isVisible())
			entitiesPropertiesWindow.hideWindow();
		else
			entitiesPropertiesWindow.showWindow();
	}

	public void reportStartupError(String errorMessage, ErrorType errorType)
	{
	}

	public void startUpComplete()
	{
	}

	public void aboutToShutDown()
	{
		// Called before shutdown so the window can save its state.
		entitiesPropertiesWindow.storeState();
	}

	public void shutdownComplete()
	{
	}

	public void windowShowing()
	{
		super.setText(languageInfo.getText(getAppropriateResourceKey()));
		controlPropertiesButton.setText(null);
		// Selection comes from isShowing, which is true only while the window is visible and
		// displayed on screen, whereas the label key comes from isVisible.
		controlPropertiesButton.setSelected(entitiesPropertiesWindow.isShowing());
	}

	public void windowHiding()
	{
		super.setText(languageInfo.getText(getAppropriateResourceKey()));
		controlPropertiesButton.setText(null);
		controlPropertiesButton.setSelected(entitiesPropertiesWindow.isShowing());
	}
}
