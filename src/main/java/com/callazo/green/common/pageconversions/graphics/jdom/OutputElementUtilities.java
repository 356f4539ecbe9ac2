package com.callazo.green.common.pageconversions.graphics.jdom;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * The class that provides some useful utility for the generation of the output element hierarchy. 
 * 
 */
public class OutputElementUtilities {
	/**
	 * Pads the counter to at least four digits, so 7 becomes "0007"; values of 10000 and up print
	 * in full.
	 */
	private final static DecimalFormat fourIntegralFormat = new DecimalFormat("0000");
	/**
	 * Maps each type string to a one-element int array acting as its counter; it is static and
	 * unsynchronized, so numbering runs across all conversions in the process.
	 */
	private final static HashMap idMap = new HashMap();
	public static final Namespace CJV = Namespace.getNamespace("", "http://www.callazo.com/cjv2.0");
	
	/**
	 * Generates an id for an output element that can be performed over a series of instances.
	 * 
	 * @param type allows for differentiating the counters over various types
	 * 
	 * @return a unique id
	 */
	public static String generateId(String type) {
		int[] id;
		if (idMap.containsKey(type)) {
			id = (int[])idMap.get(type);
		} else {
			id = new int[1];
		}
		// Post-increment: the first id for a type ends in "0000", and the shared int array is
		// bumped in place.
		int idIndex = id[0]++;
		idMap.put(type, id);
		return new StringBuffer(type).append(fourIntegralFormat.format(idIndex)).toString();
	}

	/**
	 * Creates a CJV namespace jdom element with the element name passed in
	 * @param name the new element's name
	 * @return the new element
	 */
	public static Element generateCjvElement(String name) {
		return new Element(name, CJV);
	}
	
	public static Element getOutputChild(Element parent, String childName) {
		return parent.getChild(childName, CJV);
	}
}
