package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.common.foundation.pmt.ModbusRegisterType;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;

/**
 * The register type of a Modbus protocol mapping.
 */
public final class ModbusRegisterTypeField {
    /**
     * ConcurrentHashMap.computeIfAbsent is atomic per key, so concurrent first calls for one value
     * still yield a single instance. Fields can be compared with ==.
     */
    private static final Map<ModbusRegisterType, ModbusRegisterTypeField> FIELDS = new ConcurrentHashMap<>();

    @NotNull
    private final ModbusRegisterType value;

    private ModbusRegisterTypeField(@NotNull ModbusRegisterType value) {
        this.value = value;
    }

    /**
     * @param value a value of the protocol mapping data
     * @return the field for that value (one instance per value)
     */
    @NotNull
    public static ModbusRegisterTypeField getModbusRegisterTypeField(@NotNull ModbusRegisterType value) {
        return FIELDS.computeIfAbsent(value, ModbusRegisterTypeField::new);
    }

    /**
     * @return the value of the protocol mapping data
     */
    @NotNull
    public ModbusRegisterType getRegisterType() {
        return value;
    }

    /**
     * @return the name of the value
     */
    @NotNull
    public String name() {
        // Uses the ModbusRegisterType's own toString.
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return name();
    }
}
