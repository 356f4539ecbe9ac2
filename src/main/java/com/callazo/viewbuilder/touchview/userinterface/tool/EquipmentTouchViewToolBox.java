/*
 * Builds the equipment tool box by adding one alarms tool to the tools of TouchViewToolBoxBase.
 * The constructor passes every collaborator straight to the base class. The overridden init first
 * runs the base setup. It then creates an alarms tool panel tied to the alarms actuator held by
 * the actuators director, and registers that panel for view and tool change events. Last, it adds
 * a DragTool with the alarms icon, paired with that panel.
 */
package com.callazo.viewbuilder.touchview.userinterface.tool;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.userinterface.graphical.CursorInformationObserver;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.builder.userinterface.graphical.tools.CustomControlEditorDirector;
import com.callazo.green.builder.userinterface.graphical.tools.DragTool;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAssistant;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewAlarmsActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.userinterface.TouchViewMenuFacility;
import com.callazo.viewbuilder.touchview.userinterface.editors.alarms.TouchViewAlarmsToolPanel;

/**
 * Tool box for equipment TouchViews; adds an alarms tool to the base set of tools.
 */
public class EquipmentTouchViewToolBox extends TouchViewToolBoxBase
{
    public EquipmentTouchViewToolBox(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant,
                                     ActionsDirector actions, TouchViewControlFactory touchViewControlFactory, LanguageInfo lookup,
                                     CustomControlEditorDirector customEntityEditorDirector, CursorInformationObserver cursorInformationObserver,
                                     TouchViewMenuFacility menuFacility, PreferencesContainer preferences,
                                     CreationEditorDirector creationEditorDirector, ModificationObservable modificationObservable)
    {
        // All twelve arguments pass through unchanged; this class keeps no fields of its own.
        super(actuatorsDirector, viewDirector, toolAssistant, actions, touchViewControlFactory, lookup, customEntityEditorDirector,
              cursorInformationObserver, menuFacility, preferences, creationEditorDirector, modificationObservable);
    }

    @Override
    protected void init(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant, ActionsDirector actions,
                        TouchViewControlFactory touchViewControlFactory, LanguageInfo lookup, CustomControlEditorDirector customEntityEditorDirector,
                        CursorInformationObserver cursorInformationObserver, TouchViewMenuFacility menuFacility, PreferencesContainer preferences,
                        CreationEditorDirector creationEditorDirector, ModificationObservable modificationObservable)
    {
        // The base setup runs first, so the base tools are added before the alarms tool.
        super.init(actuatorsDirector, viewDirector, toolAssistant, actions, touchViewControlFactory, lookup, customEntityEditorDirector,
                   cursorInformationObserver, menuFacility, preferences, creationEditorDirector, modificationObservable);

        // The actuator is looked up by its class and then cast. If the director returns an
        // actuator of some other type, the cast throws ClassCastException and the tool is never
        // added.
        TouchViewAlarmsToolPanel panel = new TouchViewAlarmsToolPanel(viewDirector, toolAssistant,
                                                          (TouchViewAlarmsActuator) actuatorsDirector.getActuator(TouchViewAlarmsActuator.class),
                                                          lookup,
                                                          modificationObservable);
        // As a view observer, the panel hears view changes from viewDirector. As a tool change
        // observer, added on the next line, it hears when this box switches tools.
        viewDirector.addViewObserver(panel);
        addToolChangeObserver(panel);

        // The drag tool is given this tool box and the alarms icon; addTool then pairs it with the
        // panel and the tool assistant.
        DragTool tool = new DragTool(viewDirector, this, VbImage.IMAGE_BACVIEW_ALARMS.getIcon());
        addTool(tool, panel, toolAssistant);
    }
}
