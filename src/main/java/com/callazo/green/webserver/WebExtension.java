package com.callazo.green.webserver;

import com.callazo.green.extensionsupport.ExtensionProviderClassFactory;

import javax.servlet.ServletContext;

/**
 * A web application that also provides extension classes.
 */
public interface WebExtension extends WebApp, ExtensionProviderClassFactory
{
	/**
	 * @return the version string
	 */
	public String getVersion();

	/**
	 * @return the display name
	 */
	public String getDisplayName();

	/**
	 * @return the descriptive text
	 */
	public String getDescription();

	/**
	 * @return the context path as part of the web url
	 */
	public String getContextPath();

	/**
	 * @return the servlet context
	 */
	ServletContext getServletContext();
}
