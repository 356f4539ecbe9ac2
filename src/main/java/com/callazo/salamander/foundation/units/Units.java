package com.callazo.salamander.foundation.units;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalConnection;

import org.dom4j.Element;

public class Units
{
	private Element units;

	public enum DisplayType
	{
		sequence,
		bacview,
	}

	public Units(SalConnection connection)
	{
		units = loadUnits(connection);
	}

	/**
	 * Given a unit name (e.g. fahrenheit) and a display type (e.g. bacview)
	 * this method will append a Dom4j representation of the corresponding
	 * abbreviation to the given parentElement.
	 * @param parentElement A Dom4j element that will receive the new
	 * 		abbreviation element.
	 * @param unitReferenceName the element name of the unit to look up
	 * @param displayType the abbreviation type to copy
	 */
	public void appendAbbreviation(Element parentElement, String unitReferenceName, DisplayType displayType)
	{
		// The unit name goes straight into the XPath expression and matches an element of that
		// name at any depth below the root.
		String xpathExpression = "descendant::" + unitReferenceName;
		// A name with no match leaves unit null, and the next line then throws a
		// NullPointerException; if units itself failed to load, this line throws.
		Element unit = (Element) units.selectSingleNode(xpathExpression);
		// A missing abbreviation of the requested type is not an error; nothing is appended.
		Element abbreviation = (Element) unit.selectSingleNode("abbreviation[@type='" + displayType + "']");
		if(abbreviation != null)
			Dom4JUtility.copyChildren(abbreviation, parentElement);
	}

	public Element getRootElement()
	{
		return units;
	}

	private Element loadUnits(SalConnection connection)
	{
		// Stays null when loading fails, so a Units built from a failing connection holds no root
		// and its lookups fail later.
		Element unitsElement = null;
		try
		{
			unitsElement = connection.getXmlTemplate("units");
		}
		catch (Exception e)
		{
			// The failure is reported and swallowed here rather than passed to the constructor's
			// caller.
			System.out.println("Failure in Units method loadUnits().  " + e.getMessage());
		}
		return unitsElement;
	}
}
