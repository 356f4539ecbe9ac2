/*
 * A Modbus mapping of a location: an enabled flag, a register type and number, and a BACnet
 * property.
 */
package com.callazo.green.addonsupport.access.pmt;

import org.jetbrains.annotations.NotNull;

/**
 * A Modbus protocol mapping.
 */
public interface ModbusMapping {
    BACnetProperty getBACnetProperty();

    boolean isEnabled();

    @NotNull
    ModbusMapping setEnabled(boolean enabled);

    /**
     * ModbusRegisterTypeField keeps one instance per register type, so fields can be compared by
     * identity.
     */
    ModbusRegisterTypeField getRegisterType();

    @NotNull
    ModbusMapping setRegisterType(@NotNull ModbusRegisterTypeField registerType);

    int getRegisterNumber();

    ModbusMapping setRegisterNumber(int registerNumber);

    int isFloat();
}
