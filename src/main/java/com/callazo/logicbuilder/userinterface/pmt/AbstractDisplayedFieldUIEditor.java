package com.callazo.logicbuilder.userinterface.pmt;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.utility.foundation.Sortable;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.userinterface.graphical.properties.ComparableDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DecoratorComponent;

import org.jetbrains.annotations.Nullable;

/**
 * This class is the base class for property editors that work on PMT tables.
 */
public abstract class AbstractDisplayedFieldUIEditor extends Sortable {

    protected MicroblockWithLogicList microblockWithLogicList;
    protected LanguageInfo languageInfo;
    protected MicroblockInstanceDisplayedFieldEditor fieldEditor;
    protected SwingDisplayedFieldUIComponentFactory factory;
    protected UndoList undoList;

    protected AbstractDisplayedFieldUIEditor(@Nullable MicroblockWithLogicList microblockWithLogicList, LanguageInfo languageInfo,
                                          MicroblockInstanceDisplayedFieldEditor fieldEditor,
                                          SwingDisplayedFieldUIComponentFactory factory, UndoList undoList) {
        this.microblockWithLogicList = microblockWithLogicList;
        this.languageInfo = languageInfo;
        this.fieldEditor = fieldEditor;
        this.factory = factory;
        this.undoList = undoList;
    }

    /**
     * Get the associated UI component at the given UI index
     *
     * @param uiIndex index that corresponds to an associated UIComponent
     * @return UIComponent at the given index
     */
    public abstract ComparableDisplayedFieldUIComponent getUIComponent(int uiIndex);

    /**
     * Used to load values to UI component after it is done setting up
     *
     * @param firstPass true if this method is to be called on the first pass through
     */
    public abstract void postProcess(boolean firstPass);

    /**
     * Clear the value for the component
     */
    public abstract void clear();

    /**
     * Enable or disable the row associated with this editor
     *
     * @param enabled true to enable, false to disable
     */
    public abstract void setEnabled(boolean enabled);

    /**
     * Compares the UI components at the current compare index of this editor and the given one.
     * Returns 0 if the given object is not an editor or no compare index is set.
     *
     * @param o object to compare
     * @return result of comparison
     */
    public int compareTo(Object o) {
        if (o instanceof AbstractDisplayedFieldUIEditor) {
            // -1 means no sort column is chosen, and then every pair counts as equal so sorting
            // keeps the current order.
            if (compareIndex != -1) {
                AbstractDisplayedFieldUIEditor comparator = (AbstractDisplayedFieldUIEditor) o;

                ComparableDisplayedFieldUIComponent thisComponent = getUIComponent(compareIndex);
                ComparableDisplayedFieldUIComponent otherComponent = comparator.getUIComponent(compareIndex);

                // Both components come from the same compareIndex, so the two editors must expose
                // a component there; a null from either side fails here.
                return thisComponent.compareTo(otherComponent);
            }
        }
        return 0;
    }

    /**
     * Create and prepare a DisplayedField UI component that lets the user change the given Displayed field
     *
     * @param microblockInstanceDisplayedField MicroblockInstanceDisplayedFieldEditor that the given field is associated with
     * @param displayedFieldPath               Path of the value of the field to display
     * @return DisplayedFieldUI component to use to display the given data value
     */
    protected DisplayedFieldUIComponent createDisplayFieldUI(MicroblockInstanceDisplayedFieldEditor microblockInstanceDisplayedField, Path displayedFieldPath) {

        DisplayedFieldUIComponent component = null;
        // The field is looked up before the null check on the path, so a null path is still passed
        // to getPropertyDisplayedField.
        PropertyDisplayedField displayedField = microblockInstanceDisplayedField.getPropertyDisplayedField(displayedFieldPath);
        if (displayedFieldPath != null && displayedField != null) {
            // The factory may return null for a field it cannot render; that case falls through to
            // the decorator below.
            component = factory.create(this.languageInfo, displayedField, null);
            if (component != null)
                component.setDisplayedField(displayedField);
        }

        //there is no component available, just use a decorator
        if (component == null) {
            component = new DecoratorComponent(this.languageInfo);
            component.setEditable(false);
            // With no path the decorator keeps no display name and shows nothing.
            if (displayedFieldPath != null)
                ((DecoratorComponent) component).setDisplayName(microblockInstanceDisplayedField.getPropertyValue(displayedFieldPath));
        }

        return component;
    }


    /**
     * Creates a DisplayedField UI component whose displayed field is wrapped in an UndoableDisplayedField
     *
     * @param microblockInstanceDisplayedField MicroblockInstanceDisplayedFieldEditor that the given field is associated with
     * @param displayedFieldPath               Path of the value of the field to display
     * @param property                         description key used for the undo entries
     * @return DisplayedFieldUI component with an undoable displayed field
     */
    protected DisplayedFieldUIComponent createUndoableDisplayFieldUI
    (MicroblockInstanceDisplayedFieldEditor microblockInstanceDisplayedField,
     Path displayedFieldPath,
     String property) {
        DisplayedFieldUIComponent component = createDisplayFieldUI(microblockInstanceDisplayedField, displayedFieldPath);
        // When the decorator was used this may be whatever the decorator holds, possibly null, and
        // it is still wrapped.
        DisplayedField displayedField = component.getDisplayedField();
        UndoableDisplayedField decoratedDisplayedField = new UndoableDisplayedField(displayedField, component, undoList, languageInfo, property);
        // The wrapper replaces the field on the component so that edits made through the component
        // are recorded in undoList under the given property key.
        component.setDisplayedField(decoratedDisplayedField);

        return component;
    }

    /**
     * Refresh the UI component to reflect the displayed field value
     */
    public abstract void refreshAll();

}
