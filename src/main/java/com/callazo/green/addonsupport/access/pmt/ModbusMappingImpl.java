/*
 * Wraps a core Modbus mapping record so add-on code can read and change it through a shared
 * context. Before each read or write, the wrapped instance's context node goes through the
 * context's read or write check-and-convert step, and the result is stored back on the instance.
 * The BACnet property wrapper and the register type are built once in the constructor. The
 * register type is cached and changes only through setRegisterType. Core expression failures
 * during writes are rethrown as unchecked system exceptions that carry the attempted value.
 */
package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.pmt.IModbusMapping;
import com.callazo.green.core.pmt.ModbusMappingInstance;

import org.jetbrains.annotations.NotNull;

public class ModbusMappingImpl implements ModbusMapping {

    private final Context context;
    private final IModbusMapping modbusMapping;
    private final BACnetProperty baCnetProperty;
    /**
     * Cached register type. getRegisterType never rereads it from the core mapping, so it holds
     * the constructor's value or the value from the last successful setRegisterType.
     */
    private ModbusRegisterTypeField registerTypeField;

    ModbusMappingImpl(Context context, IModbusMapping modbusMapping) {
        this.context = context;
        this.modbusMapping = modbusMapping;
        baCnetProperty = new BACnetPropertyImpl(context, modbusMapping.getBACnetProperty());
        registerTypeField = ModbusRegisterTypeField.getModbusRegisterTypeField(modbusMapping.getRegisterType());
    }

    /**
     * Casts the wrapped mapping to the concrete instance, so any mapping that is not a
     * ModbusMappingInstance fails here with a ClassCastException. The instance's context node is
     * then replaced by the context's read-converted node, so the getters work on that node.
     */
    private IModbusMapping mapping() {
        ModbusMappingInstance instance = (ModbusMappingInstance) modbusMapping;
        instance.setModbusContextNode(context.ensureReadAndConvert(instance.getModbusContextNode()));
        return instance;
    }

    /**
     * Write counterpart of mapping(). Every setter goes through it so the context's write check
     * runs before the core value changes.
     */
    private IModbusMapping mappingForWrite() {
        ModbusMappingInstance instance = (ModbusMappingInstance) modbusMapping;
        instance.setModbusContextNode(context.ensureWriteAndConvert(instance.getModbusContextNode()));
        return instance;
    }

    @NotNull
    @Override
    public BACnetProperty getBACnetProperty() {
        return baCnetProperty;
    }

    @Override
    public boolean isEnabled() {
        return mapping().isEnabled();
    }

    @Override
    @NotNull
    public ModbusMapping setEnabled(boolean enabled) {
        try {
            mappingForWrite().setEnabled(enabled);
        } catch (CoreExpressionException e) {
            throw new SystemRuntimeException("Could not set enabled to '" + enabled + "' for the Modbus Mapping. The PMT data is possibly corrupt.", e);
        }
        return this;
    }

    @NotNull
    @Override
    public ModbusRegisterTypeField getRegisterType() {
        return registerTypeField;
    }

    @Override
    @NotNull
    public ModbusMapping setRegisterType(@NotNull ModbusRegisterTypeField registerType) {
        try {
            mappingForWrite().setRegisterType(registerType.getRegisterType());
            // The cache is refreshed only after the core write returns, so a
            // CoreExpressionException leaves the previously cached type in place.
            registerTypeField = ModbusRegisterTypeField.getModbusRegisterTypeField(registerType.getRegisterType());
        } catch (CoreExpressionException e) {
            throw new SystemRuntimeException("Could not set the register type to '" + registerType.name() + "' for the Modbus Mapping. The PMT data is possibly corrupt.", e);
        }
        return this;
    }

    @Override
    public int getRegisterNumber() {
        return mapping().getRegisterNumber();
    }

    @NotNull
    @Override
    public ModbusMapping setRegisterNumber(int registerNumber) {
        // Out-of-range values are rejected before the mapping is touched. For example, 0 or 65536
        // throws IllegalArgumentException, while 1 and 65535 pass through to the write.
        if (registerNumber < 1 || registerNumber > 65535) {
            throw new IllegalArgumentException("register number of " + registerNumber + " is outside of the allowed range [1, 65535]");
        } else {
            try {
                mappingForWrite().setRegisterNumber(registerNumber);
            } catch (CoreExpressionException e) {
                throw new SystemRuntimeException("Could not set the register number to '" + registerNumber + "' for the Modbus Mapping. The PMT data is possibly corrupt.", e);
            }
        }
        return this;
    }

    @Override
    public int isFloat() {
        return mapping().isFloat();
    }

}
