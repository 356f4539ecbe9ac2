/*
 * Keeps four combo fields (display name, object type, object name, BACnet property) and two
 * read-only fields (units, default value) in step with one selected BACnetDisplayedFieldUIEditor
 * taken from a MappableBACnetProperties. selectBACnetProperty copies the chosen editor's values
 * into all six fields, tells the MappableBACnetProperties about the change, drops every filter and
 * marks the start of a new edit. When the user picks a new value in a combo field, that field puts
 * one filter for the value into the shared editor list and, on the first pick after a selection,
 * blanks the other fields. Once only one editor passes the filters, it is selected automatically.
 * The four inner component classes work on the outer list, the current selection and the
 * startOfNewEdit flag.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks.nv;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.utility.foundation.FilterableList;
import com.callazo.green.toolscommon.utility.foundation.MultipleFilterList;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponentChangeListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DecoratorComponent;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.jetbrains.annotations.Nullable;

/**
 * The four combo components are non-static inner classes, so their listeners read and change this
 * object's editor list, selection and edit flag directly.
 */
public class NvBACnetPropertiesUIEditor {

    /**
     * May be null. The constructor then leaves the editor list empty, and selectBACnetProperty
     * skips the selectionChanged notification.
     */
    private MappableBACnetProperties mappableBACnetProperties;
    /**
     * used for looking up {@link com.callazo.logicbuilder.foundation.choice.Choices} for a key
     */
    private ChoiceLord choiceLord;

    //the set of BACnetDisplayedFieldUIEditors.
    private MultipleFilterList<BACnetDisplayedFieldUIEditor> baCnetDisplayedFieldUIEditors;

    //the currently selected BACnetDisplayedFieldUIEditor i.e. the currently selected parameter
    private BACnetDisplayedFieldUIEditor selectedBACnetProperty;

    /**
     * The four combo components, one per editable column; each one filters the shared editor list
     * by its own column value.
     */
    private DisplayNameUIComponent displayNameComponent;
    private ObjectTypeUIComponent objectTypeComponent;
    private ObjectNameUIComponent objectNameComponent;
    private BACnetPropertyUIComponent propertyComponent;
    /**
     * Units and default value are only filled from the selected editor and never filter the list.
     */
    private DecoratorComponent unitsComponent;
    private DecoratorComponent defaultValueComponent;

    /**
     * True right after a selection; the first combo pick that follows blanks the other fields and
     * sets this back to false, so later picks narrow the list without blanking.
     */
    private boolean startOfNewEdit = false;


    /**
     *
     * @param mappableBACnetProperties {@link MappableBACnetProperties} containing the data to display and edit
     * @param listener {@link DisplayedFieldUIComponent} change listener
     * @param languageInfo {@link LanguageInfo}
     * @param choiceLord {@link ChoiceLord} used to look up the units choices
     */
    public NvBACnetPropertiesUIEditor(
            MappableBACnetProperties mappableBACnetProperties,
            DisplayedFieldUIComponentChangeListener listener,
            LanguageInfo languageInfo,
            ChoiceLord choiceLord) {
        // Kept so populateList in each component can rebuild the editor list from
        // getAvailableBACnetProperties.
        this.mappableBACnetProperties = mappableBACnetProperties;
        this.choiceLord = choiceLord;

        //populate all fields from mappableBACnetProperties
        baCnetDisplayedFieldUIEditors = new MultipleFilterList<BACnetDisplayedFieldUIEditor>();

        // With no mappable properties the list stays empty, so no combo lists any editor and no
        // automatic selection can happen.
        if (mappableBACnetProperties != null) {
            baCnetDisplayedFieldUIEditors.addAll(mappableBACnetProperties.getAvailableBACnetProperties());
        }


        //create FieldComponents and editors
        displayNameComponent = new DisplayNameUIComponent(languageInfo, null, null);
        // No HTML viewer or popup assistant is passed, so the components are built with null for
        // both.
        objectTypeComponent = new ObjectTypeUIComponent(languageInfo, null, null);
        objectNameComponent = new ObjectNameUIComponent(languageInfo, null, null);
        propertyComponent = new BACnetPropertyUIComponent(languageInfo, null, null);

        //add change listeners to fields
        displayNameComponent.addDisplayedFieldUIComponentChangeListener(listener);
        objectNameComponent.addDisplayedFieldUIComponentChangeListener(listener);
        objectTypeComponent.addDisplayedFieldUIComponentChangeListener(listener);
        propertyComponent.addDisplayedFieldUIComponentChangeListener(listener);

        //units and default value are read-only
        unitsComponent = new DecoratorComponent(languageInfo);
        // Units and default value are display-only; setAllFieldsToSelectedValue fills them and
        // resetComponentValuesIfNecessary blanks them.
        unitsComponent.setEditable(false);
        defaultValueComponent = new DecoratorComponent(languageInfo);
        defaultValueComponent.setEditable(false);

        //add change listeners to fields
        unitsComponent.addDisplayedFieldUIComponentChangeListener(listener);
        // The same external listener is registered on all six components, read-only ones included,
        // so it also hears about value changes there.
        defaultValueComponent.addDisplayedFieldUIComponentChangeListener(listener);
    }



