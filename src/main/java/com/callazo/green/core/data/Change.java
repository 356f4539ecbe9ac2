/*
 * Holds a database id together with the set of ChangeProperty values recorded for it; after any
 * constructor runs, the properties set is never null.
 */
package com.callazo.green.core.data;

import java.util.HashSet;
import java.util.Set;

public class Change
{
	Long dbid;
	Set<ChangeProperty> properties;

	public Change(Long dbid, Set<ChangeProperty> properties)
	{
		this.dbid = dbid;
		// A non-null set is stored as is, not copied, so add, remove and getProperties all work on
		// the caller's own set.
		if (properties == null)
			properties = new HashSet<ChangeProperty>();
		this.properties = properties;
	}

	public Change(Long dbid, ChangeProperty property)
	{
		this(dbid);
		properties.add(property);
	}

	public Change(Long dbid)
	{
		this.dbid = dbid;
		properties = new HashSet<ChangeProperty>();
	}

	public void add(ChangeProperty property)
	{
		properties.add(property);
	}

	public void remove(ChangeProperty property)
	{
		properties.remove(property);
	}

	public Long getDbid()
	{
		return dbid;
	}

	public Set<ChangeProperty> getProperties()
	{
		return properties;
	}
}
