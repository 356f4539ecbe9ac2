package com.callazo.green.core.pmt;

import com.callazo.green.common.foundation.pmt.Direction;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * <p> The LonworksMappingInstance represents a LonWorks Network Variable. An array of elements representing BACnet Property data values
 * are accessed and mapped through the Lonworks Mapping.</p>
 *
 * <p> Using the LonworksMappingInstance, you can set/get configuration data which
 * correspond to a particular Network Variable, as well as a list of mapped @IElementMapping
 * objects through getElements.  </p>
 *
 */
public class LonworksMappingInstance implements ILonworksMapping
{

	/**
	 * Snvt type and element list are fixed at construction; the other values are read from and
	 * written to the context node each call.
	 */
	private final SnvtType snvtType;
	private final List<IElementMapping> elementMappingList;
	private CoreNode lonworksContextNode;


	/**
	 * Constructor class for ILonworksMapping interface implementation.
	 */
	public LonworksMappingInstance(CoreNode lonworksContextNode
					, SnvtType snvtType
					, List<IElementMapping> elementMappingList){
		this.snvtType = snvtType;
		this.elementMappingList = elementMappingList;
		this.lonworksContextNode = lonworksContextNode;
	}

	/** {@inheritDoc} */
	@Override
	public int getNetworkVariableNumber()
	{
		// Read on every call, so compareTo reflects the current stored index rather than a cached
		// one.
		return PMTUtility.getIntValue(lonworksContextNode, NV_INDEX);
	}

	/**
	 * Sets the NVIndex value in the SLTAN array by passing in a string equivalent
	 *
	 * @param networkVariableNumber the value of the Network Variable Number that will be set in LonWorks Mapping
	 */
	@Override
	public void setNetworkVariableNumber(String networkVariableNumber) throws CoreExpressionException
	{
		lonworksContextNode.evalToNode(ILonworksMapping.NV_INDEX).setValueString(networkVariableNumber);
	}

	/** {@inheritDoc} */
	@Override
	public SnvtType getSnvtType(){
		return this.snvtType;
	}

	/** {@inheritDoc} */
	@Override
	public String getNetworkVariableName()
	{
		return PMTUtility.getValue(lonworksContextNode, NV_NAME);
	}

	/**
	 * Sets the NetworkVariableName value in the SLTAN array by passing in a string equivalent
	 *
	 * @param networkVariableName the value of the Network Variable Name that will be set in LonWorks Mapping
	 */
	@Override
	public void setNetworkVariableName(String networkVariableName) throws MaxLengthExceededException, CoreExpressionException
	{
		// The 16-character limit is fixed here, unlike the configuration limits that are read from
		// stored data.
		if (networkVariableName.length() > 16)
			throw new MaxLengthExceededException("The networkVariable name value cannot exceed the maximum length of 16.");
		lonworksContextNode.evalToNode(ILonworksMapping.NV_NAME).setValueString(networkVariableName);
	}

	/** {@inheritDoc} */
	@Override
	public Direction getDirection()
	{
		String bit1Field = PMTUtility.getValue(lonworksContextNode, ILonworksMapping.DIRECTION_POLL_1);
		String bit0Field = PMTUtility.getValue(lonworksContextNode, ILonworksMapping.DIRECTION_POLL_0);

		// Bit 1 is passed before bit 0 to Direction.getDirection.
		return Direction.getDirection(bit1Field, bit0Field);
	}

	/**
	 * Sets the NetworkVariable Direction value in the SLTAN array by passing in a Direction Object. Both poll bits
	 * are set from the bit fields of the Direction object.
	 *
	 * @param direction the interface containing the type of direction that should be set for Network Variable Polling direction
	 */
	@Override
	public void setDirection(Direction direction) throws CoreExpressionException
	{
		// The two bits are written separately; if the second write throws, the node is left with
		// only bit 0 updated.
		lonworksContextNode.evalToNode(ILonworksMapping.DIRECTION_POLL_0).setValueString(direction.getBit0Field());
		lonworksContextNode.evalToNode(ILonworksMapping.DIRECTION_POLL_1).setValueString(direction.getBit1Field());
	}

	/** {@inheritDoc} */
	@Override
	public long getRefreshTime()
	{
		return PMTUtility.getLongValue(lonworksContextNode, ILonworksMapping.REFRESH_TIME);
	}

	/**
	 * Sets the NV refresh time of this SltanMapping
	 *
	 * @param refreshTime the value for this network variables refresh time. The variable is fetched as a string, and set in the SLTAN mapping
	 */
	@Override
	public void setRefreshTime(String refreshTime) throws CoreExpressionException
	{
		// The string is stored as given with no parsing here; getRefreshTime later reads it back
		// as a long.
		lonworksContextNode.evalToNode(ILonworksMapping.REFRESH_TIME).setValueString(refreshTime);
	}

	/** {@inheritDoc} */
	@Override
	public boolean getPriority()
	{
		return PMTUtility.getBooleanValue(lonworksContextNode, PRIORITY);
	}

	/**
	 * Sets the network variable priority
	 *
	 * @param priority the value of the priority that is set for this network variable. When the User Config integer value is converted to boolean value, it sets the priority
	 */
	@Override
	public void setPriority(String priority) throws CoreExpressionException
	{
		// The string is written as given; getPriority interprets the stored value as a boolean.
		lonworksContextNode.evalToNode(ILonworksMapping.PRIORITY).setValueString(priority);
	}

	/** {@inheritDoc} */
	@Override
	public boolean getAcknowledge()
	{
		return PMTUtility.getBooleanValue(lonworksContextNode, ACKNOWLEDGE);
	}

	/**
	 * Sets the network variables acknowledge value
	 *
	 * @param acknowledge value of the network variables acknowledge value that is set for this network variable. When the User Config integer value is converted in to boolean value, it sets the acknowledge value
	 */
	@Override
	public void setAcknowledge(String acknowledge) throws CoreExpressionException
	{
		lonworksContextNode.evalToNode(ILonworksMapping.ACKNOWLEDGE).setValueString(acknowledge);
	}

	/** {@inheritDoc} */
	@Override
	public List<IElementMapping> getElements()
	{
		return elementMappingList;
	}

	/**
	 * Orders mappings by network variable index; throws ClassCastException if given anything but
	 * an ILonworksMapping.
	 */
	@Override
	public int compareTo(Object obj)
	{
		ILonworksMapping other = (ILonworksMapping) obj;
		return Integer.compare(getNetworkVariableNumber(), other.getNetworkVariableNumber());
	}

	public CoreNode getLonworksContextNode()
	{
		return lonworksContextNode;
	}

	public void setLonworksContextNode(CoreNode lonworksContextNode)
	{
		this.lonworksContextNode = lonworksContextNode;
	}

}
