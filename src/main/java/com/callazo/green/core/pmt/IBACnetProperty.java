package com.callazo.green.core.pmt;

import com.callazo.green.core.data.CoreDataSession;

/**
 * <p> Interface which represents a BACnet Property in a PMT payload bound configuration.
 * This Interface wraps getter methods of the underlying data for a BACnet Property.</p>
 *
 * <p> <I>For a class which implements this interface, refer to @BACnetPropertyInstance</I></p>
 *
 */
public interface IBACnetProperty
{

	/**
	 * Method to retrieve the display name that is associated to this BACnet property configuration
	 *
	 * @return The BACnet property display name
	 */
	String getDisplayName();

	/**
	 * <p> Method to retrieve the raw units associated to this BACnet property. </p>
	 * <p> For the associated display value of this unit, use @getUnitsDisplayName </p>
	 *
	 * @return raw type/BACnet equivalent value that is used as the BACnet Engineering units
	 */
	String getUnits();

	/**
	 * Method to recall the associated display type of the BACnet Engineering Units, given
	 * that there is a valid raw unit type value, and it has associated definition in
	 * /defs/bacnet/ashrae/datatypes/bacnetengineeringunits.
	 *
	 * @param session a valid core session
	 * @return String the display name referred to by getUnits(), or null if it has no association
	 */
	String getUnitsDisplayName(CoreDataSession session);

	/**
	 * Method to read this properties Default value
	 *
	 * @return String equivalent value thats set as a default value
	 */
	String getDefaultValue();

	/**
	 * @return String equivalent value thats the Object Name of this BACnet Property
	 */
	String getObjectName();

	/**
	 * <p> Method to retrieve the type of BACnet Object associated to this Property configuration </p>
	 * <p>Examples of such values include: analog-input, analog-output... </p>
	 *
	 * @return String representation of the raw object type
	 */
	String getObjectType();

	/**
	 * <p> Method to retrieve the integer value that is associated to this Object Instance Number </p>
	 *
	 * @return String representation of the raw object instance number
	 */
	String getObjectInstanceNumber();

	/**
	 * Method to retrieve the BACnet Property name associated to this Property Configuration
	 *
	 * @return String the BACnet Property Name
	 */
	String getPropertyName();

	/**
	 * Method to retrieve the GQL equivalent expression associated to this BACnet Property
	 *
	 * @return String the GQL equivalent string within the Core Data Hierarchy
	 */
	String getGqlExpression();
}
