/*
 * Builds a fixed registry of two parameter editors, one for tabular views and one for XY plots,
 * keyed by the class each editor reports from getEditClass. Construction fetches each editor's
 * actuator from the ActuatorsDirector and a PathFactory from the Spring context, then creates and
 * initializes both editors. getEditor later looks an editor up by the edit class of a
 * LinkParameters object.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TabularViewParameterEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.XYPlotParameterEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.LinkParameters;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TabularViewParameterEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TabularViewParameterPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.XYPlotParameterEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.XYPlotParameterPanel;

import java.util.HashMap;
import java.util.Map;

public class ParameterizedControlEditorLibrarian
{
    /**
     * Keyed by edit class; an editor added with a class already present replaces the earlier one.
     */
    private Map<Class, BasicEditor> editors;

    /**
     * Defaults takeASnapshot to true.
     */
    public ParameterizedControlEditorLibrarian(ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo)
    {
        this(actuatorsDirector, languageInfo, true);
    }

    public ParameterizedControlEditorLibrarian(ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo, boolean takeASnapshot)
    {
        editors = new HashMap<Class, BasicEditor>();
        initializeEditors(actuatorsDirector, languageInfo, takeASnapshot);
    }

    private void initializeEditors(ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo, boolean takeASnapshot)
    {
        // One PathFactory from Foundation.springContext is shared by both editors, so that context
        // must be ready before this constructor runs.
        PathFactory pathFactory = Foundation.springContext.getBean(PathFactory.class);
        BasicEditor editor;

        editor = addEditor(new TabularViewParameterEditor((TabularViewParameterEditActuator)actuatorsDirector.getActuator(TabularViewParameterEditActuator.class),
                                                          new TabularViewParameterPanel(), languageInfo, pathFactory, takeASnapshot));
        editor.initialize();

        editor = addEditor(new XYPlotParameterEditor((XYPlotParameterEditActuator)actuatorsDirector.getActuator(XYPlotParameterEditActuator.class),
                                                     new XYPlotParameterPanel(), languageInfo, pathFactory, takeASnapshot));
        editor.initialize();
    }

    /**
     * Returns the editor it registered so the caller can initialize it in the same step.
     */
    private BasicEditor addEditor(BasicEditor editor)
    {
        editors.put(editor.getEditClass(), editor);
        return editor;
    }

    /**
     * Returns null when no editor is registered for the screen's edit class.
     */
    public BasicEditor getEditor(LinkParameters screen)
    {
        return editors.get(screen.getEditClass());
    }
}