    /**
     * @return {@link DisplayedFieldUIComponent} for the display name
     */
    public DisplayedFieldUIComponent getDisplayName() {
        return displayNameComponent;
    }

    /**
     * @return {@link DisplayedFieldUIComponent} for the object type
     */
    public DisplayedFieldUIComponent getObjectType() {
        return objectTypeComponent;
    }

    /**
     * @return {@link DisplayedFieldUIComponent} for the object name
     */
    public DisplayedFieldUIComponent getObjectName() {
        return objectNameComponent;
    }

    /**
     * @return {@link DisplayedFieldUIComponent} for the BACnet property
     */
    public DisplayedFieldUIComponent getBACnetProperty() {
        return propertyComponent;
    }

    /**
     * @return {@link DisplayedFieldUIComponent} for the BACnet property's units
     */
    public DisplayedFieldUIComponent getUnits() {
        return unitsComponent;
    }

    /**
     * @return {@link DisplayedFieldUIComponent} for the default value.
     */
    public DisplayedFieldUIComponent getDefaultValue() {
        return defaultValueComponent;
    }

    /**
     * @return the currently selected {@link BACnetDisplayedFieldUIEditor}, may be null
     */
    public BACnetDisplayedFieldUIEditor getSelectedBACnetEditor() {
        // Stays null until a selection is made, and becomes null again after
        // selectBACnetProperty(null).
        return selectedBACnetProperty;
    }

    /**
     * @return the {@link MappableBACnetProperties} edited by this UI editor
     */
    public MappableBACnetProperties getMappableBACnetProperties() {
        return mappableBACnetProperties;
    }

    /**
     * Selects the given editor unless it is already selected.
     * Calls {@link MappableBACnetProperties#selectionChanged(BACnetDisplayedFieldUIEditor, BACnetDisplayedFieldUIEditor)} to notify of a selection change.
     *
     * @param newSelection the BACnetDisplayedFieldUIEditor to select, or null to clear all fields
     */
    public synchronized void selectBACnetProperty(@Nullable BACnetDisplayedFieldUIEditor newSelection) {
        // A null argument never counts as the same property, so selectBACnetProperty(null) always
        // blanks the fields and resets filters, even when nothing was selected before.
        boolean isSameProperty = newSelection != null && newSelection.equals(selectedBACnetProperty);
        if (!isSameProperty) {
            if(mappableBACnetProperties != null) {
                // Called before selectedBACnetProperty is replaced, so the old selection passed
                // here is still the previous value, not the new one.
                mappableBACnetProperties.selectionChanged(selectedBACnetProperty, newSelection);
            }
            if(newSelection != null) {
                // The values are copied from the chosen editor into this object's own displayed
                // fields, so later edits in the combos do not write back into that editor.
                setAllFieldsToSelectedValue(newSelection);
            }else {
                // Clearing the selection blanks all six fields, including the read-only units and
                // default value.
                setAllFieldsToEmpty();
            }
            // Runs after the field values are set, so the update calls inside it rebuild the
            // combos with the new values and the new selection.
            readyForNewEdit(newSelection);
        }
    }

