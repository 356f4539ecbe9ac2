package com.callazo.logicbuilder.userinterface.pmt.modbus;

import com.callazo.green.common.foundation.pmt.ModbusRegisterType;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.pmt.ModbusValues;
import com.callazo.logicbuilder.userinterface.graphical.properties.ComparableDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills in register types and register numbers for the rows of a Modbus table. Numbers are in the
 * range 1..65535, and are tracked separately for each register type.
 */
public class ModbusRegisterNumberBuilder {
    public void build(List<AbstractDisplayedFieldUIEditor> visibleProperties, int startingBuildValue) {
        HashMap<String, List<Integer>> registerNumbers = new HashMap<String, List<Integer>>();
        //before we build missing numbers, we need to build them from the bacnet types
        buildRegisterTypesFromBACnetObjectTypes(visibleProperties);
        //before we build missing numbers, we need to build a list of used numbers
        buildUsedRegisterNumberList(visibleProperties, registerNumbers);
        //now we can actually build the register numbers we need
        buildMissingRegisterNumbers(visibleProperties, registerNumbers, startingBuildValue);
    }

    private void buildRegisterTypesFromBACnetObjectTypes(final List<AbstractDisplayedFieldUIEditor> visibleProperties) {
        for (AbstractDisplayedFieldUIEditor modbusMappedTableProperty : visibleProperties) {
            ComparableDisplayedFieldUIComponent registerTypeUI = modbusMappedTableProperty.getUIComponent(ModbusValues.REGISTER_TYPE.ordinal());
            DisplayedFieldUIComponent readOnlyUI = modbusMappedTableProperty.getUIComponent(ModbusValues.READ_ONLY.ordinal());
            DisplayedFieldUIComponent enabledUIComponent = modbusMappedTableProperty.getUIComponent(ModbusValues.ENABLE.ordinal());
            String enabled = enabledUIComponent.getDisplayedField().getValue();
            DisplayedField registerTypeField = registerTypeUI.getDisplayedField();
            DisplayedField readOnlyField = readOnlyUI.getDisplayedField();
            boolean readOnly = "R".equalsIgnoreCase(readOnlyField.getValue());
            // Only enabled rows whose type is still -1 get a type derived from the BACnet object
            // type and the read-only flag; a value of "R" in any case counts as read only.
            if("1".equals(enabled) && "-1".equals(registerTypeField.getValue())) {
                String bacnetType = modbusMappedTableProperty.getUIComponent(ModbusValues.OBJECT_TYPE.ordinal()).getDisplayedField().getValue();
                ModbusRegisterType modbusRegisterType = ModbusRegisterType.getModbusRegisterType(bacnetType, readOnly);
                registerTypeField.setValue(Integer.toString(modbusRegisterType.value()));
                ((ModbusDisplayedFieldUIEditor.ModbusRegisterTypeUIComponent)registerTypeUI.getRealDisplayedFieldUIComponent()).setSelectedChoiceIndex(Integer.toString(modbusRegisterType.ordinal()));
                registerTypeUI.update();
            }
        }
    }

    private void buildUsedRegisterNumberList(List<AbstractDisplayedFieldUIEditor> visibleProperties, HashMap<String, List<Integer>> registerNumbers) {
        for (AbstractDisplayedFieldUIEditor modbusMappedTableProperty : visibleProperties) {
            final String registerNumberStr = modbusMappedTableProperty.getUIComponent(ModbusValues.REGISTER_NUMBER.ordinal()).getDisplayedField().getValue();
            final String registerType = modbusMappedTableProperty.getUIComponent(ModbusValues.REGISTER_TYPE.ordinal()).getDisplayedField().getValue();
            String floatStr = modbusMappedTableProperty.getUIComponent(ModbusValues.IS_FLOAT.ordinal()).getDisplayedField().getValue();
            final boolean isFloat = "1".equals(floatStr);
            //get the value as an int it can be -1 as this points aren't written yet
            int registerNumber;
            try {
                registerNumber = Integer.parseInt(registerNumberStr);
            } catch (Exception e) {
                registerNumber = -1;
            }
            // Every row's number is recorded under its type, unparsable numbers as -1. A float
            // also reserves the following number, so a float at 10 occupies both 10 and 11.
            if (("-1".equals(registerType) || registerNumber < 1) && registerNumber > 65535) {
                continue;
            }
            if (registerNumbers.get(registerType) == null) {
                List<Integer> usedNumbers = new ArrayList<Integer>();
                usedNumbers.add(registerNumber);
                //if it is a float we must increment the next register
                if (isFloat) {
                    usedNumbers.add(registerNumber + 1);
                }
                registerNumbers.put(registerType, usedNumbers);
            } else {
                List<Integer> usedNumbers = registerNumbers.get(registerType);
                usedNumbers.add(registerNumber);
                //if it is a float we must increment the next register
                if (isFloat) {
                    usedNumbers.add(registerNumber + 1);
                }
            }
        }
    }

