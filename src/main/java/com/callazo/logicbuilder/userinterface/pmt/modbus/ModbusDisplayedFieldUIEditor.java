/*
 * Builds one Modbus row of a points table by reusing the wrapped BACnet row editor for the BACnet
 * columns and adding its own components for enable, register type, register number and float flag.
 * getUIComponent maps a column index onto these components, and postProcess copies BACnet object
 * and property data into the Modbus meta-properties before saving them. The register type column
 * is an inner combo box component that keeps two stored fields in step: the register type value
 * and the float flag. Each change made through it pushes a ModbusRegisterTypeMemento onto the
 * shared undo list, and undoing one pushes the reverse change.
 */
package com.callazo.logicbuilder.userinterface.pmt.modbus;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.pmt.ModbusRegisterType;
import com.callazo.green.toolscommon.properties.swing.fields.components.BetterSizedComboBox;
import com.callazo.logicbuilder.foundation.BACnetPropertyLookup;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.ModbusValues;
import com.callazo.logicbuilder.foundation.pmt.editors.ModbusMetaPropertiesEditor;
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

import javax.swing.JComponent;

public class ModbusDisplayedFieldUIEditor extends AbstractDisplayedFieldUIEditor {
    /**
     * Supplies the BACnet columns, the object index and the selected property name, so this row
     * and the BACnet editor share those components rather than copying them.
     */
    private BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor;
    /**
     * Holds the stored Modbus fields (enabled, register type, register number, float flag, object,
     * property, index, value) that the components below read and write.
     */
    private ModbusMetaPropertiesEditor modbusMetaPropertiesEditor;
    private ModbusRegisterTypeUIComponent modbusRegisterTypeUIComponent;
    //index value always written for the property
    private static final int PROPERTY_INDEX = 0;
    private DisplayedFieldUIComponent enableComponent;
    private DisplayedFieldUIComponent registerNumberComponent;
    private DisplayedFieldUIComponent isFloatComponent;

    public ModbusDisplayedFieldUIEditor(MicroblockWithLogicList microblock,
                                        MicroblockInstanceDisplayedFieldEditor fieldEditor,
                                        SwingDisplayedFieldUIComponentFactory factory,
                                        LanguageInfo languageInfo,
                                        BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor,
                                        ModbusMetaPropertiesEditor modbusMetaPropertiesEditor,
                                        UndoList undoList) {
        super(microblock, languageInfo, fieldEditor, factory, undoList);
        // The inner register type component reads modbusMetaPropertiesEditor through the outer
        // instance, so both wrapped editors are assigned before it is created and initialized.
        this.baCnetDisplayedFieldUIEditor = baCnetDisplayedFieldUIEditor;
        this.modbusMetaPropertiesEditor = modbusMetaPropertiesEditor;
        this.modbusRegisterTypeUIComponent = new ModbusRegisterTypeUIComponent();
        this.modbusRegisterTypeUIComponent.initialize();
        init();
    }

    /**
     * Enable and register number edits are recorded as undo steps under the given text keys. The
     * float flag gets a plain component because its value is written together with the register
     * type, and the register type memento covers both.
     */
    private void init() {
        enableComponent = createUndoableDisplayFieldUI(fieldEditor,
                modbusMetaPropertiesEditor.getEnabled().getPropertyPath(),
                "pmt-set-enabled");
        registerNumberComponent = createUndoableDisplayFieldUI(fieldEditor,
                modbusMetaPropertiesEditor.getRegisterNumber().getPropertyPath(),
                "Changed_MODBUS_Register_Number_from_0_to_1");
        isFloatComponent = createDisplayFieldUI(fieldEditor,
                modbusMetaPropertiesEditor.getIsFloat().getPropertyPath());
    }

    /**
     * These getters pass the BACnet columns through to the wrapped BACnet editor, so every BACnet
     * column of this row is that editor's own component.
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

    /**
     * The four Modbus columns below return this editor's own components, created in init() and the
     * constructor.
     */
    public DisplayedFieldUIComponent getEnable() {
        return enableComponent;
    }

