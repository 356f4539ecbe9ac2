package com.callazo.green.webserver;

/**
 * Marker interface for the internal, built-in webapps.
 */

public interface BuiltIn extends WebExtension
{
	
}