    /**
     * Prep for a new edit of the property UI.
     *
     * @param newSelection {@link BACnetDisplayedFieldUIEditor}
     */
    private void readyForNewEdit(BACnetDisplayedFieldUIEditor newSelection) {
        // Set first, so the next combo pick is treated as the start of a fresh edit and blanks the
        // other fields.
        startOfNewEdit = true;
        // The selection must be stored before updateAllFields, because each component's populate
        // puts selectedBACnetProperty first in its combo.
        selectedBACnetProperty = newSelection;
        // Filters are dropped before the update so that the combos are rebuilt from the full set
        // of available editors.
        clearAllFilters();
        updateAllFields();

    }

    /**
     * Remove any filter on the parameters based on the selection.
     */
    private void clearAllFilters() {
        // Taking the filters off the list alone is not enough: each component's filter reference
        // is also cleared, so its next pick does not try to remove a filter that is no longer
        // there.
        baCnetDisplayedFieldUIEditors.removeAllFilters();
        displayNameComponent.filter = null;
        objectTypeComponent.filter = null;
        objectNameComponent.filter = null;
        propertyComponent.filter = null;
    }

    /**
     * Refreshes every component, read-only ones included, after the values, selection or filters
     * have changed.
     */
    private void updateAllFields() {
        displayNameComponent.update();
        objectTypeComponent.update();
        objectNameComponent.update();
        propertyComponent.update();
        unitsComponent.update();
        defaultValueComponent.update();
    }

    /**
     * Empty strings, not null, so each component's setSelectedChoiceIndex null guard is not hit
     * and the combos can still show a blank value.
     */
    private void setAllFieldsToEmpty() {
        displayNameComponent.getDisplayedField().setValue("");
        objectTypeComponent.getDisplayedField().setValue("");
        objectNameComponent.getDisplayedField().setValue("");
        propertyComponent.getDisplayedField().setValue("");
        unitsComponent.getDisplayedField().setValue("");
        defaultValueComponent.getDisplayedField().setValue("");
    }

    /**
     * Each value is read from the matching component of the chosen editor; units go through a
     * lookup instead of a direct copy.
     */
    private void setAllFieldsToSelectedValue(BACnetDisplayedFieldUIEditor newSelection) {
        displayNameComponent.getDisplayedField().setValue(newSelection.getDisplayName().getDisplayedField().getValue());
        objectTypeComponent.getDisplayedField().setValue(newSelection.getObjectType().getDisplayedField().getValue());
        objectNameComponent.getDisplayedField().setValue(newSelection.getObjectName().getDisplayedField().getValue());
        propertyComponent.getDisplayedField().setValue(newSelection.getBACnetProperty().getDisplayedField().getValue());
        // Units are stored as a raw choice value and shown as localized text, so they cannot be
        // copied directly like the other fields.
        setUnitFieldToSelectedValue(newSelection);
        defaultValueComponent.getDisplayedField().setValue(newSelection.getDefaultValue().getDisplayedField().getValue());
    }

    private void setUnitFieldToSelectedValue(BACnetDisplayedFieldUIEditor newSelection) {
        // This raw value is shown unchanged when no choice in the units list matches it.
        String unitsValue = newSelection.getUnits().getDisplayedField().getValue();

        // The localized label comes from the BACnetEngineeringUnits choice list held by the
        // ChoiceLord passed to the constructor.
        Choices units = choiceLord.getChoices("BACnetEngineeringUnits");
        // The loop does not stop at a match; each matching choice replaces unitsValue with the
        // text for its resource key, looked up through the units component's language info.
        for (Choice choice : units.getChoices()) {
            if (choice.getValue().equals(unitsValue)) {
                unitsValue = unitsComponent.getApplicationLanguageInfo().getText(choice.getResourceKey());
            }
        }
        // For example, a raw value that matches one choice is shown as that choice's localized
        // text; a value matching no choice is shown as it is.
        unitsComponent.getDisplayedField().setValue(unitsValue);
    }

