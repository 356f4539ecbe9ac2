/*
 * Maps a BACnet property onto an N2 point, storing the enabled flag, point type and point address
 * as integer strings under a context node. Every getter reads the node live, and every setter
 * writes one value. Mappings sort by point type value, then by point address.
 */
package com.callazo.green.core.pmt;

import com.callazo.green.common.foundation.pmt.N2PointType;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

public class N2MappingInstance implements IN2Mapping
{
	private static final String enabledName = "enabled";
	/**
	 * The point type and address are stored at the same child names the Modbus mapping uses for
	 * register type and number.
	 */
	private static final String pointTypeName = "register_type";
	private static final String pointAddressName = "register_number";

	private final IBACnetProperty baCnetProperty;
	private CoreNode n2ContextNode;

	/**
	 * Constructor class for IN2Mapping interface implementation.
	 */
	public N2MappingInstance(IBACnetProperty baCnetProperty, CoreNode n2CoreNode)
	{
		this.baCnetProperty = baCnetProperty;
		this.n2ContextNode = n2CoreNode;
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
		int enabled = PMTUtility.getIntValue(n2ContextNode, enabledName);
		// Only a stored 1 counts as enabled.
		return (enabled == 1);
	}

	/** {@inheritDoc} */
	@Override
	public N2PointType getPointType()
	{
		int pointType = PMTUtility.getIntValue(n2ContextNode, pointTypeName);
		// Decoded from the stored number alone; unlike the Modbus register type, there is no float
		// flag.
		return N2PointType.getType(pointType);
	}

	/** {@inheritDoc} */
	@Override
	public int getPointAddress()
	{
		return PMTUtility.getIntValue(n2ContextNode, pointAddressName);
	}

	/** {@inheritDoc} */
	@Override
	public void setEnabled(Boolean isEnabled) throws CoreExpressionException
	{
		String enabled = isEnabled ? "1" : "0";
		n2ContextNode.evalToNode(enabledName).setValueString(enabled);
	}

	/** {@inheritDoc} */
	@Override
	public void setN2PointType(N2PointType n2PointType) throws CoreExpressionException
	{
		String pointType = String.valueOf(n2PointType.value());
		n2ContextNode.evalToNode(pointTypeName).setValueString(pointType);
	}

	/** {@inheritDoc} */
	@Override
	public void setPointAddress(int pointAddress) throws CoreExpressionException
	{
		// The address is stored as its decimal string, so 25 is written as "25".
		String pointType = String.valueOf(pointAddress);
		n2ContextNode.evalToNode(pointAddressName).setValueString(pointType);
	}

	@Override
	public int compareTo(Object obj)
	{
		IN2Mapping other = (IN2Mapping) obj;
		// Ordering uses the raw point type value, then the address. Type values 2 and 3 give -1
		// whatever the addresses are.
		if (getPointType().value() > other.getPointType().value())
			return 1;
		if (getPointType().value() < other.getPointType().value())
			return -1;
		else
			return Integer.compare(getPointAddress(), other.getPointAddress());

	}

	public CoreNode getN2ContextNode()
	{
		return n2ContextNode;
	}

	public void setN2ContextNode(CoreNode n2ContextNode)
	{
		this.n2ContextNode = n2ContextNode;
	}
}
