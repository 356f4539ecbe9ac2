/*
 * Maps each touch view adapter class to the editor that gathers its creation settings, so the
 * builder can fetch the right dialog for a view class. init builds the three editors and must run
 * before getCreationInteraction can return any of them.
 */
package com.callazo.viewbuilder.userinterface.view;

import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.interaction.ViewCreationDirector;
import com.callazo.green.builder.foundation.interaction.ViewCreationInteraction;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.CustomTouchViewPropertiesActuator;
import com.callazo.viewbuilder.userinterface.view.customtouchcreation.CustomTouchCreationEditor;

import java.util.HashMap;

import javax.swing.JFrame;

public class ViewCreationEditorDirector implements ViewCreationDirector {
    /**
     * Lookup uses the class object's equals, so a subclass of a registered adapter finds no
     * editor.
     */
    private HashMap<Class, ViewCreationInteraction> creationEditors;

    public ViewCreationEditorDirector() {
        creationEditors = new HashMap<Class, ViewCreationInteraction>();
    }

    public void init(JFrame parentFrame, ViewLibrarian viewLibrarian, LanguageInfo lookup, ActuatorsDirector actuatorsDirector, PreferencesContainer preferences) {
        // The custom touch editor takes its properties actuator from the actuators director, cast
        // to CustomTouchViewPropertiesActuator; the other two editors use the view librarian
        // instead.
        creationEditors.put(CustomTouchViewAdapter.class, new CustomTouchCreationEditor(parentFrame, (CustomTouchViewPropertiesActuator) actuatorsDirector.getActuator(CustomTouchViewPropertiesActuator.class), lookup, preferences));
        creationEditors.put(EquipmentTouchViewAdapter.class, new EquipmentTouchCreationEditor(parentFrame, viewLibrarian, lookup, preferences));
        creationEditors.put(SystemTouchViewAdapter.class, new SystemTouchCreationEditor(parentFrame, viewLibrarian, lookup, preferences));
    }

    @Override
    public ViewCreationInteraction getCreationInteraction(Class viewClass) {
        // Returns null for a class with no editor, including any class before init runs.
        return creationEditors.get(viewClass);
    }
}
