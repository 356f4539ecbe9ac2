/*
 * Builds Swing editing components for a microblock instance's properties, each looked up by a
 * Path. When a real property field can be built, it comes from the shared component factory;
 * otherwise the result is a read-only decorator that shows the property value. The undoable
 * variant takes that result and wraps its field so that edits pass through the undo list. The
 * language, editor, factory and undo list are fixed at construction and shared by every component
 * made.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DecoratorComponent;
import com.callazo.logicbuilder.userinterface.pmt.UndoableDisplayedField;

/**
 * Basic microblock component factory
 */
public class CustomUIComponentFactory 
{
    protected LanguageInfo languageInfo;
    protected MicroblockInstanceDisplayedFieldEditor editor;
    protected SwingDisplayedFieldUIComponentFactory factory;
    protected UndoList undoList;

    public CustomUIComponentFactory(LanguageInfo languageInfo,
                                  MicroblockInstanceDisplayedFieldEditor editor,
                                  SwingDisplayedFieldUIComponentFactory factory,
                                  UndoList undoList)
    {
        this.languageInfo = languageInfo;
        this.editor = editor;
        this.factory = factory;
        this.undoList = undoList;
    }

    /**
     * create a component with the specified reference id. If 'null' is passed in
     * then this method returns a blank component.
     * @param referenceId the referenceID (can be 'null').
     * @return - a new field UI component.
     */
    public DisplayedFieldUIComponent createDisplayFieldUI(Path referenceId)
    {
        DisplayedFieldUIComponent uiComponent = null;
        PropertyDisplayedField propertyField = editor.getPropertyDisplayedField(referenceId);

        // A real field component is built only when both the reference and its property field are
        // non-null.
        if (referenceId != null && propertyField != null)
        {
            uiComponent = factory.create(languageInfo, propertyField, null);
            uiComponent.setDisplayedField(propertyField);
        }

        // Reached when the reference or its property field is null; the fallback is a read-only
        // DecoratorComponent.
        if (uiComponent == null)
        {
            uiComponent = new DecoratorComponent(languageInfo);
            uiComponent.setEditable(false);

            // For a reference that has no property field, the decorator displays the property
            // value from the editor; for a null reference, it stays blank.
            if (referenceId != null)
                ((DecoratorComponent)uiComponent).setDisplayName(editor.getPropertyValue(referenceId));
        }

        return uiComponent;
    }

    /**
     * Builds the component as createDisplayFieldUI does, then wraps its current field, together
     * with the undo list and the description key, in an UndoableDisplayedField and sets the
     * wrapper back on it, so the component's edits go through the wrapper.
     */
    public DisplayedFieldUIComponent createUndoableDisplayFieldUI(Path referenceID, String descriptionKey)
    {
        DisplayedFieldUIComponent displayFieldUI = createDisplayFieldUI(referenceID);
        DisplayedField displayedField = displayFieldUI.getDisplayedField();
        UndoableDisplayedField undoableDisplayedField = new UndoableDisplayedField(displayedField, displayFieldUI, undoList, languageInfo, descriptionKey);

        displayFieldUI.setDisplayedField(undoableDisplayedField);
        return displayFieldUI;
    }
}
