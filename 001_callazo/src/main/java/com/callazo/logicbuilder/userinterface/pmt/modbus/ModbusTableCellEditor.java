package com.callazo.logicbuilder.userinterface.pmt.modbus;

// SKELETON-L1
public class ModbusTableCellEditor
{
}