    private void buildMissingRegisterNumbers(List<AbstractDisplayedFieldUIEditor> visibleProperties, HashMap<String, List<Integer>> registerNumbers, int startingBuildValue) {
        for (AbstractDisplayedFieldUIEditor modbusMappedTableProperty : visibleProperties) {
            //first check it is enabled, no point spending time on ones that are not selected
            DisplayedFieldUIComponent enabledUIComponent = modbusMappedTableProperty.getUIComponent(ModbusValues.ENABLE.ordinal());
            String enabled = enabledUIComponent.getDisplayedField().getValue();
            if ("1".equals(enabled)) {
                DisplayedFieldUIComponent registerNumberUIComponent = modbusMappedTableProperty.getUIComponent(ModbusValues.REGISTER_NUMBER.ordinal());
                final String registerNumberStr = registerNumberUIComponent.getDisplayedField().getValue();
                final String registerType = modbusMappedTableProperty.getUIComponent(ModbusValues.REGISTER_TYPE.ordinal()).getDisplayedField().getValue();
                String floatStr = modbusMappedTableProperty.getUIComponent(ModbusValues.IS_FLOAT.ordinal()).getDisplayedField().getValue();
                final boolean isFloat = "1".equals(floatStr);
                //get the value as an int it can be -1 as this points aren't written yet
                int registerNumber;
                try {
                    registerNumber = Integer.parseInt(registerNumberStr);
                } catch (Exception e) {
                    registerNumber = -1;
                }
                // A number is generated only for enabled rows that have a register type and either
                // no valid number (below 1) or one above 65535.
                if (!"1".equals(enabled) || !(!"-1".equals(registerType) && registerNumber < 1 || registerNumber > 65535)) {
                    continue;
                }
                buildMissingRegisterNumber(registerNumbers, registerNumberUIComponent, registerType, isFloat, startingBuildValue);
            }
        }
    }

    private void buildMissingRegisterNumber(Map<String, List<Integer>> registerNumbers, DisplayedFieldUIComponent registerNumberUIComponent, final String registerType, final boolean isFloat, int startingBuildValue) {
        // The search starts at startingBuildValue, or at 1 when that is below 1, and takes the
        // first number not used by this type (for a float, whose next number is free as well).
        // With 1, 2 and 3 used and a start of 1, the result is 4.
        int counter = startingBuildValue < 1 ? 1 : startingBuildValue;
        List<Integer> integers = registerNumbers.get(registerType);
        if (integers == null) {
            integers = new ArrayList<Integer>();
            registerNumbers.put(registerType, integers);
        }
        while ((integers.contains(counter) || (isFloat && integers.contains(counter + 1))) && counter <= 65535) {
            counter++;
        }
        // When no free number (or pair of numbers, for a float) fits up to 65535, the field is left as it was.
        if (counter + (isFloat ? 1 : 0) <= 65535) {
            //get the UI component and set the register number
            registerNumberUIComponent.getDisplayedField().setValue(Integer.toString(counter));
            //make the display update
            registerNumberUIComponent.update();
            integers.add(counter);
            //if it is a float we must increment the next register
            if (isFloat) {
                // A float reserves the next number as well, so the following search skips it.
                integers.add(counter+1);
            }
        }
    }
}
