/*
 * Spanish LocaleEx with extension es; its package-private constructor limits creation to this
 * package.
 */
package com.callazo.green.builder.foundation.international;

public class SpanishLocale extends LocaleEx
{
	SpanishLocale(){}
	
	@Override
	public String toString()
	{
		return "Spanish";
	}
	
	@Override
	public String getExtension()
	{
		return "es";
	}

}