    public DisplayedFieldUIComponent getRegisterType() {
        return modbusRegisterTypeUIComponent;
    }

    public DisplayedFieldUIComponent getRegisterNumber() {
        return registerNumberComponent;
    }

    public DisplayedFieldUIComponent getIsFloat() {
        return isFloatComponent;
    }

    /**
     * Return the UI component by column for this row
     *
     * @param column - zero based index
     * @return the ui component for the column
     */
    @Override
    public ComparableDisplayedFieldUIComponent getUIComponent(final int column) {
        // The column index must lie within ModbusValues.values(), or the array access throws. An
        // enum constant with no case below makes the method return null. realColumn is always the
        // ordinal of the matched constant, so a request for the ENABLE column returns
        // enableComponent paired with ENABLE.ordinal().
        ModbusValues theColumn = ModbusValues.values()[column];
        DisplayedFieldUIComponent uiComponent;
        int realColumn;
        switch (theColumn) {
            case ROW_ID:
                uiComponent = getRowID();
                realColumn = ModbusValues.ROW_ID.ordinal();
                break;
            case DISPLAY_NAME:
                uiComponent = getDisplayName();
                realColumn = ModbusValues.DISPLAY_NAME.ordinal();
                break;
            case READ_ONLY:
                uiComponent = getReadOnly();
                realColumn = ModbusValues.READ_ONLY.ordinal();
                break;
            case UNITS:
                uiComponent = getUnits();
                realColumn = ModbusValues.UNITS.ordinal();
                break;
            case DEFAULT_VALUE:
                uiComponent = getDefaultValue();
                realColumn = ModbusValues.DEFAULT_VALUE.ordinal();
                break;
            case OBJECT_NAME:
                uiComponent = getObjectName();
                realColumn = ModbusValues.OBJECT_NAME.ordinal();
                break;
            case OBJECT_TYPE:
                uiComponent = getObjectType();
                realColumn = ModbusValues.OBJECT_TYPE.ordinal();
                break;
            case BACNET_PROPERTY:
                uiComponent = getBACnetProperty();
                realColumn = ModbusValues.BACNET_PROPERTY.ordinal();
                break;
            case ENABLE:
                uiComponent = getEnable();
                realColumn = ModbusValues.ENABLE.ordinal();
                break;
            case REGISTER_TYPE:
                uiComponent = getRegisterType();
                realColumn = ModbusValues.REGISTER_TYPE.ordinal();
                break;
            case REGISTER_NUMBER:
                uiComponent = getRegisterNumber();
                realColumn = ModbusValues.REGISTER_NUMBER.ordinal();
                break;
            case IS_FLOAT:
                uiComponent = getIsFloat();
                realColumn = ModbusValues.IS_FLOAT.ordinal();
                break;
            default:
                return null;
        }
        return new ComparableDisplayedFieldUIComponent(uiComponent, realColumn);
    }

    @Override
    public void postProcess(boolean shouldSave) {
        // Nothing is written unless the caller asks for a save.
        if (shouldSave) {
            int objectIndex = baCnetDisplayedFieldUIEditor.getBACnetObjectIndex();
            modbusMetaPropertiesEditor.getObjectNumber().setValue(Integer.toString(objectIndex));
            String propertyName = baCnetDisplayedFieldUIEditor.getSelectedPropertyAsString();
            // The BACnet property is chosen by name in the BACnet editor and converted here to a
            // number for this microblock's definition. A result of -1 still gets stored, but it
            // turns the save flag below to false.
            int propertyNumber = BACnetPropertyLookup.lookup(microblockWithLogicList.getMicroblock().getDefinitionName(), propertyName);
            modbusMetaPropertiesEditor.getProperty().setValue(Integer.toString(propertyNumber));
            modbusMetaPropertiesEditor.getIndex().setValue(Integer.toString(PROPERTY_INDEX));
            // The default value must parse as an integer, or "0" is stored in its place. For
            // example, "12" is kept, while "abc" or a null value becomes "0", because
            // Integer.valueOf throws NumberFormatException for both.
            String defaultValue = getDefaultValue().getDisplayedField().getValue();
            try {
                Integer.valueOf(defaultValue);
            } catch (NumberFormatException e) {
                defaultValue = "0";
            }
            modbusMetaPropertiesEditor.getValue().setValue(defaultValue);
            // The save is flagged only when the meta-properties are assigned and the property
            // lookup found a number, meaning it returned 0 or more.
            modbusMetaPropertiesEditor.save(modbusMetaPropertiesEditor.isAssigned() && propertyNumber > -1);
        }
    }

