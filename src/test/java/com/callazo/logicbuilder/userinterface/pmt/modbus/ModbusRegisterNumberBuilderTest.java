package com.callazo.logicbuilder.userinterface.pmt.modbus;

import com.callazo.logicbuilder.foundation.displayedfields.DecoratorDisplayedField;
import com.callazo.logicbuilder.foundation.pmt.ModbusValues;
import com.callazo.logicbuilder.userinterface.graphical.properties.ComparableDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DecoratorComponent;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Building the Modbus register numbers of enabled rows that have a register type but no number: a
 * float takes two numbers in a row, so both must be free and within 1..65535.
 */
class ModbusRegisterNumberBuilderTest
{
    /** A Modbus table row holding plain text cells. */
    private static class Row extends AbstractDisplayedFieldUIEditor
    {
        /**
         * One cell per ModbusValues column, indexed by ordinal. getUIComponent receives that same
         * index.
         */
        private final ComparableDisplayedFieldUIComponent[] cells = new ComparableDisplayedFieldUIComponent[ModbusValues.values().length];

        Row(String registerType, String isFloat, String registerNumber)
        {
            // The base class is given nothing; the builder reaches the cells only through
            // getUIComponent.
            super(null, null, null, null, null);
            for (ModbusValues column : ModbusValues.values())
                cells[column.ordinal()] = new ComparableDisplayedFieldUIComponent(new DecoratorComponent(new DecoratorDisplayedField(null)), column.ordinal());
            set(ModbusValues.ENABLE, "1");
            set(ModbusValues.OBJECT_TYPE, "AV");
            set(ModbusValues.REGISTER_TYPE, registerType);
            set(ModbusValues.IS_FLOAT, isFloat);
            set(ModbusValues.REGISTER_NUMBER, registerNumber);
        }

        private void set(ModbusValues column, String value)
        {
            cells[column.ordinal()].getDisplayedField().setValue(value);
        }

        String registerNumber()
        {
            return cells[ModbusValues.REGISTER_NUMBER.ordinal()].getDisplayedField().getValue();
        }

        @Override
        public ComparableDisplayedFieldUIComponent getUIComponent(int uiIndex)
        {
            return cells[uiIndex];
        }

        @Override
        public void postProcess(boolean firstPass)
        {
        }

        @Override
        public void clear()
        {
        }

        @Override
        public void setEnabled(boolean enabled)
        {
        }

        @Override
        public void refreshAll()
        {
        }
    }

    @Test
    void floatTakesTwoFreeNumbers()
    {
        // input register 2 is used, so a float cannot start at 1; 3 and 4 are free
        Row floatRow = new Row("3", "1", "");
        Row used = new Row("3", "0", "2");
        // Numbering starts at 1. A float needs n and n + 1 free: 1 and 2 collide with the used 2,
        // so does 2 with 3, and 3 with 4 is the first free pair. The row that already has a number
        // keeps it.
        new ModbusRegisterNumberBuilder().build(List.of(floatRow, used), 1);
        assertEquals("3", floatRow.registerNumber());
        assertEquals("2", used.registerNumber());

        // from 65535 on there is no pair of numbers left for a float
        Row last = new Row("4", "1", "");
        // Starting at 65535, a float would need 65535 and 65536, and 65536 is past the top of the
        // range. The cell stays empty.
        new ModbusRegisterNumberBuilder().build(List.of(last), 65535);
        assertEquals("", last.registerNumber());
    }
}