    /**
     * Called only while startOfNewEdit is true, on the first combo pick after a selection. The
     * picking component keeps its value and every other field is blanked. For example, picking an
     * object type keeps that type and clears display name, object name, property, units and
     * default value.
     */
    private void resetComponentValuesIfNecessary(BasePropertyUIComponent caller) {

        if (caller != displayNameComponent) {
            displayNameComponent.getDisplayedField().setValue("");
        }

        if (caller != objectTypeComponent) {
            objectTypeComponent.getDisplayedField().setValue("");
        }

        if (caller != objectNameComponent) {
            objectNameComponent.getDisplayedField().setValue("");
        }

        if (caller != propertyComponent) {
            propertyComponent.getDisplayedField().setValue("");
        }

        // Units and default value always belong to one particular editor, so they are blanked
        // whatever the caller is.
        unitsComponent.getDisplayedField().setValue("");
        defaultValueComponent.getDisplayedField().setValue("");

        // The update runs after blanking, so each combo is rebuilt against the filter the caller
        // has just added.
        updateAllFields();

        // Cleared last, so later picks in any combo narrow the list further without blanking
        // fields the user has already chosen.
        startOfNewEdit = false;
    }


    /*= === === === === === === === DisplayNameUIComponent === === === === === === === === === */


    /**
     * {@link DisplayNameUIComponent} properly set the selected Display Name for the UI.
     */
    public class DisplayNameUIComponent extends BasePropertyUIComponent implements BasePropertyUIComponent.Populator{

        public DisplayNameUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
            super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
        }


