/*
 * Describes one BACnet property. Most of the values are fixed when the object is built. The
 * display name and object instance number are read live from the microblock node each time they
 * are asked for. The units display name is looked up through a caller-supplied session in the
 * BACnet engineering-units definitions, so it costs a data lookup on every call and is never
 * cached.
 */
package com.callazo.green.core.pmt;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class BACnetPropertyInstance implements IBACnetProperty
{
	private String units;
	private String defaultValue;
	private String objectName;
	private String objectType;
	private String objectInstancePath;
	private String propertyName;
	private String gqlExpression;
	private CoreNode microblockNode;
	/**
	 * Taken from the constructor's property argument; exposed only through getPropertyNumber, not
	 * through IBACnetProperty.
	 */
	private int propertyNumber;

	/**
	 * Constructor class for IBACnetProperty interface implementation.
	 */
	public BACnetPropertyInstance(CoreNode microblockNode
					, String objectInstancePath
					, String units
					, String defaultValue
					, String objectName
					, String objectType
					, String propertyName
					, String gqlExpression
					, int property)
	{
		this.microblockNode = microblockNode;
		this.objectInstancePath = objectInstancePath;
		this.units = units;
		this.defaultValue = defaultValue;
		this.objectName = objectName;
		this.objectType = objectType;
		this.propertyName = propertyName;
		this.gqlExpression = gqlExpression;
		this.propertyNumber = property;
	}

	/** {@inheritDoc} */
	@Override
	public String getDisplayName()
	{
		return microblockNode.getDisplayName();
	}

	/** {@inheritDoc} */
	@Override
	public String getUnits()
	{
		return units;
	}

	/** {@inheritDoc} */
	@Override
	public String getUnitsDisplayName(CoreDataSession session)
	{
		// Null units return null without touching the session.
		if (units == null)
			return units;
		// A CoreNotFoundException from either lookup, for the definitions node or the unit child
		// keyed by the raw units value, is caught and turned into null.
		try
		{
			CoreNode defNode = session.getExpectedNode("/defs/bacnet/ashrae/datatypes/bacnetengineeringunits");
			CoreNode unitDef = defNode.getChildByAttribute(CoreNode.KEY, units);
			return unitDef.getDisplayName();
		}
		catch (CoreNotFoundException e)
		{
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultValue()
	{
		return defaultValue;
	}

	/** {@inheritDoc} */
	@Override
	public String getObjectName()
	{
		return objectName;
	}

	/** {@inheritDoc} */
	@Override
	public String getObjectType()
	{
		return objectType;
	}

	/** {@inheritDoc} */
	@Override
	public String getObjectInstanceNumber()
	{
		String propertyValue = getWholeObjectID();

		// Keeps the text after the first colon, so "type:12" gives "12". A value with no colon
		// gives indexOf -1, so the whole string is returned.
		return propertyValue.substring(propertyValue.indexOf(':') + 1);
	}

	// Returns the full object id value stored at the object instance path
	private String getWholeObjectID()
	{
		// Evaluated against the microblock node on each call, so later changes to the node show
		// through.
		return PMTUtility.getValue(microblockNode, objectInstancePath);
	}

	/** {@inheritDoc} */
	@Override
	public String getPropertyName()
	{
		return propertyName;
	}

	/** {@inheritDoc} */
	@Override
	public String getGqlExpression()
	{
		return gqlExpression;
	}

	public CoreNode getMicroblockNode()
	{
		return microblockNode;
	}

	public int getPropertyNumber()
	{
		return propertyNumber;
	}

	public String getObjectInstancePath()
	{
		return objectInstancePath;
	}


}
