/*
 * Lookup contract that maps a name to a locale string.
 */
package com.callazo.salamander.common;

public interface LanguageResource
{
	public String getLocaleString(String name);
}
