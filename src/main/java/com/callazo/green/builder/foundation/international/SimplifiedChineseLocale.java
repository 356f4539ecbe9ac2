/*
 * Simplified Chinese LocaleEx with extension zh; its package-private constructor limits creation
 * to this package.
 */
package com.callazo.green.builder.foundation.international;

public class SimplifiedChineseLocale extends LocaleEx
{
	SimplifiedChineseLocale(){}
	
	@Override
	public String getExtension()
	{
		return("zh");
	}

	@Override
	public String toString()
	{
		return("Simplified Chinese");
	}
}
