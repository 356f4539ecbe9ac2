package com.callazo.green.core.pmt;

import com.callazo.green.common.foundation.pmt.Direction;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import com.callazo.green.core.data.CoreExpressionException;

import java.util.List;

/**
 * <p> Interface to represent a LonWorks Network Variable mapping. An array of elements representing BACnet Property data values
 * are accessed and mapped through the Lonworks Mapping, where a variety of getter and setter methods exist to
 * fetch and modify PMT configuration information and BACnet Property data through the Element Mapping interface
 * which are under specific LonWorks Mappings.</p>
 *
 * <p> <I>For a class which implements this interface, refer to @LonworksMappingInstance</I></p>
 *
 * @see IElementMapping
 */
public interface ILonworksMapping extends Comparable
{

	/**
	 * Paths below are relative to a Lonworks mapping context node and are passed to evalToNode or
	 * PMTUtility readers.
	 */
	public static final String REFRESH_TIME = "context_body/sltanvpars/refresh_time";

	public static final String NV_INDEX = "context_body/sltanvpars/nv_index";

	/**
	 * Unlike the other paths, this one sits directly under the context node, not under
	 * context_body/sltanvpars.
	 */
	public static final String SNVT_TYPE = "snvt_type";

	public static final String NV_NAME = "context_body/sltanvpars/nv_name";

	/**
	 * The direction is stored as two separate poll bits; both must be written together to form one
	 * Direction value.
	 */
	public static final String DIRECTION_POLL_1 = "context_body/sltanvpars/user_config/direction_poll1";

	public static final String DIRECTION_POLL_0 = "context_body/sltanvpars/user_config/direction_poll0";

	public static final String PRIORITY = "context_body/sltanvpars/user_config/priority";

	/**
	 * Priority and acknowledge are stored as integers in user_config and read back as booleans.
	 */
	public static final String ACKNOWLEDGE = "context_body/sltanvpars/user_config/acknowledge";
	/**
	 * Retrieves the NVIndex value in the SLTAN Mapping
	 *
	 * @return an integer value which is equivalent to the network variable index
	 */
	int getNetworkVariableNumber();

	/**
	 * Sets the NVIndex value in the SLTAN array by passing in a string equivalent
	 *
	 * @param networkVariableNumber the value of the Network Variable Number that will be set in LonWorks Mapping
	 */
	void setNetworkVariableNumber(String networkVariableNumber) throws CoreExpressionException;

	/**
	 * Retrieves the SnvtType equivalent to the Snvt Type value set in the PMT payload
	 *
	 * @return representation of the SNVTType type in PMT
	 */
	SnvtType getSnvtType();

	/**
	 * Retrieves the NetworkVariable Name set as the name in the SLTAN Mapping
	 *
	 * @return a string value of the name set for the network variable
	 */
	String getNetworkVariableName();

	/**
	 * Sets the NetworkVariableName value in the SLTAN array by passing in a string equivalent
	 *
	 * @param networkVariableName the value of the Network Variable Name that will be set in LonWorks Mapping
	 */
	void setNetworkVariableName(String networkVariableName) throws MaxLengthExceededException, CoreExpressionException;

	/**
	 * Retrieves the Direction set as the Polling Direction in the SLTAN Mapping
	 *
	 * @return a Direction object that denotes which direction this network variable polls
	 */
	Direction getDirection();

	/**
	 * Sets the NetworkVariable Direction value in the SLTAN array by passing in a Direction Object. Both poll bits
	 * are set from the bit fields of the Direction object.
	 *
	 * @param direction the interface containing the type of direction that should be set for Network Variable Polling direction
	 */
	void setDirection(Direction direction) throws CoreExpressionException;

	/**
	 * Retrieves the Refresh Time of this Network Variable
	 *
	 * @return a long value equivalent to the refresh time of this network variable
	 */
	long getRefreshTime();

	/**
	 * Sets the NV refresh time of this SltanMapping
	 *
	 * @param refreshTime the value for this network variables refresh time. The variable is fetched as a string, and set in the SLTAN mapping
	 */
	void setRefreshTime(String refreshTime) throws CoreExpressionException;

	/**
	 * Retrieves this network variables priority
	 *
	 * @return true if this network variables priority is set, false otherwise
	 */
	boolean getPriority();

	/**
	 * Sets the network variable priority
	 *
	 * @param priority the value of the priority that is set for this network variable. When the User Config integer value is converted to boolean value, it sets the priority
	 */
	void setPriority(String priority) throws CoreExpressionException;

	/**
	 * Retrieves the network variables acknowledge value
	 *
	 * @return true if acknowledged is set, and false otherwise
	 */
	boolean getAcknowledge();

	/**
	 * Sets the network variables acknowledge value
	 *
	 * @param acknowledge value of the network variables acknowledge value that is set for this network variable. When the User Config integer value is converted in to boolean value, it sets the acknowledge value
	 */
	void setAcknowledge(String acknowledge) throws CoreExpressionException;

	/**
	 * Returns a list of IElementMapping objects that represent BACnet properties in the payload bound configuration
	 *
	 * @return List of IElementMapping that contain BACnetProperties from this network variable
	 */
	List<IElementMapping> getElements();
}