        @Override
        protected void setupUI() {
            super.setupUI();

            // Replaces the listener from super.setupUI; it reacts only when the picked display
            // name differs from the one remembered in previousValue.
            actionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The cast assumes the combo's selected item is a String.
                    String selectedItem = (String) comboBox.getSelectedItem();

                    // Picking the same value again, or an empty combo, changes nothing: no filter,
                    // no reset and no automatic selection.
                    if (selectedItem != null && !selectedItem.equals(getPreviousValue())) {

                        // This component's earlier filter is removed first, so the shared list
                        // holds at most one filter from this component at a time.
                        if (filter != null) {
                            baCnetDisplayedFieldUIEditors.removeFilter(filter);
                        }

                        // Keeps only editors whose display name equals the picked text exactly;
                        // the comparison is case-sensitive.
                        filter = new FilterableList.Filter<BACnetDisplayedFieldUIEditor>() {
                            @Override
                            public boolean include(BACnetDisplayedFieldUIEditor editor) {
                                if (selectedItem.equals(editor.getDisplayName().getDisplayedField().getValue())) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        };
                        // From here on, the shared list iterates only the editors that pass the
                        // active filters.
                        baCnetDisplayedFieldUIEditors.addFilter(filter);

                        //Set the selected item but not pass-thru to the editor
                        displayedField.setValue(selectedItem);

                        // Only the first pick after a selection blanks the other fields; see
                        // resetComponentValuesIfNecessary.
                        if (startOfNewEdit) {
                            //reset any fields not edited
                            resetComponentValuesIfNecessary(DisplayNameUIComponent.this);
                        }

                        // When exactly one editor remains, it is selected. That selection clears
                        // all filters and startOfNewEdit becomes true again for the next edit.
                        // With two or more editors left, nothing is selected.
                        if (baCnetDisplayedFieldUIEditors.size() == 1) {
                            selectBACnetProperty(baCnetDisplayedFieldUIEditors.get(0));
                        }

                        //remember the item
                        setPreviousValue(selectedItem);
                    }
                }
            };
        }


        @Override
        public void populateList() {
            // Rebuilds the shared list from the currently available properties and then applies
            // the active filters, so the combo lists only editors that still match.
            baCnetDisplayedFieldUIEditors.resetAndFilter(mappableBACnetProperties.getAvailableBACnetProperties());
            // Passes this component as the Populator, so populate below decides which items the
            // combo gets.
            populateList(baCnetDisplayedFieldUIEditors, this);

        }

        @Override
        public List<String> populate(MultipleFilterList<BACnetDisplayedFieldUIEditor> editors, JComboBox comboBox) {

            // Collects the display names already added, so each name appears once in the combo.
            List<String> addedDisplayNames = new ArrayList<String>();
            // The current selection goes in first, so its display name is the first item, and its
            // name becomes the remembered value that the action listener compares against.
            if (selectedBACnetProperty != null) {
                addEditorFromDisplayName(comboBox, addedDisplayNames, selectedBACnetProperty);
                //set the previous value
                setPreviousValue(selectedBACnetProperty.getDisplayName().getDisplayedField().getValue());
            }

            // Iterates the shared filtered list, not the editors parameter. Editors whose display
            // name is already present, including the selection's, are skipped.
            for (BACnetDisplayedFieldUIEditor editor : baCnetDisplayedFieldUIEditors) {
                addEditorFromDisplayName(comboBox, addedDisplayNames, editor);
            }

            return addedDisplayNames;
        }

        /**
         * Adds the editor itself to the combo, keyed by its display name. For example, with
         * editors A("Temp"), B("Temp") and C("Flow"), only A and C are added and the list returned
         * is ["Temp", "Flow"].
         */
        private void addEditorFromDisplayName(JComboBox comboBox, List<String> addedDisplayNames, BACnetDisplayedFieldUIEditor editor) {
            String objectType = editor.getDisplayName().getDisplayedField().getValue();
            if (!addedDisplayNames.contains(objectType)) {
                comboBox.addItem(editor);
                addedDisplayNames.add(objectType);
            }
        }

        @Override
        public void setSelectedChoiceIndex(String value) {
            // A null value leaves the combo and the remembered value untouched.
            if (value == null) {
                return;
            }

            // A match is tested against the selected editor's display name. A match selects a
            // combo index and remembers its item, so the action listener treats that item as
            // unchanged.
            for (int index = 0; index < comboBox.getItemCount(); ++index) {
                //choose the property type and return
                String searchValue = "";
                if (selectedBACnetProperty != null) {
                    searchValue = selectedBACnetProperty.getDisplayName().getDisplayedField().getValue();
                }
                if (value.equals(searchValue)) {
                    comboBox.setSelectedIndex(index);
                    setPreviousValue((String) comboBox.getSelectedItem());
                    return;
                }
            }
        }
    } //end DisplayNameUIComponent


    /*= === === === === === === === ObjectTypeUIComponent === === === === === === === === ===  */