    public BACnetDisplayedFieldUIEditor getBaCnetDisplayedFieldUIEditor() {
        return baCnetDisplayedFieldUIEditor;
    }

    /**
     * A null value leaves the stored register type as it was, so callers can pass an unmapped
     * result without clearing the field.
     */
    public void setModbusRegisterType(final DisplayedField pointTypeField, final String value) {
        if (value == null) {
            return;
        }
        pointTypeField.setValue(value);
    }

    @Override
    public void clear() {
        // Passes through setSelectedChoiceIndex, so the register type reset follows that method's
        // rules and may add an undo step. update() then redraws the combo box from the stored
        // fields.
        modbusRegisterTypeUIComponent.setSelectedChoiceIndex("0");
        getRegisterNumber().getDisplayedField().setValue("");
        modbusRegisterTypeUIComponent.update();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // The enable field stores "1" or "0". This is the string that ModbusRegisterNumberBuilder
        // compares against "1" to decide whether a row gets a register number.
        getEnable().getDisplayedField().setValue(enabled ? "1" : "0");
        enableComponent.update();
    }

    @Override
    public void refreshAll() {
        // Each component re-reads its stored field, so call this after the meta-properties have
        // been changed outside these components.
        modbusRegisterTypeUIComponent.update();
        enableComponent.update();
        registerNumberComponent.update();
        isFloatComponent.update();
    }

    public ModbusMetaPropertiesEditor getModbusMetaPropertiesEditor() {
        return modbusMetaPropertiesEditor;
    }

    /**
     * Shows the register type as a combo box of every ModbusRegisterType, in enum order, so a
     * combo index always equals the enum ordinal. Both the mementos and update() rely on that
     * equality.
     */
    public class ModbusRegisterTypeUIComponent extends AbstractDisplayedFieldUIComponent implements ChoiceUIComponent {

        private BetterSizedComboBox registerTypeCombo;
        private PropertyDisplayedField registerTypeField;
        private ActionListener actionListener;

        public ModbusRegisterTypeUIComponent() {
            // The super constructor gets no displayed field, because this component always works
            // on the register type field of the meta-properties editor.
            super(ModbusDisplayedFieldUIEditor.this.languageInfo, null, null);
            this.registerTypeCombo = new BetterSizedComboBox();
        }

