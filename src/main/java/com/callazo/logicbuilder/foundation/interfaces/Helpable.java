/*
 * Gets and sets a help ID; the SEPARATOR constant is "/".
 */
package com.callazo.logicbuilder.foundation.interfaces;

public interface Helpable
{
	public static final String SEPARATOR = "/";

	public String getHelpID();
	public void setHelpID(String helpID );
}
