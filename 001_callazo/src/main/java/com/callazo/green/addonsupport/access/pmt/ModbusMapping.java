package com.callazo.green.addonsupport.access.pmt;

/**
 * A Modbus protocol mapping.
 */
public interface ModbusMapping extends ElementMapping {
}
