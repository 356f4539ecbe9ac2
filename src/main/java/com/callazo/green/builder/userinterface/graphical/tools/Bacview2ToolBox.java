/*
 * Sets up the tool box for Bacview2 displays by overriding init to register three tools, each
 * paired with its properties panel. The default is the Bacview tool built with the Bacview2
 * display resources. The second is a drag tool whose panel is a ComponentToolProperties for adding
 * controls, and the third is the alarm tool. After registration the tabbed pane is built, its
 * first tab is selected and the default tool is made active, while getViewClassKey ties the box to
 * BacviewView2.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.control.AddBacviewControlActuator;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.view.bacview.Bacview2Display;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.builder.userinterface.graphical.CursorInformationObserver;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.builder.userinterface.graphical.menus.MenuFacility;
import com.callazo.green.builder.userinterface.graphical.tools.bacview.BacviewAlarmTool;
import com.callazo.green.builder.userinterface.graphical.tools.bacview.BacviewAlarmToolPropertiesPanel;
import com.callazo.green.builder.userinterface.graphical.tools.bacview.BacviewTool;
import com.callazo.green.builder.userinterface.graphical.tools.bacview.BacviewToolPropertiesPanel;
import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * Tools for placing Bacview2 components on a bacnet document
 */

public class Bacview2ToolBox extends BacviewToolBox {

    public Bacview2ToolBox(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant,
                           ControlFactory controlLibrarian, LanguageInfo languageInfo,
                           CustomControlEditorDirector customEntityEditorDirector, CursorInformationObserver cursorInformationObserver,
                           MenuFacility menuFacility, CreationEditorDirector creationEditorDirector)
    {
        // Hands every collaborator unchanged to BacviewToolBox; this class adds no fields of its
        // own.
        super(actuatorsDirector,viewDirector,toolAssistant,controlLibrarian,languageInfo,customEntityEditorDirector,cursorInformationObserver,menuFacility,creationEditorDirector);
    }

    protected void init(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant,
                        ControlFactory controlLibrarian, LanguageInfo languageInfo,
                        CustomControlEditorDirector customEntityEditorDirector, CursorInformationObserver cursorInformationObserver,
                        MenuFacility menuFacility, CreationEditorDirector creationEditorDirector) {

        ToolPropertiesPanel toolPropertiesPanel = new BacviewToolPropertiesPanel(actuatorsDirector, languageInfo,viewDirector,toolAssistant, "document-definition.bacview2",true);
        // The default tool shares the actuators, view director and language with its panel, and
        // also receives this box and the popup menu from the MenuFacility.
        defaultTool = new BacviewTool(actuatorsDirector,viewDirector, this, cursorInformationObserver, menuFacility.getPopupMenu(),languageInfo,customEntityEditorDirector, Bacview2Display.getResources());
        addTool(defaultTool,toolPropertiesPanel,toolAssistant);

        // The add-control actuator is fetched by class and cast, so the ActuatorsDirector must
        // hold an AddBacviewControlActuator.
        ComponentToolProperties componentToolProperties = new ComponentToolProperties(controlLibrarian,languageInfo, new ComponentToolInteraction(controlLibrarian,(AddBacviewControlActuator)actuatorsDirector.getActuator(AddBacviewControlActuator.class)));
        // Registered both as a view observer and as a tool-change observer, so the panel hears of
        // view and tool switches while paired with the drag tool.
        viewDirector.addViewObserver(componentToolProperties);
        addToolChangeObserver(componentToolProperties);
        toolPropertiesPanel = componentToolProperties;
        addTool(new DragTool(viewDirector,this),toolPropertiesPanel,toolAssistant);

        toolPropertiesPanel = new BacviewAlarmToolPropertiesPanel(actuatorsDirector, languageInfo,viewDirector, toolAssistant);
        addTool(new BacviewAlarmTool(actuatorsDirector,viewDirector,this),toolPropertiesPanel,toolAssistant);

        // Built only after all three tools are added, and before the first tab is selected, which
        // needs the tabs to exist.
        initToolBoxTabbedPane();
        tabPane.setSelectedIndex(0);
        // Set last, so the box starts with the default tool, the one registered first, active.
        activeTool = defaultTool;
    }

    /**
     * Each tool box must know what types of documents that its tools can work
     * with.  The Bacview2 version should be associated with a bacview2 display.
     *
     * @see com.callazo.green.builder.foundation.view.bacview.Bacview2Display
     * @return The view/display type as a Class.
     */
    public Class getViewClassKey() {
        return BacviewView2.class;
    }

}
