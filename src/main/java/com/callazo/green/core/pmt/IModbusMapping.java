package com.callazo.green.core.pmt;

import com.callazo.green.common.foundation.pmt.ModbusRegisterType;
import com.callazo.green.core.data.CoreExpressionException;

/**
 * Interface for a BACnetProperty mapping element into Modbus.
 * <br>
 * <br> Each element corresponds to either a single register mapping, or a particular register mapping.
 * <br>
 */

public interface IModbusMapping extends Comparable {
    /**
     * Retrieves the BACnetProperty object associated to this model.
     * @return BACnet model
     */
    IBACnetProperty getBACnetProperty();

    /**
     * Returns whether or not this is a Modbus enabled BACnetProperty
     * @return boolean value of the Modbus enable tag for this mapping
     */
    Boolean isEnabled();

    /**
     * Retrieves the register type of this Modbus mapping
     * @return Modbus register type
     */
    ModbusRegisterType getRegisterType();

    /**
     * Retrieves the associated register number of this Modbus mapping
     * @return Modbus register number
     */
    int getRegisterNumber();

    /**
     * Returns an integer denoting if a Modbus register is of the type Float for its associated @ModbusRegisterType
     * @return Register is a double-width 32 bit float type : 1 else 0
     */
    int isFloat();

    /**
     * Sets this Modbus mapping to either enabled or disabled
     * @param isEnabled whether or not this Modbus mapping is a Modbus enabled mapping
     */
    void setEnabled(Boolean isEnabled) throws CoreExpressionException;

    /**
     * Associates this Modbus mapping with a Modbus register type
     * @param registerType the associated Modbus register type for this mapping
     */
    void setRegisterType(ModbusRegisterType registerType) throws CoreExpressionException;

    /**
     * Sets the associated Modbus register number
     * @param registerNumber the associated number for this Modbus mapping
     */
    void setRegisterNumber(int registerNumber) throws CoreExpressionException;
}
