/*
 * Presents an Extension as a web extension: version, display name and description are read
 * straight from the wrapped Extension. Context path and servlet context come from the Tomcat
 * StandardContext held by WebAppImpl, which must exist before those two calls or they throw
 * IllegalStateException.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.webserver.WebExtension;

import javax.servlet.ServletContext;

import org.apache.catalina.core.StandardContext;
import org.jdom.Element;

public class WebExtensionImpl extends WebAppImpl implements WebExtension
{

	protected final Extension extension;

	public WebExtensionImpl(Extension extension) {
		super(extension.getName(), null);
		this.extension = extension;
	}

	@Override
	public Extension getExtension() {
		return extension;
	}

	public String getVersion() {
		return extension.getVersion();
	}

	public String getDisplayName() {
		return extension.getDisplayName();
	}

	public String getDescription() {
		return extension.getDescription();
	}

	public String getContextPath() {
		StandardContext context = getContext();
		if (context == null)
		{
			throw new IllegalStateException("Cannot get context name for disabled extension");
		}
		return context.getPath();
	}

	public ServletContext getServletContext() {
		StandardContext context = getContext();
		if (context == null)
		{
			throw new IllegalStateException("Cannot get context name for disabled extension");
		}
		return context.getServletContext();
	}

	/**
	 * Looks up the extension element for key and loads, with initialization, the class named by
	 * its trimmed text through this app's class loader. The thread context loader is switched to
	 * that loader during loading so static initializers see it. It is restored in finally, even
	 * when ClassNotFoundException is thrown. A missing element yields null.
	 */
	public Class getProviderClass(String key) throws ClassNotFoundException
	{
		Element provider = extension.getElement(key);
		ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(getClassLoader());
			return provider == null? null : Class.forName(provider.getTextTrim(), true, getClassLoader());
		} finally {
			Thread.currentThread().setContextClassLoader(oldContextClassLoader);
		}
	}


}
