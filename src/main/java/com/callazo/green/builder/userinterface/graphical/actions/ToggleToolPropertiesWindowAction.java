/*
 * Shows or hides the tool properties window and keeps the action's label and a toolbar toggle
 * button matching it. The constructor creates the button and the window eagerly and registers this
 * action as the window's hide/show listener. The windowShowing and windowHiding callbacks refresh
 * the label key and the button selection. As a foundation observer it acts only before shutdown,
 * when the window stores its state.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.CustomDecoratedDialog;
import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesWindow;
import com.callazo.green.builder.userinterface.graphical.tools.ToolsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderToggleButton;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * This action provides the logic to show and hide
 * the tool properties window.
 *
 */
public class ToggleToolPropertiesWindowAction extends InternationalizedAbstractAction
		implements FoundationObserver, CustomDecoratedDialog.DialogHideShowListener
{

	private LanguageInfo languageInfo;
	/**
	 * Created in the constructor, so it is non-null in all other methods.
	 */
	private ToolPropertiesWindow toolPropertiesWindow = null;

	public Component getUI()
	{
		return toolPropertiesWindow;
	}

	private InternationalizedBuilderToggleButton toolPropertiesButton = null;

	public InternationalizedBuilderToggleButton getButton()
	{
		// Resets the mnemonic to 0 each time the button is fetched.
		toolPropertiesButton.setMnemonic(0);
		return toolPropertiesButton;
	}

	public ToggleToolPropertiesWindowAction(JFrame applicationWindow, PreferencesContainer prefContainer, LanguageInfo languageInfo, ToolsDirector toolsDirector)
	{
		super(languageInfo, "toggle-tool-properties-window-hide",
				"tool-properties.png", "toggle-tool-properties-window-mnemonic",
				"toggle-tool-properties-window-tooltip", null);
		this.languageInfo = languageInfo;

		toolPropertiesButton = new InternationalizedBuilderToggleButton(this, languageInfo, 6);
		// Starts selected, matching the "hide" key given to the base constructor.
		toolPropertiesButton.setSelected(true);
		// The window draws on the tools director and preferences; this action only toggles it and
		// listens to it.
		toolPropertiesWindow = new ToolPropertiesWindow(applicationWindow, languageInfo, toolsDirector, prefContainer);
		toolPropertiesWindow.addDialogHideShowListener(this);
		// Replaces the initial label with the key for the window's real visibility.
		super.setText(languageInfo.getText(getAppropriateResourceKey()));
		toolPropertiesButton.setText(null);
	}

	public String getAppropriateResourceKey()
	{
		// Visible maps to the "hide" key, so the label names the next click's effect.
		if(toolPropertiesWindow.isVisible())
			return "toggle-tool-properties-window-hide";
		else
			return "toggle-tool-properties-window-show";
	}

	public void actionPerformed(ActionEvent e)
	{
		// Toggles on isVisible; label and button updates come back through the listener callbacks.
		if(toolPropertiesWindow.isVisible())
			toolPropertiesWindow.hideWindow();
		else
			toolPropertiesWindow.showWindow();
	}

	public void reportStartupError(String errorMessage, ErrorType errorType)
	{
	}

	public void startUpComplete()
	{
	}

	public void aboutToShutDown()
	{
		// Lets the window save its state before the application shuts down.
		toolPropertiesWindow.storeState();
	}

	public void shutdownComplete()
	{
	}

	public void windowShowing()
	{
		super.setText(languageInfo.getText(getAppropriateResourceKey()));
		toolPropertiesButton.setText(null);
		// Selection uses isShowing, true only while the window is visible and on screen.
		toolPropertiesButton.setSelected(toolPropertiesWindow.isShowing());
	}

	public void windowHiding()
	{
		super.setText(languageInfo.getText(getAppropriateResourceKey()));
		toolPropertiesButton.setText(null);
		toolPropertiesButton.setSelected(toolPropertiesWindow.isShowing());
	}

}
