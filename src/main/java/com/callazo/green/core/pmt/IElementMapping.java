package com.callazo.green.core.pmt;

/**
 * <p> Interface to represent a mapping of a BACnet Property to a Lonworks Element. This Interface wraps getter
 * methods of the underlying data, giving access to the BACnet property mapped to a Lonworks Element. </p>
 *
 * <p> <I>For a class which implements this interface, refer to @ElementMappingInstance</I></p>
 *
 * @see ILonworksMapping
 */
public interface IElementMapping
{
	/**
	 * Returns the element name key associated to a SNVT Type (FieldID)
	 *
	 * @return a string equivalent to the element name key (or field/component name)
	 */
	String getNameKey();

	/**
	 * @return an instantiation of the IBACnetProperty interface for reading/writing the BACnet Property data
	 * associated to an element mapping.
	 */
	IBACnetProperty getBACnetProperty();
}
