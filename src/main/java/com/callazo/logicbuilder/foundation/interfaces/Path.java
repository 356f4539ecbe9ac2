package com.callazo.logicbuilder.foundation.interfaces;

public interface Path
{
	/**
	 * The attribute name used when a path refers to a property's value.
	 */
	public String VALUE = "value";

	/** returns a path, using a dot notation. ie. ... <br> (if the path is stored as an array of integers, use string concatentation to make the path here) */
	public String getPath();

	/** returns an attribute (such as value) */
	public String getAttribute();
}
