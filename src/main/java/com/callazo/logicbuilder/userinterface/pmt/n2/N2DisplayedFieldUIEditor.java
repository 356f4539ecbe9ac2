/*
 * Presents one row of an N2 mapping table, pairing BACnet columns with N2-specific ones. The eight
 * BACnet getters forward to a BACnetDisplayedFieldUIEditor, while enable, point type and point
 * address are bound to fields of an N2MetaPropertiesEditor, and getUIComponent picks among all of
 * them by N2Values column ordinal. Point type uses a private combo component whose index matches
 * the N2PointType ordinal and whose stored field holds the type's value(). User picks and
 * setSelectedChoiceIndex record N2PointTypeMemento undo steps, while update and setIndexAndValue
 * detach the listener so syncing records nothing. postProcess copies the BACnet selection and
 * default value into the meta properties and saves them.
 */
package com.callazo.logicbuilder.userinterface.pmt.n2;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.pmt.N2PointType;
import com.callazo.logicbuilder.foundation.BACnetPropertyLookup;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.N2Values;
import com.callazo.logicbuilder.foundation.pmt.editors.N2MetaPropertiesEditor;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.userinterface.graphical.properties.ComparableDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class N2DisplayedFieldUIEditor extends AbstractDisplayedFieldUIEditor {
    private BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor;
    private N2MetaPropertiesEditor n2MetaPropertiesEditor;
    private N2PointTypeUIComponent n2PointTypeUIComponent;
    /**
     * Written as the meta editor's index on every postProcess call that saves.
     */
    private static final int PROPERTY_INDEX = 0;
    private DisplayedFieldUIComponent enableComponent;
    private DisplayedFieldUIComponent pointAddressComponent;

    /**
     * The meta editor is assigned before the point-type component is created and initialized
     * because that component's setupUI reads its point type field, and init runs last because it
     * reads the meta editor's property paths.
     */
    public N2DisplayedFieldUIEditor(MicroblockWithLogicList microblockWithLogicList, MicroblockInstanceDisplayedFieldEditor displayedFieldEditor,
                                    SwingDisplayedFieldUIComponentFactory displayedFieldUIComponentFactory,
                                    LanguageInfo languageInfo,
                                    BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor,
                                    N2MetaPropertiesEditor n2MetaPropertiesEditor,
                                    UndoList undoList) {
        super(microblockWithLogicList, languageInfo, displayedFieldEditor, displayedFieldUIComponentFactory, undoList);
        this.baCnetDisplayedFieldUIEditor = baCnetDisplayedFieldUIEditor;
        this.n2MetaPropertiesEditor = n2MetaPropertiesEditor;
        this.n2PointTypeUIComponent = new N2PointTypeUIComponent();
        n2PointTypeUIComponent.initialize();
        init();
    }

    /**
     * Both components are bound by property path to fields of n2MetaPropertiesEditor, so
     * setEnabled, clear and the address builder change the same values these components show.
     */
    private void init() {
        enableComponent = createUndoableDisplayFieldUI(
                fieldEditor,
                n2MetaPropertiesEditor.getEnabled().getPropertyPath(),
                "pmt-set-enabled"
        );

        pointAddressComponent = createUndoableDisplayFieldUI(
                fieldEditor,
                n2MetaPropertiesEditor.getPointAddress().getPropertyPath(),
                "Changed_N2_Point_Address_from_0_to_1"
        );
    }

    /**
     * The BACnet columns are not owned here; each getter returns the BACnet editor's own component
     * object, so both editors share it.
     */
    public DisplayedFieldUIComponent getRowID() {
        return baCnetDisplayedFieldUIEditor.getRowID();
    }

    public DisplayedFieldUIComponent getDisplayName() {
        return baCnetDisplayedFieldUIEditor.getDisplayName();
    }

    public DisplayedFieldUIComponent getReadOnly() {
        return baCnetDisplayedFieldUIEditor.getReadOnly();  
    }

    public DisplayedFieldUIComponent getUnits() {
        return baCnetDisplayedFieldUIEditor.getUnits();
    }

    public DisplayedFieldUIComponent getDefaultValue() {
        return baCnetDisplayedFieldUIEditor.getDefaultValue();
    }

    public DisplayedFieldUIComponent getObjectName() {
        return baCnetDisplayedFieldUIEditor.getObjectName();
    }

    public DisplayedFieldUIComponent getObjectType() {
        return baCnetDisplayedFieldUIEditor.getObjectType();
    }

    public DisplayedFieldUIComponent getBACnetProperty() {
        return baCnetDisplayedFieldUIEditor.getBACnetProperty();
    }

    /*
     * N2 stuff here
     */
    public DisplayedFieldUIComponent getEnable() {
        return enableComponent;
    }

    public DisplayedFieldUIComponent getPointType() {
        return n2PointTypeUIComponent;
    }

    public DisplayedFieldUIComponent getPointAddress() {
        return pointAddressComponent;
    }

    /**
     * N2Values.values()[column] throws ArrayIndexOutOfBoundsException for an index outside the
     * enum, while a constant with no case returns null. realColumn always ends up equal to column;
     * for example column POINT_TYPE.ordinal() yields the point-type combo wrapped with that same
     * index.
     */
    public ComparableDisplayedFieldUIComponent getUIComponent(int column) {
        DisplayedFieldUIComponent comp;
        int realColumn;
        N2Values theColumn = N2Values.values()[column];
        switch (theColumn) {
            case ROW_ID:
                comp = getRowID();
                realColumn = N2Values.ROW_ID.ordinal();
                break;
            case DISPLAY_NAME:
                comp = getDisplayName();
                realColumn = N2Values.DISPLAY_NAME.ordinal();
                break;
            case READ_ONLY:
                comp = getReadOnly();
                realColumn = N2Values.READ_ONLY.ordinal();
                break;
            case UNITS:
                comp = getUnits();
                realColumn = N2Values.UNITS.ordinal();
                break;
            case DEFAULT_VALUE:
                comp = getDefaultValue();
                realColumn = N2Values.DEFAULT_VALUE.ordinal();
                break;
            case OBJECT_NAME:
                comp = getObjectName();
                realColumn = N2Values.OBJECT_NAME.ordinal();
                break;
            case OBJECT_TYPE:
                comp = getObjectType();
                realColumn = N2Values.OBJECT_TYPE.ordinal();
                break;
            case BACNET_PROPERTY:
                comp = getBACnetProperty();
                realColumn = N2Values.BACNET_PROPERTY.ordinal();
                break;
            case ENABLE:
                comp = getEnable();
                realColumn = N2Values.ENABLE.ordinal();
                break;
            case POINT_TYPE:
                comp = getPointType();
                realColumn = N2Values.POINT_TYPE.ordinal();
                break;
            case POINT_ADDRESS:
                comp = getPointAddress();
                realColumn = N2Values.POINT_ADDRESS.ordinal();
                break;
            default:
                return null;
        }
        return new ComparableDisplayedFieldUIComponent(comp, realColumn);
    }

    /**
     * Does nothing unless shouldSave is true. Object number comes from the BACnet editor's object
     * index, property number from BACnetPropertyLookup by the microblock's definition name and
     * selected property text, and index is always PROPERTY_INDEX.
     */
    public void postProcess(boolean shouldSave) {
        if (shouldSave) {
            int objectIndex = baCnetDisplayedFieldUIEditor.getBACnetObjectIndex();
            n2MetaPropertiesEditor.getObjectNumber().setValue(Integer.toString(objectIndex));
            String propertyName = baCnetDisplayedFieldUIEditor.getSelectedPropertyAsString();
            int propertyNumber = BACnetPropertyLookup.lookup(microblockWithLogicList.getMicroblock().getDefinitionName(), propertyName);
            n2MetaPropertiesEditor.getProperty().setValue(Integer.toString(propertyNumber));
            n2MetaPropertiesEditor.getIndex().setValue(Integer.toString(PROPERTY_INDEX));
            String defaultValue = getDefaultValue().getDisplayedField().getValue();
            // The default value must parse as an integer; anything else, such as "2.5", an empty
            // string or null, is replaced with "0".
            try {
                Integer.valueOf(defaultValue);
            } catch (NumberFormatException e) {
                defaultValue = "0";
            }
            n2MetaPropertiesEditor.getValue().setValue(defaultValue);
            // The flag passed to save is true only when the meta editor is assigned and the lookup
            // returned 0 or more; a -1 result makes it false.
            n2MetaPropertiesEditor.save(n2MetaPropertiesEditor.isAssigned() && (propertyNumber > -1));
        }
    }

    public N2MetaPropertiesEditor getN2MetaPropertiesEditor() {
        return n2MetaPropertiesEditor;
    }

    public BACnetDisplayedFieldUIEditor getBaCnetDisplayedFieldUIEditor() {
        return baCnetDisplayedFieldUIEditor;
    }

    /**
     * setSelectedChoiceIndex parses "0" as combo index 0 and, unless that equals SELECT.value(),
     * selects it and adds an undo step. The address is emptied without an update on its component,
     * and the final update re-syncs the combo from the stored field.
     */
    public void clear() {
        n2PointTypeUIComponent.setSelectedChoiceIndex("0");
        getPointAddress().getDisplayedField().setValue("");
        n2PointTypeUIComponent.update();
    }

    /**
     * Stores "1" or "0", the same strings N2PointAddressBuilder tests for an enabled row, then
     * updates the component to show it.
     */
    public void setEnabled(boolean enabled) {
        getEnable().getDisplayedField().setValue(enabled ? "1" : "0");
        enableComponent.update();
    }

    /**
     * Pushes the stored field values back into the three N2 components; the BACnet components are
     * left to their own editor.
     */
    public void refreshAll() {
        n2PointTypeUIComponent.update();
        enableComponent.update();
        pointAddressComponent.update();
    }

    /**
     * Combo box bound to the meta editor's point type field. Items are every N2PointType in enum
     * order, so combo index equals ordinal, which setSelectedIndex calls and the mementos rely on,
     * while the field itself stores the type's value().
     */
    private class N2PointTypeUIComponent extends AbstractDisplayedFieldUIComponent implements ChoiceUIComponent {
        private JComboBox pointTypeCombo = new JComboBox();
        private PropertyDisplayedField pointTypeField;
        private ActionListener actionListener;

        public N2PointTypeUIComponent() {
            super(N2DisplayedFieldUIEditor.this.languageInfo, null, null);
        }

        protected void setupUI() {
            for (N2PointType pointType : N2PointType.values()) {
                pointTypeCombo.addItem(pointType);
            }

            pointTypeField = n2MetaPropertiesEditor.getPointType();
            String pointTypeStr = pointTypeField.getValue();
            // A null or blank stored value leaves the combo on its first item; a non-numeric one
            // makes Integer.valueOf throw, and a number getType does not resolve leaves the
            // selection unchanged.
            if (pointTypeStr != null && pointTypeStr.trim().length() > 0) {
                Integer pointValue = Integer.valueOf(pointTypeStr);
                N2PointType n2PointType = N2PointType.getType(pointValue);
                if (n2PointType != null) {
                    pointTypeCombo.setSelectedIndex(n2PointType.ordinal());
                }
            }
            // The listener is attached only after the combo is filled and the stored type
            // selected, so building the combo adds nothing to the undo list.
            actionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (pointTypeCombo.getSelectedIndex() >= 0) {
                        N2PointType newPointType = (N2PointType) pointTypeCombo.getSelectedItem();
                        // An empty field counts as the first item, as in setupUI. Otherwise the field
                        // must hold a number that getType recognises, or the parse or
                        // previousPointType.ordinal() fails.
                        String previousStr = pointTypeField.getValue();
                        N2PointType previousPointType = (previousStr == null || previousStr.trim().length() == 0)
                                ? (N2PointType) pointTypeCombo.getItemAt(0)
                                : N2PointType.getType(Integer.valueOf(previousStr));
                        // The previous type above is read before this write, since afterwards the
                        // field holds the new value.
                        setN2PointType(pointTypeField, newPointType.value());
                        undoList.add(new N2PointTypeMemento(previousPointType.ordinal(), newPointType.ordinal(), previousPointType.toString(), newPointType.toString()));
                    }
                }
            };
            pointTypeCombo.addActionListener(actionListener);
        }

        /**
         * A null value leaves the field as it was.
         */
        public void setN2PointType(DisplayedField pointTypeField, Integer value) {
            if (value == null) {
                return;
            }
            pointTypeField.setValue(value.toString());
        }

        /**
         * Returns null when the combo has no selection, otherwise the selected type's display
         * text.
         */
        public String getSelectedChoiceText() {
            Object object = pointTypeCombo.getSelectedItem();
            if (object == null) {
                return null;
            } else {
                return object.toString();
            }
        }

        /**
         * Accepts either a number, used directly as the combo index rather than as a point-type
         * value, or an item's display text resolved by getIndexFromDisplayValue. A result equal to
         * SELECT.value() means no match and changes nothing; any other index is applied without
         * firing the listener and recorded as one undo step.
         */
        public void setSelectedChoiceIndex(String theValue) {
            int newIndex;
            try {
                newIndex = Integer.valueOf(theValue);
            } catch (NumberFormatException e) {
                newIndex = getIndexFromDisplayValue(theValue);
            }
            if (newIndex != N2PointType.SELECT.value()) {
                int previousIndex = pointTypeCombo.getSelectedIndex();
                N2PointType previous = (N2PointType)pointTypeCombo.getSelectedItem();
                N2PointType current = setIndexAndValue(newIndex);
                undoList.add(new N2PointTypeMemento(previousIndex, current.ordinal(), previous.toString(), current.toString()));
            }
        }

        /**
         * Linear scan comparing each item's toString with the text; the first match wins.
         */
        private int getIndexFromDisplayValue(String value) {
            for (int i = 0; i < pointTypeCombo.getItemCount(); i++) {
                N2PointType n2PointType = (N2PointType) pointTypeCombo.getItemAt(i);
                if (n2PointType.toString().equals(value)) {
                    return i;
                }
            }
            // no item shows this text
            return N2PointType.SELECT.value();
        }

        private N2PointType setIndexAndValue(int newIndex) {
            // Removing the listener keeps this programmatic selection from writing the field and
            // adding a second memento; callers handle undo themselves.
            pointTypeCombo.removeActionListener(actionListener);
            pointTypeCombo.setSelectedIndex(newIndex);
            pointTypeCombo.addActionListener(actionListener);
            N2PointType current = (N2PointType) pointTypeCombo.getSelectedItem();
            // If nothing ends up selected, current is null, SELECT.value() is stored in the field
            // and null is returned.
            setN2PointType(pointTypeField, (current == null) ? N2PointType.SELECT.value() : current.value());
            return current;
        }

        public DisplayedField getDisplayedField() {
            return pointTypeField;
        }

        /**
         * Ignored: the component stays bound to the meta editor's point type field.
         */
        public void setDisplayedField(DisplayedField displayedField) {
        }

        /**
         * Pushes the stored value back into the combo without firing the listener. An empty stored
         * value selects the first item; any other value must parse and resolve through getType, or
         * this throws.
         */
        public void update() {
            pointTypeCombo.removeActionListener(actionListener);
            String typeStr = pointTypeField.getValue();
            if (typeStr == null || typeStr.trim().length() == 0) {
                pointTypeCombo.setSelectedIndex(0);
            } else {
                int typeValue = Integer.valueOf(typeStr);
                N2PointType pointType = N2PointType.getType(typeValue);
                pointTypeCombo.setSelectedIndex(pointType.ordinal());
                // Writes the resolved type's own value back into the field.
                setN2PointType(pointTypeField, pointType.value());
            }
            pointTypeCombo.addActionListener(actionListener);
        }

        public JComponent getComponent() {
            return pointTypeCombo;
        }

        public void finished() {
            // do nothing.
        }

        public void setFocus() {
            // do nothing.
        }

        public void setEditable(boolean editable) {
            pointTypeCombo.setEditable(editable);
        }

        public Object getActualUIObject() {
            return pointTypeCombo;
        }

        public void highlight(boolean isHighlighted, Color highlightColor) {
            // do nothing;
        }

        public void setDefinitionMode(SelectionListener selectionListener) {
            // do nothing
        }
    }

    /**
     * Undo step for a point type change, holding combo indices (ordinals) for restoring and
     * display names for the description.
     */
    private class N2PointTypeMemento implements Memento {
        int previousValue;
        int newValue;
        private String previousName;
        private String newName;
        private N2PointTypeMemento(int previousValue, int newValue, String previousName, String newName) {
            this.previousValue = previousValue;
            this.newValue = newValue;
            this.previousName = previousName;
            this.newName = newName;
        }

        /**
         * Selects the earlier index without firing the listener, then adds the swapped memento to
         * the given list, so restoring that one returns to newValue.
         */
        public void restore(UndoList undoList, Modifiable modifiable) {
            n2PointTypeUIComponent.setIndexAndValue(previousValue);
            undoList.add(new N2PointTypeMemento(newValue, previousValue, newName, previousName));
        }
        
        public String getDescription(LanguageInfo languageInfo) {
            // The names go to getText in order, previous first and new second.
            return languageInfo.getText("Changed_N2_Point_Type_from_0_to_1", new Object[]{previousName,newName});
        }
    }
}
