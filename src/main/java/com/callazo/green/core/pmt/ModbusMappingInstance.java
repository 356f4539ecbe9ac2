/*
 * Maps a BACnet property onto a Modbus register, with four values stored as integer strings under
 * a context node: enabled, register type, register number and float flag. Every getter reads the
 * node live. The register type is decoded from the stored type number together with the float
 * flag. setRegisterType writes both values, so the two stay in step. Mappings sort by register
 * type sort order, then by register number.
 */
package com.callazo.green.core.pmt;

import com.callazo.green.common.foundation.pmt.ModbusRegisterType;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

public class ModbusMappingInstance implements IModbusMapping
{
	private static final String enabledName = "enabled";
	private static final String registerTypeName = "register_type";
	private static final String registerNumberName = "register_number";
	private static final String isFloatName = "is_float";

	private final IBACnetProperty baCnetProperty;
	private CoreNode modbusContextNode;

	/**
	 * Constructor class for IModbusMapping interface implementation.
	 */
	public ModbusMappingInstance(IBACnetProperty baCnetProperty, CoreNode modbusContextNode)
	{
		this.baCnetProperty = baCnetProperty;
		this.modbusContextNode = modbusContextNode;
	}

	/** {@inheritDoc} */
	@Override
	public IBACnetProperty getBACnetProperty()
	{
		return baCnetProperty;
	}

	/** {@inheritDoc} */
	@Override
	public Boolean isEnabled()
	{
		int enabled = PMTUtility.getIntValue(modbusContextNode, enabledName);
		// Only a stored 1 counts as enabled; any other number reads as disabled.
		return (enabled == 1);
	}

	/** {@inheritDoc} */
	@Override
	public ModbusRegisterType getRegisterType()
	{
		int pointType = PMTUtility.getIntValue(modbusContextNode, registerTypeName);
		// The same type number with a different float flag can decode to a different
		// ModbusRegisterType.
		return ModbusRegisterType.getType(pointType, isFloat());
	}

	/** {@inheritDoc} */
	@Override
	public int getRegisterNumber()
	{
		return PMTUtility.getIntValue(modbusContextNode, registerNumberName);
	}

	/** {@inheritDoc} */
	@Override
	public int isFloat()
	{
		return PMTUtility.getIntValue(modbusContextNode, isFloatName);
	}

	/** {@inheritDoc} */
	@Override
	public void setEnabled(Boolean isEnabled) throws CoreExpressionException
	{
		String enabled = isEnabled ? "1" : "0";
		modbusContextNode.evalToNode(enabledName).setValueString(enabled);
	}

	/** {@inheritDoc} */
	@Override
	public void setRegisterType(ModbusRegisterType registerType) throws CoreExpressionException
	{
		String value = String.valueOf(registerType.value());
		modbusContextNode.evalToNode(registerTypeName).setValueString(value);
		// Written after the type, so that a later getRegisterType decodes the new type with its
		// matching flag instead of a stale one.
		setIsFloat(registerType.getFloatFlag());
	}

	/** {@inheritDoc} */
	@Override
	public void setRegisterNumber(int registerNumber) throws CoreExpressionException
	{
		String value = String.valueOf(registerNumber);
		modbusContextNode.evalToNode(registerNumberName).setValueString(value);
	}

	/**
	 * Private, so the float flag changes only through setRegisterType.
	 */
	private void setIsFloat(int isFloat) throws CoreExpressionException
	{
		String value = String.valueOf(isFloat);
		modbusContextNode.evalToNode(isFloatName).setValueString(value);
	}

	@Override
	public int compareTo(Object obj)
	{
		// Throws ClassCastException if the argument is not an IModbusMapping.
		IModbusMapping other = (IModbusMapping) obj;
		// Each call to getRegisterType re-reads the node. If both mappings have equal sort orders
		// and register numbers 40 and 12, the result is positive.
		if (getRegisterType().sortOrder() > other.getRegisterType().sortOrder())
			return 1;
		if (getRegisterType().sortOrder() < other.getRegisterType().sortOrder())
			return -1;
		else
			return Integer.compare(getRegisterNumber(), other.getRegisterNumber());

	}

	public CoreNode getModbusContextNode()
	{
		return modbusContextNode;
	}

	public void setModbusContextNode(CoreNode modbusContextNode)
	{
		this.modbusContextNode = modbusContextNode;
	}
}
