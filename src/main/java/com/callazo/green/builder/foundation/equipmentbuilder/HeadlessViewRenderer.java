/*
 * Runs a Foundation with no visible interface. The constructor loads language resources first,
 * because the Foundation it then builds is given the resulting internationalization object. It
 * then attaches an observer that turns startup errors into exceptions and exits the JVM when
 * shutdown completes. Callers must then call initialize, which starts the Foundation before
 * handing it to the parent renderer.
 */
package com.callazo.green.builder.foundation.equipmentbuilder;

import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.common.foundation.languages.InternationalizationLord;

import java.awt.Component;
import java.util.Locale;

public class HeadlessViewRenderer extends AbstractViewRenderer
{
	private Foundation foundation;
	private InternationalizationLord internationalizationLord;

	public HeadlessViewRenderer()
	{
		initializeLanguageResources();
		foundation = new Foundation(new HeadlessBuilderUI(), internationalizationLord);
		foundation.addFoundationObserver(new HeadlessFoundationObserver());
	}

	public class HeadlessBuilderUI implements BuilderUI
	{
		public Component getParent()
		{
			return null;
		}

		public boolean shutdownInterface()
		{
			// Always returns false.
			return false;
		}

		public void updateUI(Object effectingObject)
		{
		}

		public Locale getDefaultLocale()
		{
			return Locale.getDefault();
		}

	}

	private class HeadlessFoundationObserver implements FoundationObserver
	{
		public void reportStartupError(String errorMessage, ErrorType errorType)
		{
			// The exception text comes from errorType; the errorMessage argument is not used.
			throw new RuntimeException(errorType.getErrorMessage());
		}

		public void startUpComplete()
		{
		}

		public void aboutToShutDown()
		{
		}

		public void shutdownComplete()
		{
			// Ends the whole JVM with status 0.
			System.exit(0);
		}

	}

	private boolean initializeLanguageResources()
	{
		internationalizationLord = new InternationalizationLord();
		try
		{
			internationalizationLord.getResourceLord().addResourceDirectory(PropertyHelper.getViewBuilderResources());
		}
		catch (Exception e)
		{
			// Any failure to add the resource directory becomes a RuntimeException that keeps only
			// the message.
			throw new RuntimeException(e.getMessage());
		}
		if (!internationalizationLord.hasResourcesLoaded())
		{
			throw new RuntimeException("Failed to load language packs. Run the installer again.");
		}
		// Returns true on every normal return; each failure throws.
		return true;
	}

	public void showUI()
	{
	}

	public Foundation getFoundation()
	{
		return foundation;
	}

	public boolean initialize()
	{
		foundation.initialize();
		// The Foundation must be initialized before the parent renderer receives it.
		super.initialize(foundation, internationalizationLord);
		return true;
	}
}
