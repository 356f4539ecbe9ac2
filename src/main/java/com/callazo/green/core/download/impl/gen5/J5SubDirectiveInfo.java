package com.callazo.green.core.download.impl.gen5;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Describes a sub-directive of a {@link J5DirectiveInfo} directive, This sub-directive is usually
 * only a minimal type identifier as most of the information needed for the DBDL content was included
 * in the details of the parent directive. The {@link #arguments} field holds any information needed
 * to construct the JSON string needed by the DBSO object.
 */
public class J5SubDirectiveInfo implements J5DirectiveArguments
{
	public final Map<String, String> arguments;


	public J5SubDirectiveInfo()
	{
		// A fresh mutable map; arguments accumulate through addArgument.
		this(new HashMap<>());
	}

	J5SubDirectiveInfo(Map<String, String> arguments)
	{
		// A null map is rejected at construction so addArgument and equals never hit null.
		this.arguments = Objects.requireNonNull(arguments);
	}

	@Override
	public void addArgument(String key, String value)
	{
		arguments.put(key, value);
	}

	@Override
	public Map<String, String> getArguments()
	{
		return arguments;
	}

	@Override
	public String toString()
	{
		return "J5SubDirectiveInfo{" +
				", arguments=" + arguments +
				'}';
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		J5SubDirectiveInfo that = (J5SubDirectiveInfo) o;
		// Equality depends only on the argument map, so two sub-directives with the same arguments
		// are equal.
		return arguments.equals(that.arguments);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(arguments);
	}

}
