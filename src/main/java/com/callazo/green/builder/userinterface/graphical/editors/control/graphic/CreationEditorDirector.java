/*
 * Maps control classes to the CreationEditor that handles their creation, filled once in the
 * constructor. The table editor is built with the table actuator. One ImageResourceUserEditor
 * instance is registered for five image and image-list control classes. Callers look an editor up
 * either by control class or by the editor's own class.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.control.TableControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.table.NewTableControlEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.control.OptionalLinkImageControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.ScreenLinkImageControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ImageListControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.OptionalLinkImageListControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ScreenLinkImageListControl;
import com.callazo.viewbuilder.touchview.userinterface.editors.image.ImageResourceUserEditor;

import java.util.Collection;
import java.util.HashMap;

import javax.swing.JFrame;

public class CreationEditorDirector {

    /**
     * Raw map from control Class to editor. Values are cast to CreationEditor on lookup, and
     * several keys point to the same image editor instance.
     */
    private HashMap creationEditors = new HashMap();

    public CreationEditorDirector(JFrame parentFrame, ViewDirector viewDirector, LanguageInfo lookup, ActuatorsDirector actuatorsDirector,
                                  PreferencesContainer preferences) {
        init(parentFrame, viewDirector, lookup, actuatorsDirector, preferences);
    }

    private void init(JFrame parentFrame, ViewDirector viewDirector, LanguageInfo lookup, ActuatorsDirector actuatorsDirector,
                      PreferencesContainer preferences) {
        // The actuator is fetched under the TableControl class key and cast, so a different
        // actuator type stored under that key would throw ClassCastException here.
        creationEditors.put(TableControl.class, new NewTableControlEditor(parentFrame, lookup, (TableControlActuator) actuatorsDirector.getActuator(TableControl.class), viewDirector));

        // A single instance serves all five image control classes, so every lookup for them
        // returns the same object.
        ImageResourceUserEditor imageResourceUserEditor = new ImageResourceUserEditor(parentFrame, viewDirector, lookup, preferences);
        creationEditors.put(ScreenLinkImageControl.class, imageResourceUserEditor);
        creationEditors.put(OptionalLinkImageControl.class, imageResourceUserEditor);

        creationEditors.put(ScreenLinkImageListControl.class, imageResourceUserEditor);
        creationEditors.put(OptionalLinkImageListControl.class, imageResourceUserEditor);
        creationEditors.put(ImageListControlBase.class, imageResourceUserEditor);

    }

    /**
     * Exact-class lookup: a subclass of a registered class is not matched, and an unregistered
     * class yields null, as HashMap.get does.
     */
    public CreationEditor getCreationEditor(Class controlClass){
        return (CreationEditor)creationEditors.get(controlClass);
    }

    /**
     * Compares runtime classes with ==, so a subclass of the requested editor class does not
     * match. The shared image editor appears several times among the values, but the first hit
     * returns it, so ImageResourceUserEditor.class yields that one instance whatever the iteration
     * order. Unlike getCreationEditor, it throws RuntimeException when nothing matches instead of
     * returning null.
     */
    public CreationEditor getSpecificCreationEditor(Class<? extends CreationEditor> creationEditorClass){
        Collection<CreationEditor> creationEditorsCollection = creationEditors.values();
        for(CreationEditor creationEditor : creationEditorsCollection){
            if (creationEditor.getClass() == creationEditorClass){
                return creationEditor;
            }
        }

        throw new RuntimeException("CreationEditorDirector.getSpecificCreationEditor("+creationEditorClass.getName()+") - requested CreationEditor does not exist in this director!");
    }
}
