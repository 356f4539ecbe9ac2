package com.callazo.logicbuilder.userinterface.pmt.modbus;

import com.callazo.logicbuilder.userinterface.pmt.DisplayedFieldTableCellEditor;

/**
 * Cell editor of this protocol's mapping table.
 */
public class ModbusTableCellEditor extends DisplayedFieldTableCellEditor
{
}
