package com.callazo.green.core.pmt;

import com.callazo.green.common.foundation.pmt.snvt.Element;
import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtOutlet;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * <p>
 *  This class represents an element mapping from a BACnet Property to a Lonworks Element.
 *  For any given Network Variable, there can be a mapping for any number of Lonworks
 *  Elements.
 * </p>
 *
 *
 */
public class ElementMappingInstance implements IElementMapping
{

	private final String nameKey;
	private final IBACnetProperty baCnetProperty;

	/**
	 * Constructor class for IElementMapping interface implementation.
	 */
	public ElementMappingInstance(CoreNode elementContextNode, SnvtType snvtType, IBACnetProperty baCnetProperty){
		// The element name is resolved once here; later changes to the context node's reference
		// name are not reflected in getNameKey.
		this.baCnetProperty = baCnetProperty;
		this.nameKey = reconstituteElementName(snvtType, elementContextNode);
	}

	/**
	 * @return a string equivalent to the element name key (or field/component name)
	 */
	@Override
	public String getNameKey()
	{
		return nameKey;
	}

	/**
	 * @return an instantiation of the IBACnetProperty interface for reading/writing BACnet Property data
	 * associated to an element mapping.
	 */
	@Override
	public IBACnetProperty getBACnetProperty()
	{
		return baCnetProperty;
	}

	/**
	 * Method used for reconstituting the Lonworks Element key associated to a SnvtType.
	 * The method calculates the Element Index, and matches the index to the associated
	 * field key name of a given @SnvtType through the Snvt Outlet.
	 *
	 * @param snvtType SNVT Type of this Network Variable
	 * @param elementContextNode the CoreNode of a mapped device context
	 * @return String that is equivalent to the NameKey of this Element Number, or an empty string if it cannot be found
	 */
	private static String reconstituteElementName(SnvtType snvtType, CoreNode elementContextNode)
	{
		SnvtOutlet outlet = new SnvtOutlet();
		Snvt snvt = outlet.createSnvt(snvtType);
		List<Element>elements = snvt.getElements();
		String name;

		try
		{
			// Any failure, including an index past the end of the SNVT's element list, yields an
			// empty name instead of an exception.
			name = elements.get(calculateElementIndex(elementContextNode)).getNameKey();
		}
		catch (Exception e)
		{
			name = "";
		}
		return name;
	}

	/**
	 * Method used to calculate the Lonworks Element Index from the ReferenceName of the CoreNode.
	 *
	 * @param elementContextNode the CoreNode of a mapped device context
	 * @return an integer equivalent to the element index of this lonworks element
	 */
	private static int calculateElementIndex(CoreNode elementContextNode)
	{
		String referenceName = elementContextNode.getReferenceName();

		//Picks out the number of this Element
		while(referenceName.length() > 0 && !Character.isDigit(referenceName.charAt(0)))
			referenceName = referenceName.substring(1,referenceName.length());

		int index;

		try
		{
			index = Integer.parseInt(referenceName);
		}catch(Exception e)
		{
			// A reference name with no parsable number maps to index 0, the first element, rather
			// than signalling an error.
			index = 0;
		}
		return index;
	}
}
