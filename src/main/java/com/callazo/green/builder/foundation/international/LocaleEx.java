/*
 * Base for fixed languages; each subclass returns a short code such as en.
 */
package com.callazo.green.builder.foundation.international;

public abstract class LocaleEx
{
	public abstract String getExtension();
	
}
