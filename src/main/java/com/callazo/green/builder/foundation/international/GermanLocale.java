/*
 * German LocaleEx with extension de; its package-private constructor limits creation to this
 * package.
 */
package com.callazo.green.builder.foundation.international;

public class GermanLocale extends LocaleEx
{
	GermanLocale(){}
	
	@Override
	public String getExtension()
	{
		return("de");
	}

	@Override
	public String toString()
	{
		return("German");
	}
}
