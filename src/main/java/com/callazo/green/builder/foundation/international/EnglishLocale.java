/*
 * English LocaleEx with extension en; its package-private constructor limits creation to this
 * package.
 */
package com.callazo.green.builder.foundation.international;

public class EnglishLocale extends LocaleEx
{
	EnglishLocale(){}
	
	@Override
	public String getExtension()
	{
		return("en");
	}

	@Override
	public String toString()
	{
		return("English");
	}
}
