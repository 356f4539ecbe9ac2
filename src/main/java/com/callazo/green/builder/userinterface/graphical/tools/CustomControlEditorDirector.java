package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.EntityEditorAware;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.CustomControlEditor;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.EllipseDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.LineDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.PolygonDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.RectangleDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.undoredo.Snapshot;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.Artist;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.PreferencesDirector;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationControlDialog;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.table.TableControlCustomEditor;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Point;
import java.util.HashMap;

import javax.swing.JFrame;

/**
 * Director class that sets up the necessary custom editors for certain controls and
 * manages access to the editors through an HashMap.
 */
public class CustomControlEditorDirector implements CustomControlEditor, EntityEditorAware
{
    private HashMap editorMap = new HashMap();
    private TokenActuator tokenActuator;


    public String getDescriptorKey()
    {
        return null;
    }


    /**
     * Registers the custom editors for each of the known controls.
     * @param parent parent frame
     * @param viewDirector the view director
     * @param serializerDirector serializer director
     * @param lookup language lookup
     * @param preferencesDirector the preferences director
    */
    public void init(JFrame parent, ViewDirector viewDirector, ModificationObservable modificationObservable, ActuatorsDirector actuatorsDirector, SerializationDirector serializerDirector, LanguageInfo lookup,
                     PreferencesDirector preferencesDirector, FileChooserAssistant fileChooserAssistant, LanguageFontRelations languageFontRelations, Artist artist, SystemSession systemSession,
                     ActionsDirector actionsDirector)
    {
        // Taken once here; launchEditor relies on it, so edit must not be called before init.
        tokenActuator = (TokenActuator)actuatorsDirector.getActuator(TokenActuator.class);
        // ImageControl add, remove image
        addEditor(ImageControl.class, new NodeImageAssociationControlDialog(parent, viewDirector, modificationObservable, serializerDirector, lookup, preferencesDirector, fileChooserAssistant, languageFontRelations, systemSession));
        addEditor(TableControl.class, new TableControlCustomEditor(viewDirector, actuatorsDirector, serializerDirector, lookup, parent));

        // FlowControl Properties
        addEditor(FlowControl.class, null);
        
        //Drawing items
        addEditor(EllipseDrawingControl.class, null);
        addEditor(RectangleDrawingControl.class, null);
        addEditor(PolygonDrawingControl.class, null);
        addEditor(LineDrawingControl.class, null);
    }


    /**
     * Adds a custom editor to the list of editors.
     * @param entityClass class for which to find an editor
     * @param editorObject editor for this entity class
    */
    private void addEditor(Class entityClass, CustomControlEditor editorObject)
    {
        editorMap.put(entityClass, editorObject);
    }


    /**
     * Gets the custom editor that corresponds to a class.
     * @param entityClass control class, for which to get an editor
     * @return CustomEditor for that class, or null
    */
    public CustomControlEditor getEditor(Class entityClass)
    {
        return (CustomControlEditor)editorMap.get(entityClass);
    }


    /**
     * Determines if a custom editor exists for a given control class.
     * @param entityClass control class to check for editor
     * @return true if entity has a custom editor
    */
    public boolean hasEditor(Class entityClass)
    {
        // Checks the key, not the value, so classes registered with a null editor still count as
        // having one.
        return editorMap.containsKey(entityClass);
    }


    /**
     * Determines if an editor exists for a specific object.
     * @param entityObject object to be edited.
     * @return true if entity has a custom editor
    */
    public boolean hasEditor(Object entityObject)
    {
        if (entityObject == null)
        {
            return false;
        }

        // The lookup uses the exact runtime class; subclasses of registered controls are not
        // matched.
        return hasEditor(entityObject.getClass());
    }


    /**
     * This launches a custom editor for the given control and view.
     * @param control control to edit
     * @param view view for which to edit the control
     * @return true if something was edited
     */
    public boolean edit(Control control, View view)
    {
        CustomControlEditor editor = getEditor(control.getClass());
        if (editor == null)
        {
            // No editor, or a null one, means nothing was edited.
            return false;
        }

        return launchEditor(editor, control, view, null);
    }

    public boolean edit(Control control, View view, Point mousePoint)
    {
        CustomControlEditor editor = getEditor(control.getClass());
        if (editor == null)
        {
            // Unlike the two-argument edit, a missing editor here returns true.
            return true;
        }

        return launchEditor(editor, control, view, mousePoint);
    }

    private boolean launchEditor(CustomControlEditor editor, Control control, View view, Point mousePoint)
    {
        boolean edited = false;

        if (editor != null)
        {
            // The before snapshot must be taken ahead of editing so the change can be recorded as
            // a single undoable step.
            Snapshot beforeState = tokenActuator.takeSnapshot(view, control);
            if (mousePoint != null)
                edited = editor.edit(control, view, mousePoint);
            else
                edited = editor.edit(control, view);

            if (edited)
            {
                // The control is looked up again by id so the after snapshot reflects the entity
                // as the view now holds it.
                Entity editedEntity = view.findControl(control.getId());
                Snapshot afterState = tokenActuator.takeSnapshot(view, editedEntity);
                EntityModificationHint hint = new EntityModificationHint();
                hint.addHint(Hint.LocationChanged);
                // Undo and redo are recorded only when the editor reports a change; the hint marks
                // the edit as a location change.
                tokenActuator.actuate(beforeState, afterState, view, hint, editor.getDescriptorKey());
            }
        }
        return edited;
    }
}