        /**
         * Initializes the  component
         */
        @Override
        protected void setupUI() {
            // Items are added in values() order, which keeps each combo index equal to the ordinal
            // of its ModbusRegisterType.
            for (ModbusRegisterType pointType : ModbusRegisterType.values()) {
                registerTypeCombo.addItem(pointType);
            }
            registerTypeField = modbusMetaPropertiesEditor.getRegisterType();
            String pointTypeStr = registerTypeField.getValue();
            String floatStr = modbusMetaPropertiesEditor.getIsFloat().getValue();
            // The stored float flag must hold an integer string, or parseInt throws here. The type
            // is only looked up when a register type is stored, and a pair that maps to no type
            // leaves the default selection unchanged.
            int isFloat = Integer.parseInt(floatStr);
            if (pointTypeStr != null && pointTypeStr.trim().length() > 0) {
                Integer typeValue = Integer.valueOf(pointTypeStr);
                ModbusRegisterType registerType = ModbusRegisterType.getType(typeValue, isFloat);
                if (registerType != null) {
                    registerTypeCombo.setSelectedIndex(registerType.ordinal());
                }
            }
            //This should happen after the refresh data as it fires an event that is acted on
            actionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Selecting index 0 writes nothing and records no undo step. Only the later
                    // entries change the stored fields.
                    if (registerTypeCombo.getSelectedIndex() > 0) {
                        ModbusRegisterType newType = (ModbusRegisterType) registerTypeCombo.getSelectedItem();
                        String previousStr = registerTypeField.getValue();
                        Integer previousIsFloat = Integer.valueOf(getIsFloat().getDisplayedField().getValue());
                        // The previous type is derived from the stored field values before they
                        // are overwritten, so the memento can restore it. An empty stored type
                        // counts as SELECT.
                        ModbusRegisterType previousType = ModbusRegisterType.SELECT;
                        if (previousStr != null && previousStr.trim().length() > 0) {
                            Integer previousValue = Integer.valueOf(previousStr);
                            previousType = ModbusRegisterType.getType(previousValue, previousIsFloat);
                        }
                        // Writes both the numeric register value and the float flag of the new
                        // type, so the pair can later be mapped back to this same type by getType.
                        setModbusRegisterType(registerTypeField, Integer.toString(newType.value()));
                        getIsFloat().getDisplayedField().setValue(Integer.toString(newType.getFloatFlag()));
                        // The memento stores combo indexes, which equal the enum ordinals, along
                        // with the display names used in the undo description.
                        ModbusDisplayedFieldUIEditor.this.undoList.add(new ModbusRegisterTypeMemento(previousType.ordinal(),
                                newType.ordinal(),
                                previousType.toString(),
                                newType.toString()));
                    }
                }
            };
            registerTypeCombo.addActionListener(actionListener);
        }


        /**
         * get the display field Value as a choice
         *
         * @return the text from the display field constraint
         */
        @Override
        public java.lang.String getSelectedChoiceText() {
            // Returns the display text of the selected ModbusRegisterType, or null when nothing is
            // selected.
            java.lang.Object object = registerTypeCombo.getSelectedItem();
            if (object == null) {
                return null;
            }
            return object.toString();
        }


        /**
         * set the selected choice from an index or a display value
         *
         * @param value the index or the display text of the choice
         */
        @Override
        public void setSelectedChoiceIndex(final java.lang.String value) {
            // The value is read as a number first. Text that does not parse is instead looked up
            // as a display name.
            int newIndex;
            try {
                newIndex = Integer.valueOf(value);
            } catch (NumberFormatException e) {
                newIndex = getIndexFromDisplayValue(value);
            }
            // A result equal to SELECT.value() changes nothing and adds no undo step. This covers
            // display text that matches no entry, because getIndexFromDisplayValue returns that
            // value when nothing matches.
            if (newIndex != ModbusRegisterType.SELECT.value()) {
                int previousIndex = registerTypeCombo.getSelectedIndex();
                ModbusRegisterType previous = (ModbusRegisterType) registerTypeCombo.getSelectedItem();
                ModbusRegisterType current = setIndexAndValue(newIndex);
                ModbusDisplayedFieldUIEditor.this.undoList.add(new ModbusRegisterTypeMemento(previousIndex,
                        current.ordinal(), previous.toString(), current.toString()));
            }
        }

        /**
         * Matches on the toString text of each item and returns the first matching index. When
         * nothing matches, it returns SELECT.value(), which the caller treats as "no change".
         */
        private int getIndexFromDisplayValue(String value) {
            for (int i = 0; i < registerTypeCombo.getItemCount(); i++) {
                ModbusRegisterType registerType = (ModbusRegisterType) registerTypeCombo.getItemAt(i);
                if (registerType.toString().equals(value)) {
                    return i;
                }
            }
            return ModbusRegisterType.SELECT.value();
        }

        private ModbusRegisterType setIndexAndValue(int newIndex) {
            // The listener is detached while the index is set, so this programmatic selection does
            // not also run actionPerformed and push a second undo entry. The memento's restore
            // relies on this too.
            registerTypeCombo.removeActionListener(actionListener);
            registerTypeCombo.setSelectedIndex(newIndex);
            registerTypeCombo.addActionListener(actionListener);
            ModbusRegisterType modbusRegisterType = (ModbusRegisterType) registerTypeCombo.getSelectedItem();
            // The value and float flag are written from the newly selected item, so the stored
            // pair stays consistent with the combo box.
            setModbusRegisterType(registerTypeField, Integer.toString(modbusRegisterType.value()));
            getIsFloat().getDisplayedField().setValue(Integer.toString(modbusRegisterType.getFloatFlag()));
            return modbusRegisterType;
        }

        /**
         * get the display field that is being used by the UI component
         *
         * @return the DisplayedField for the UI component
         */
        @Override
        public DisplayedField getDisplayedField() {
            // Only the register type field is exposed here, even though the float flag is written
            // along with it.
            return registerTypeField;
        }


        /**
         * the register type field is fixed, so the given displayed field is ignored
         *
         * @param displayedField the displayed field
         */
        @Override
        public void setDisplayedField(DisplayedField displayedField) {

        }


        @Override
        public void update() {
            // The listener is detached so that re-selecting from stored data records no undo step.
            // It is re-attached at the end.
            registerTypeCombo.removeActionListener(actionListener);
            // An empty stored register type selects the first entry, as in setupUI. Otherwise both
            // stored fields must hold integer strings, and their pair must map to a type, since
            // type.ordinal() is called without a null check.
            String registerStr = registerTypeField.getValue();
            if (registerStr == null || registerStr.trim().length() == 0) {
                registerTypeCombo.setSelectedIndex(0);
            } else {
                int registerValue = Integer.valueOf(registerStr);
                int isFloat = Integer.parseInt(getIsFloat().getDisplayedField().getValue());
                ModbusRegisterType type = ModbusRegisterType.getType(registerValue, isFloat);
                int selectedIndex = type.ordinal();
                registerTypeCombo.setSelectedIndex(selectedIndex);
                // Writes the value back in its parsed form, so a stored "03" becomes "3". A null
                // is never passed here, so the field is always written.
                ModbusDisplayedFieldUIEditor.this.setModbusRegisterType(registerTypeField, Integer.toString(registerValue));
            }
            registerTypeCombo.addActionListener(actionListener);
        }


        /**
         * get the UI component for this property
         *
         * @return the register type combo box
         */
        @Override
        public JComponent getComponent() {
            return registerTypeCombo;
        }


        /**
         * Required by the component interface. Nothing needs finishing or focusing for this combo
         * box, so both bodies are empty.
         */
        public void finished() {
        }


        public void setFocus() {
        }


        /**
         * Sets whether the combo box accepts typed text.
         */
        public void setEditable(final boolean editable) {
            registerTypeCombo.setEditable(editable);
        }


        /**
         * Returns the same combo box as getComponent.
         */
        public java.lang.Object getActualUIObject() {
            return registerTypeCombo;
        }


        @Override
        public void setDefinitionMode(SelectionListener selectionListener) {

        }

        @Override
        public void highlight(boolean isHighlighted, Color unassignedPropertyBackground) {
            //don't highlight;
        }
    }

    /**
     * Records one register type change as two combo indexes (equal to the enum ordinals) and their
     * display names.
     */
    private class ModbusRegisterTypeMemento implements Memento {
        int previousValue, newValue;
        private String previousName, newName;

        private ModbusRegisterTypeMemento(final int previousValue, final int newValue, final String previousName, final String newName) {
            this.previousValue = previousValue;
            this.newValue = newValue;
            this.previousName = previousName;
            this.newName = newName;

        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            // Selection goes through setIndexAndValue, which updates both stored fields without
            // firing the combo listener. The reverse memento, with the values and names swapped,
            // is then added to the given undo list, so the next undo changes the selection back.
            modbusRegisterTypeUIComponent.setIndexAndValue(previousValue);
            undoList.add(new ModbusRegisterTypeMemento(newValue, previousValue, newName, previousName));
        }

        public String getDescription(LanguageInfo languageInfo) {
            // The text key takes the old and new display names as its two arguments, in that
            // order.
            return languageInfo.getText("Changed_MODBUS_Register_Type_from_0_to_1", new Object[]{previousName,
                    newName});
        }
    }


}
