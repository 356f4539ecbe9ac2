package com.callazo.green.common.foundation.pmt;

/**
 * The Modbus register types a BACnet value can be mapped to, with the number stored in the protocol
 * mapping data (the reference prefix: 0 coil, 1 discrete input, 3 input register, 4 holding
 * register) and the flag telling that a register pair holds a float. SELECT (-1) is a register not
 * configured yet.
 */
public enum ModbusRegisterType
{
    /**
     * SELECT's value of -1 gives it sortOrder -2, before every real type.
     */
    SELECT(-1, 0, "Select"),
    COIL(0, 0, "Coil"),
    DISCRETE_INPUT(1, 0, "Discrete Input"),
    INPUT_REGISTER(3, 0, "Input Register"),
    INPUT_REGISTER_FLOAT(3, 1, "Input Register (Float)"),
    HOLDING_REGISTER(4, 0, "Holding Register"),
    HOLDING_REGISTER_FLOAT(4, 1, "Holding Register (Float)");

    private final int value;
    private final int floatFlag;
    private final String displayName;

    ModbusRegisterType(int value, int floatFlag, String displayName)
    {
        this.value = value;
        this.floatFlag = floatFlag;
        this.displayName = displayName;
    }

    public int value()
    {
        return value;
    }

    /**
     * @return the rank of the type when mappings are sorted: by register number, the plain form
     *         before the float one
     */
    public int sortOrder()
    {
        // E.g. INPUT_REGISTER is 6, INPUT_REGISTER_FLOAT 7 and HOLDING_REGISTER 8, while COIL is
        // 0.
        return value * 2 + floatFlag;
    }

    /**
     * @return 1 when the register holds a float, else 0
     */
    public int getFloatFlag()
    {
        return floatFlag;
    }

    /**
     * @return the register type of the stored number and float flag (any non-zero flag counts as
     *         float), or null
     */
    public static ModbusRegisterType getType(int value, int isFloat)
    {
        // The flag is normalised, so 2 or -1 count as float just like 1.
        int flag = isFloat != 0 ? 1 : 0;
        for (ModbusRegisterType type : values())
            if (type.value == value && type.floatFlag == flag)
                return type;
        // With no exact match this falls back to the plain value, e.g. (0, 1) gives COIL since
        // coils have no float form. A number with no type, such as 2, gives null.
        for (ModbusRegisterType type : values())
            if (type.value == value)
                return type;
        return null;
    }

    public static ModbusRegisterType getType(int value, boolean isFloat)
    {
        return getType(value, isFloat ? 1 : 0);
    }

    /**
     * @return the register type a BACnet object of the type is mapped to by default: analog
     *         objects to float registers, binary objects to coils or discrete inputs, multi-state
     *         objects to registers; input types when read only, holding types else. SELECT for
     *         other types.
     */
    public static ModbusRegisterType getModbusRegisterType(String bacnetType, boolean readOnly)
    {
        // Read-only objects get input types, as Modbus lets a master write only coils and holding
        // registers. Null or unrecognised types give SELECT.
        switch (BacnetObjectKind.of(bacnetType))
        {
            case ANALOG_INPUT:
            case ANALOG_OUTPUT:
            case ANALOG_VALUE:
                return readOnly ? INPUT_REGISTER_FLOAT : HOLDING_REGISTER_FLOAT;
            case BINARY_INPUT:
            case BINARY_OUTPUT:
            case BINARY_VALUE:
                return readOnly ? DISCRETE_INPUT : COIL;
            case MULTI_STATE:
                return readOnly ? INPUT_REGISTER : HOLDING_REGISTER;
            default:
                return SELECT;
        }
    }

    public String toString()
    {
        return displayName;
    }
}
