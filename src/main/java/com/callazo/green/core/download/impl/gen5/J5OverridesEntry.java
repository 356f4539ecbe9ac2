package com.callazo.green.core.download.impl.gen5;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple structure to group together data referenced by an override of a single variable.  Overrides
 * include a reference name and a list of various properties along with their override values.  Each of
 * those pieces of data are stored as {@link J5PropertyData J5PropertyData} objects.
 */
public class J5OverridesEntry
{
	private final String entryRefName;
	private final List<J5PropertyData> properties;

	public J5OverridesEntry(String entryRefName)
	{
		this.entryRefName = entryRefName;
		// Properties keep insertion order, which is the order they are written to JSON.
		properties = new ArrayList<>();
	}

	public void addPropertyOverride(String name, String value)
	{
		J5PropertyData propertyData = new J5PropertyData(name, value);
		properties.add(propertyData);
	}

	public String getRefName()
	{
		return entryRefName;
	}

	public List<J5PropertyData> getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return entryRefName + " " + properties.size() + " overrides";
	}
}
