/*
 * Builds the tool set for the first bacview view type. That set is a cursor-editing tool with a
 * screen properties panel, a drag tool whose panel lists controls, and an alarm tool with its own
 * panel. init pairs each tool with its panel through addTool, then builds the tabbed pane, selects
 * the first tab and makes the editing tool active. getViewClassKey ties this tool box to
 * BacviewView1.
 */
package com.callazo.green.builder.userinterface.graphical.tools.bacview;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.control.AddBacviewControlActuator;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.view.bacview.Bacview1Display;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.userinterface.graphical.CursorInformationObserver;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.builder.userinterface.graphical.menus.MenuFacility;
import com.callazo.green.builder.userinterface.graphical.tools.BacviewToolBox;
import com.callazo.green.builder.userinterface.graphical.tools.ComponentToolProperties;
import com.callazo.green.builder.userinterface.graphical.tools.CustomControlEditorDirector;
import com.callazo.green.builder.userinterface.graphical.tools.DragTool;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAssistant;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanel;
import com.callazo.green.common.foundation.languages.LanguageInfo;

public class Bacview1ToolBox extends BacviewToolBox
{
	public Bacview1ToolBox(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant,
						   ControlFactory controlLibrarian, LanguageInfo languageInfo, CustomControlEditorDirector customEntityEditorDirector,
						   CursorInformationObserver cursorInformationObserver,
						   MenuFacility menuFacility,
						   CreationEditorDirector creationEditorDirector)
	{
		super(actuatorsDirector, viewDirector, toolAssistant, controlLibrarian, languageInfo, customEntityEditorDirector, cursorInformationObserver, menuFacility, creationEditorDirector);
	}

	protected void init(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant,
						ControlFactory controlLibrarian, LanguageInfo languageInfo, CustomControlEditorDirector customEntityEditorDirector,
						CursorInformationObserver cursorInformationObserver,
						MenuFacility menuFacility,
						CreationEditorDirector creationEditorDirector)
	{
		ToolPropertiesPanel panel;

		// The resource key gives the panel its title, and false hides its previous hot key
		// section, as setupUI in BacviewToolPropertiesPanel shows.
		panel = new BacviewToolPropertiesPanel(actuatorsDirector, languageInfo, viewDirector, toolAssistant, "document-definition.bacview1", false);

		// Passing the Bacview1Display resources makes the tool take its icon, name key and tooltip
		// key from them instead of from the defaults set by the seven-argument constructor.
		defaultTool = new BacviewTool(actuatorsDirector, viewDirector, this, cursorInformationObserver, menuFacility.getPopupMenu(), languageInfo, customEntityEditorDirector, Bacview1Display.getResources());
		addTool(defaultTool, panel, toolAssistant);

		ComponentToolProperties componentProperties;
		// The actuator is looked up by class and cast, so the director must have an
		// AddBacviewControlActuator registered or this line throws.
		componentProperties = new ComponentToolProperties(controlLibrarian, languageInfo, new ComponentToolInteraction(controlLibrarian, (AddBacviewControlActuator) actuatorsDirector.getActuator(AddBacviewControlActuator.class)));
		// The panel listens both to view changes and to tool changes, so it must be registered
		// with the view director and with this tool box.
		viewDirector.addViewObserver(componentProperties);
		addToolChangeObserver(componentProperties);
		panel = componentProperties;
		addTool(new DragTool(viewDirector, this), panel, toolAssistant);

		panel = new BacviewAlarmToolPropertiesPanel(actuatorsDirector, languageInfo, viewDirector, toolAssistant);
		addTool(new BacviewAlarmTool(actuatorsDirector, viewDirector, this), panel, toolAssistant);

		// Runs only after all three tools and panels have been added through addTool.
		initToolBoxTabbedPane();

		tabPane.setSelectedIndex(0);

		// Setup ends with the first tab selected and the editing tool active.
		activeTool = defaultTool;
	}

	/**
	 * Returns the view class this tool box is keyed under.
	 */
	public Class getViewClassKey()
	{
		return BacviewView1.class;
	}


}
