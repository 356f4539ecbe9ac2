package com.callazo.logicbuilder.foundation.resources;

/**
 * The kind of a resource stored with a control program (user image, internationalization file
 * ...). Types are identified by name: two types with the same name are equal.
 */
public class ResourceType
{
	private final String name;

	public ResourceType(String name)
	{
		// A null name is refused, so equals, hashCode and toString never need a null check.
		if (name == null)
			throw new IllegalArgumentException("A resource type needs a name");
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public boolean equals(Object o)
	{
		return o instanceof ResourceType && name.equals(((ResourceType) o).name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public String toString()
	{
		return name;
	}
}
