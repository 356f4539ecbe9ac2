package com.callazo.green.web.data;

/**
 * Represents a name or something from which a name may be determined of an
 * attribute within a data access layer.
 */
public interface DataAttribute {
	/**
	 * Names of the attribute constants, used as lookup keys.
	 */
	public static final String SORT = "sort";
	public static final String URL = "url";
	public static final String DEFINITION = "definition";
	public static final String ALTERNATE_ICON = "alt-icon";
	public static final String NODE_TYPE_STRING = "node-type-string";

	public Object getValue();
}
