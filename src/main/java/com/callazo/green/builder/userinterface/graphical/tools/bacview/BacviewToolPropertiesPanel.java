/*
 * Shows the properties of the active bacview view as a vertical stack of a screen properties panel
 * and a previous hot key panel. It registers with the view director for active-view changes and
 * property edits. Both paths end in load, which hands the view, or null for any other view type,
 * to both sub-panels. BacviewTool also calls load after a button action. The short constructor
 * fixes the title key and enables hot keys.
 */
package com.callazo.green.builder.userinterface.graphical.tools.bacview;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.ViewPropertiesModifiedObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.BacviewViewActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.userinterface.graphical.tools.PropertyPanel;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAssistant;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanelAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class BacviewToolPropertiesPanel extends ToolPropertiesPanelAbstract implements PropertyPanel, ViewObserver, ViewPropertiesModifiedObserver, ToolLoader
{
	private String title;
	private ScreenPropertiesPanel screenPropertiesPanel;
	private PreviousHotKeyPanel previousHotKeyPanel;

	private ViewDirector viewDirector;
	private JPanel panel;

	private BacviewView activeView;

	public BacviewToolPropertiesPanel(ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo,
									ViewDirector viewDirector, ToolAssistant toolAssistant, String resourceKey, boolean supportsHotKeys)
	{
		// The title text is looked up once, at construction.
		title = languageInfo.getText(resourceKey);

		BacviewViewActuator bacviewViewActuator = (BacviewViewActuator) actuatorsDirector.getActuator(BacviewViewActuator.class);

		// Both sub-panels are built before the observers are registered, so load always finds them
		// in place when a notification arrives.
		setupUI(languageInfo, bacviewViewActuator, toolAssistant, supportsHotKeys);

		this.viewDirector = viewDirector;
		viewDirector.addViewObserver(this);
		viewDirector.addViewModifiedObserver(this);
	}

	public BacviewToolPropertiesPanel(ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo,
									ViewDirector viewDirector, ToolAssistant toolAssistant)
	{
		this(actuatorsDirector, languageInfo, viewDirector, toolAssistant, "tools.bacview-tool-title", true);
	}

	private void setupUI(LanguageInfo languageInfo, BacviewViewActuator bacviewViewActuator, ToolAssistant toolAssistant, boolean hotkeysSupported)
	{
		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		screenPropertiesPanel = new ScreenPropertiesPanel(languageInfo, bacviewViewActuator, toolAssistant, this, hotkeysSupported);
		panel.add(screenPropertiesPanel.getDisplay());
		panel.add(Box.createRigidArea(new Dimension(0,5)));

		// The hot key panel is only shown when hot keys are supported
		previousHotKeyPanel = new PreviousHotKeyPanel(languageInfo, bacviewViewActuator, toolAssistant, this);
		// Even when hidden, the panel stays in the layout and load keeps updating it.
		previousHotKeyPanel.getDisplay().setVisible(hotkeysSupported);

		panel.add(previousHotKeyPanel.getDisplay());
		panel.add(Box.createRigidArea(new Dimension(0,5)));

		// The glue takes up the spare height so both sub-panels sit at the top.
		panel.add(Box.createVerticalGlue());
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public String getTitle()
	{
		return title;
	}

	public void activeViewChanged(View newActiveView)
	{
		// Views of other types become null so the cast below cannot fail, and the sub-panels then
		// load null.
		if (newActiveView != null && !(newActiveView instanceof BacviewView))
		{
			newActiveView = null;
		}

		load((BacviewView) newActiveView);
	}

	public void viewPropertiesModified(View view)
	{
		// A property edit reloads through the same path as a change of active view, using the
		// modified view.
		activeViewChanged(view);
	}

	public void viewOpened(View view)
	{
	}

	public void viewClosed(View closedView)
	{
	}

	public void viewSaved(View savedView)
	{
	}

	public void load(View activeView)
	{
		// The cast throws ClassCastException if a caller passes a view of another type that is not
		// null.
		screenPropertiesPanel.load((BacviewView) activeView);
		previousHotKeyPanel.load((BacviewView) activeView);
	}
}
