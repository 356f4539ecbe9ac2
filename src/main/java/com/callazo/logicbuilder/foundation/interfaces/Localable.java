/*
 * Accepts a Locale for an object to use.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import java.util.Locale;

public interface Localable
{
	public void setLocale(Locale locale);
}