/*******
 * The object type component of the user interface*/
    public class ObjectTypeUIComponent extends BasePropertyUIComponent implements BasePropertyUIComponent.Populator{

        public ObjectTypeUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
            super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
        }

        @Override
        protected void setupUI() {
            super.setupUI();

            // Same flow as the display-name listener, but it filters on the object type value.
            actionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The cast assumes the combo's selected item is a String.
                    String selectedItem = (String) comboBox.getSelectedItem();

                    if (filter != null) {
                        baCnetDisplayedFieldUIEditors.removeFilter(filter);
                    }
                    if (selectedItem != null && !selectedItem.equals(getPreviousValue())) {

                        // Keeps only editors whose object type equals the picked text exactly.
                        filter = new FilterableList.Filter<BACnetDisplayedFieldUIEditor>() {
                            @Override
                            public boolean include(BACnetDisplayedFieldUIEditor editor) {
                                if (selectedItem.equals(editor.getObjectType().getDisplayedField().getValue())) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        };
                        // Combined with any filters from the other three combos, this narrows the
                        // editors to those matching every picked column value.
                        baCnetDisplayedFieldUIEditors.addFilter(filter);

                        //Set the selected item but not pass-thru to the editor
                        displayedField.setValue(selectedItem);

                        // On the first pick after a selection, display name, object name,
                        // property, units and default value are blanked and the object type is
                        // kept.
                        if (startOfNewEdit) {
                            //reset any fields not edited
                            resetComponentValuesIfNecessary(ObjectTypeUIComponent.this);
                        }

                        // For example, if two editors share object type X and the user picks X,
                        // two remain and nothing is selected. After an object name that only one
                        // of them has is also picked, that editor is selected.
                        if (baCnetDisplayedFieldUIEditors.size() == 1) {
                            selectBACnetProperty(baCnetDisplayedFieldUIEditors.get(0));
                        }

                        //remember the item
                        setPreviousValue(selectedItem);
                    }
                }
            };
        }

        @Override
        public void populateList() {
            // The list is rebuilt before populating, so each refresh starts from the currently
            // available properties rather than from an earlier filtered state.
            baCnetDisplayedFieldUIEditors.resetAndFilter(mappableBACnetProperties.getAvailableBACnetProperties());
            populateList(baCnetDisplayedFieldUIEditors, this);

        }

        @Override
        public List<String> populate(MultipleFilterList<BACnetDisplayedFieldUIEditor> editors, JComboBox comboBox) {


            // Holds the object types already added, so duplicate types collapse to the first
            // editor that has them, with the selection always first.
            List<String> addedObjectTypes = new ArrayList<String>();
            if (selectedBACnetProperty != null) {
                // The selection's object type becomes the remembered value, so the listener
                // ignores a re-pick of that type.
                addEditorFromObjectType(comboBox, addedObjectTypes, selectedBACnetProperty);
                //set the previous value
                setPreviousValue(selectedBACnetProperty.getObjectType().getDisplayedField().getValue());

            }

            // Only editors that pass the active filters are offered after the selection.
            for (BACnetDisplayedFieldUIEditor editor : baCnetDisplayedFieldUIEditors) {
                addEditorFromObjectType(comboBox, addedObjectTypes, editor);
            }

            return addedObjectTypes;
        }

        /**
         * Add the object type to combo box and list
         * @param comboBox {@link JComboBox}
         * @param addObjectTypes {@link List} of added objects to avoid duplications
         * @param editor {@link BACnetDisplayedFieldUIEditor}
         */
        private void addEditorFromObjectType(JComboBox comboBox, List<String> addObjectTypes, BACnetDisplayedFieldUIEditor editor) {
            String objectType = editor.getObjectType().getDisplayedField().getValue();
            if (!addObjectTypes.contains(objectType)) {
                comboBox.addItem(editor);
                addObjectTypes.add(objectType);
            }
        }

        @Override
        public void setSelectedChoiceIndex(String value) {
            // A null value leaves the combo and the remembered value untouched.
            if (value == null) {
                return;
            }

            //set the combo box without actions
            for (int index = 0; index < comboBox.getItemCount(); ++index) {
                //choose the object type and return
                String searchValue = "";
                // Compared against the selected editor's object type; with no selection the search
                // value is the empty string.
                if (selectedBACnetProperty != null) {
                    searchValue = selectedBACnetProperty.getObjectType().getDisplayedField().getValue();
                }
                if (value.equals(searchValue)) {
                    comboBox.setSelectedIndex(index);
                    // Remembers the item shown, so the action fired by setSelectedIndex is seen as
                    // unchanged and adds no filter.
                    setPreviousValue((String) comboBox.getSelectedItem());

                    return;
                }
            }
        }

    } //end ObjectTypeUIComponent


    /*= === === === === === === === ObjectNameUIComponent === === === === === === === === ===  */

    /**
     * The object name component of the user interface.
     */
    public class ObjectNameUIComponent extends BasePropertyUIComponent  implements BasePropertyUIComponent.Populator {


        public ObjectNameUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
            super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
        }

        @Override
        protected void setupUI() {
            super.setupUI();

            // Same flow as the display-name listener, but it filters on the object name value.
            actionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The cast assumes the combo's selected item is a String.
                    String selectedItem = (String) comboBox.getSelectedItem();
                    if (selectedItem != null && !selectedItem.equals(getPreviousValue())) {

                        if (filter != null) {
                            baCnetDisplayedFieldUIEditors.removeFilter(filter);
                        }

                        // Keeps only editors whose object name equals the picked text exactly.
                        filter = new FilterableList.Filter<BACnetDisplayedFieldUIEditor>() {
                            @Override
                            public boolean include(BACnetDisplayedFieldUIEditor editor) {
                                if (selectedItem.equals(editor.getObjectName().getDisplayedField().getValue())) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        };
                        // The shared list now reflects this object name together with any filters
                        // set by the other combos.
                        baCnetDisplayedFieldUIEditors.addFilter(filter);

                        //Set the selected item but not pass-thru to the editor
                        displayedField.setValue(selectedItem);

                        // On the first pick after a selection, every field except the object name
                        // is blanked.
                        if (startOfNewEdit) {
                            //reset any fields not edited
                            resetComponentValuesIfNecessary(ObjectNameUIComponent.this);
                        }

                        //automatically select the editor
                        if (baCnetDisplayedFieldUIEditors.size() == 1) {
                            // Selecting the last remaining editor refills all six fields from it
                            // and clears every filter.
                            selectBACnetProperty(baCnetDisplayedFieldUIEditors.get(0));
                        }

                        //remember the item
                        setPreviousValue(selectedItem);
                    }
                }
            };
        }


        @Override
        public void populateList() {
            // Rebuilds the shared list from the available properties with the active filters
            // applied before the combo is filled.
            baCnetDisplayedFieldUIEditors.resetAndFilter(mappableBACnetProperties.getAvailableBACnetProperties());
            populateList(baCnetDisplayedFieldUIEditors, this);

        }

        @Override
        public List<String> populate(MultipleFilterList<BACnetDisplayedFieldUIEditor> editors, JComboBox comboBox) {

            // Holds the object names already added, so each name appears once, with the
            // selection's name first.
            List<String> addedObjectNames = new ArrayList<String>();
            if (selectedBACnetProperty != null) {
                // The selection's object name becomes the remembered value that the action
                // listener compares against.
                addEditorFromObjectName(comboBox, addedObjectNames, selectedBACnetProperty);
                //set the previous value
                setPreviousValue(selectedBACnetProperty.getObjectName().getDisplayedField().getValue());
            }

            // Editors that pass the filters follow the selection; repeated names are skipped.
            for (BACnetDisplayedFieldUIEditor editor : baCnetDisplayedFieldUIEditors) {
                addEditorFromObjectName(comboBox, addedObjectNames, editor);
            }

            return addedObjectNames;
        }

        private void addEditorFromObjectName(JComboBox comboBox, List<String> addObjectNames, BACnetDisplayedFieldUIEditor editor) {
            String objectName = editor.getObjectName().getDisplayedField().getValue();
            if (!addObjectNames.contains(objectName)) {
                comboBox.addItem(editor);
                addObjectNames.add(objectName);
            }
        }

        @Override
        public void setSelectedChoiceIndex(String value) {
            // A null value leaves the combo and the remembered value untouched.
            if (value == null) {
                return;
            }

            for (int index = 0; index < comboBox.getItemCount(); ++index) {
                //choose the object name and return
                String searchValue = "";
                if (selectedBACnetProperty != null) {
                    // Compared against the selected editor's object name; with no selection the
                    // search value is the empty string.
                    searchValue = selectedBACnetProperty.getObjectName().getDisplayedField().getValue();
                }
                if (value.equals(searchValue)) {
                    comboBox.setSelectedIndex(index);
                    // Remembers the shown item, so the listener ignores the action fired by the
                    // index change.
                    setPreviousValue((String) comboBox.getSelectedItem());
                    return;
                }
            }
        }
    } //end ObjectNameUIComponent


    /*= === === === === === === === BACnetPropertyUIComponent === === === === === === === === === */

    public class BACnetPropertyUIComponent extends BasePropertyUIComponent  implements BasePropertyUIComponent.Populator{


        public BACnetPropertyUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
            super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
        }


        @Override
        protected void setupUI() {
            super.setupUI();

            // Same flow as the other combo listeners, but it filters on the BACnet property value.
            actionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The cast assumes the combo's selected item is a String.
                    String selectedItem = (String) comboBox.getSelectedItem();
                    if (selectedItem != null && !selectedItem.equals(getPreviousValue())) {

                        if (filter != null) {
                            baCnetDisplayedFieldUIEditors.removeFilter(filter);
                        }

                        // Keeps only editors whose BACnet property value equals the picked text
                        // exactly.
                        filter = new FilterableList.Filter<BACnetDisplayedFieldUIEditor>() {
                            @Override
                            public boolean include(BACnetDisplayedFieldUIEditor editor) {
                                if (selectedItem.equals(editor.getBACnetProperty().getDisplayedField().getValue())) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        };
                        // The shared list now reflects this property value together with any other
                        // active column filters.
                        baCnetDisplayedFieldUIEditors.addFilter(filter);

                        //Set the selected item but not pass-thru to the editor
                        displayedField.setValue(selectedItem);

                        // On the first pick after a selection, every field except the property is
                        // blanked.
                        if (startOfNewEdit) {
                            //reset any fields not edited
                            resetComponentValuesIfNecessary(BACnetPropertyUIComponent.this);
                        }

                        // Exactly one match selects that editor, which also fills units and
                        // default value; no match or several matches leave the selection
                        // unchanged.
                        if (baCnetDisplayedFieldUIEditors.size() == 1) {
                            selectBACnetProperty(baCnetDisplayedFieldUIEditors.get(0));
                        }

                        //remember the item
                        setPreviousValue(selectedItem);
                    }
                }
            };
        }

        @Override
        public void populateList() {
            // Rebuilds the shared list from the available properties with the active filters
            // applied before the combo is filled.
            baCnetDisplayedFieldUIEditors.resetAndFilter(mappableBACnetProperties.getAvailableBACnetProperties());
            populateList(baCnetDisplayedFieldUIEditors, this);

        }

        @Override
        public List<String> populate(MultipleFilterList<BACnetDisplayedFieldUIEditor> editors, JComboBox comboBox) {

            // Holds the property values already added, so each value appears once in the combo.
            List<String> addedProperties = new ArrayList<String>();
            if (selectedBACnetProperty != null) {
                addEditorFromProperty(comboBox, addedProperties, selectedBACnetProperty);
                // The selection's property value becomes the remembered value, so re-picking it
                // triggers nothing.
                setPreviousValue(selectedBACnetProperty.getBACnetProperty().getDisplayedField().getValue());
            }

            //the remaining values
            for (BACnetDisplayedFieldUIEditor editor : baCnetDisplayedFieldUIEditors) {
                // Editors that pass the filters follow the selection; repeated property values are
                // skipped.
                addEditorFromProperty(comboBox, addedProperties, editor);
            }
            return addedProperties;

        }

        private void addEditorFromProperty(JComboBox comboBox, List<String> addedProperties, BACnetDisplayedFieldUIEditor editor) {
            // Deduplication is by the displayed property value, so two editors with the same value
            // share one combo entry.
            String property = editor.getBACnetProperty().getDisplayedField().getValue();
            if (!addedProperties.contains(property)) {
                comboBox.addItem(editor);
                addedProperties.add(property);
            }
        }

        @Override
        public void setSelectedChoiceIndex(String value) {
            // A null value leaves the combo and the remembered value untouched.
            if (value == null) {
                return;
            }

            for (int index = 0; index < comboBox.getItemCount(); ++index) {
                //choose the property and return
                String searchValue = "";
                if (selectedBACnetProperty != null) {
                    // Compared against the selected editor's property value; with no selection the
                    // search value is the empty string.
                    searchValue = selectedBACnetProperty.getBACnetProperty().getDisplayedField().getValue();
                }

                if (value.equals(searchValue)) {
                    comboBox.setSelectedIndex(index);
                    // Remembers the shown item, so the listener ignores the action fired by the
                    // index change.
                    setPreviousValue((String) comboBox.getSelectedItem());
                    return;
                }
            }
        }

    }//end BACnetPropertyUIComponent
}
