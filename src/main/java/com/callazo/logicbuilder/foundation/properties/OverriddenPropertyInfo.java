package com.callazo.logicbuilder.foundation.properties;

/**
 * Holds a property coordinates and a new value intended to override a value found in that location.
 * Typically used to override values for properties connected to contained microblocks.
 */
public class OverriddenPropertyInfo {
	/**
	 * Plain value holder; nothing is checked, so any of the three fields may be null.
	 */
	private String path;
	private String attribute;
	private String newValue;

	/**
	 * Create the property info
	 * @param path path of the property to override
	 * @param attribute the attribute of the property to override
	 * @param newValue the new value to that the property should hold
	 */
	public OverriddenPropertyInfo(String path, String attribute,
			String newValue) {
		this.path = path;
		this.attribute = attribute;
		this.newValue = newValue;
	}
	
	/**
	 * Gets the path
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * Gets the attribute
	 * @return the attribute
	 */
	public String getAttribute() {
		return attribute;
	}
	
	/**
	 * Gets the new value
	 * @return the new value
	 */
	public String getNewValue() {
		return newValue;
	}
}
