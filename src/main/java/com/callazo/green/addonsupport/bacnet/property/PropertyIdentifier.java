package com.callazo.green.addonsupport.bacnet.property;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies a BACnet property by its number and name. The standard identifiers are in
 * {@link BACnetPropertyIdentifiers}; vendors add their own by implementing this interface.
 */
public interface PropertyIdentifier
{
	/**
	 * Lowest property number outside the first range reserved by ASHRAE (0 to 511).
	 */
	int FIRST_PROPRIETARY_ID = 512;

	/**
	 * First property number of the upper range reserved by ASHRAE.
	 */
	int FIRST_UPPER_ASHRAE_ID = 4194304;

	/**
	 * @return the property number sent on the wire
	 */
	int getId();

	/**
	 * @return the name of the property, e.g. "present-value"
	 */
	@NotNull
	String getName();

	/**
	 * Tells whether a property number lies in one of the ranges reserved by ASHRAE: 0 to 511, or
	 * 4194304 and above.
	 *
	 * @param id the property number
	 * @return true for a standard (reserved) number, false for a proprietary one
	 */
	static boolean isAshraeReserved(int id)
	{
		// For example, 511 gives true, 512 and 4194303 give false, 4194304 gives true, and any
		// negative number gives false.
		return (id >= 0 && id < FIRST_PROPRIETARY_ID) || id >= FIRST_UPPER_ASHRAE_ID;
	}
}
