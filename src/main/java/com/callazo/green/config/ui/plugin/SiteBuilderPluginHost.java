/*
 * Gives plugins loaded into the site builder one handle onto the host application, built from the
 * main configuration frame and controller passed to the constructor. Most getters forward to one
 * of those two objects: foundation, internationalization and current language come from the
 * controller, while the window and plugin lord come from the frame. Both references are stored
 * once and never reassigned, and most getters dereference them, so they must be non-null.
 */
package com.callazo.green.config.ui.plugin;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.plugin.PluginHost;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.Foundation;
import com.callazo.green.config.ui.ConfigMainFrame;

import java.awt.Window;

public class SiteBuilderPluginHost implements PluginHost
{
	private ConfigMainFrame configMainFrame;
	private SiteBuilderController siteBuilderController;

	/**
	 * Fixed name that getName returns to identify this host to plugins.
	 */
	public static final String HOST_NAME = "SiteBuilderPluginHost";

	//---------------------------------------------------------------------------------------------
	public SiteBuilderPluginHost(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController)
	{
		this.configMainFrame = configMainFrame;
		this.siteBuilderController = siteBuilderController;
	}

	//---------------------------------------------------------------------------------------------
	public String getName()
	{
		return HOST_NAME;
	}

	//---------------------------------------------------------------------------------------------
	public Window getMainFrame()
	{
		// Returns the AWT window the frame wraps rather than the frame object; getConfigMainFrame
		// returns the wrapper itself.
		return configMainFrame.getWindow();
	}

	//---------------------------------------------------------------------------------------------
	public ConfigMainFrame getConfigMainFrame()
	{
		return configMainFrame;
	}

	//---------------------------------------------------------------------------------------------
	public SiteBuilderController getController()
	{
		return siteBuilderController;
	}

	//---------------------------------------------------------------------------------------------
	public Foundation getFoundation()
	{
		return siteBuilderController.getFoundation();
	}

	//---------------------------------------------------------------------------------------------
	public InternationalizationLord getInternationalizationLord()
	{
		return siteBuilderController.getInternationalizationLord();
	}

	//---------------------------------------------------------------------------------------------
	public LanguageInfo getCurrentApplicationLanguageInfo()
	{
		// Same as getInternationalizationLord().getCurrentApplicationLanguageInfo(), so it
		// reflects whichever language is current at the time of the call.
		return siteBuilderController.getInternationalizationLord().getCurrentApplicationLanguageInfo();
	}

	//---------------------------------------------------------------------------------------------
	public SiteBuilderPluginLord getPluginLord()
	{
		// Not held here; it is read from the frame on each call.
		return configMainFrame.getPluginLord();
	}
}
