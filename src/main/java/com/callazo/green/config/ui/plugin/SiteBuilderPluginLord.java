/*
 * Manages site builder plugins: only classes implementing SiteBuilderPlugin are accepted, plugin
 * files are recognised by their extension, and plugin settings go through a fixed file under the
 * program resources directory. The constructor registers this object as an application observer
 * with the controller, builds the host that plugins see, and hands a PluginLord, the window,
 * internationalization, extension and description to the inherited initialize. The no-argument
 * initialize() then runs the inherited startupComplete with the settings file exactly once, and
 * aboutToExit passes the same file to the inherited shuttingDown.
 */
package com.callazo.green.config.ui.plugin;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.foundation.languages.SimpleInternationalizedText;
import com.callazo.green.common.foundation.plugin.PluginLoader;
import com.callazo.green.common.foundation.plugin.PluginLord;
import com.callazo.green.common.ui.plugin.PluginMenuLord;
import com.callazo.green.config.controller.ApplicationObserver;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.ui.ConfigMainFrame;

import java.io.File;

public class SiteBuilderPluginLord extends PluginMenuLord implements ApplicationObserver
{
	/**
	 * Guards initialize() so that repeated calls run startup only the first time.
	 */
	private boolean hasInitialized = false;
	private SiteBuilderPluginHost pluginHost;
	private static final String SITE_BUILDER_PLUGIN_EXTENSION = ".sitebuilder-plugin";

	//---------------------------------------------------------------------------------------------
	@SuppressWarnings("nls")
	public SiteBuilderPluginLord(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController)
	{
		// Registration is what lets the controller call aboutToExit on this object when the
		// application exits.
		siteBuilderController.addApplicationObserver(this);
		pluginHost = new SiteBuilderPluginHost(configMainFrame, siteBuilderController);
		PluginLord pluginLord = new PluginLord(pluginHost, this);
		initialize(configMainFrame.getWindow(), pluginLord, siteBuilderController.getInternationalizationLord(), SITE_BUILDER_PLUGIN_EXTENSION,
				new SimpleInternationalizedText("site-builder-plugin-description"));
	}

	//---------------------------------------------------------------------------------------------
	public void initialize()
	{
		if (hasInitialized)
			return;
		hasInitialized = true;

		// Calls the inherited two-argument startupComplete, not the empty observer override below.
		startupComplete(getSettingsFile(), null);
	}

	//---------------------------------------------------------------------------------------------
	public boolean shouldLoadPlugin(Class questionableClass)
	{
		// Filter for candidate classes: a class is loaded only if it implements SiteBuilderPlugin.
		return PluginLoader.implementsInterface(questionableClass, SiteBuilderPlugin.class);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void startupComplete()
	{
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void aboutToExit()
	{
		// Uses the same settings file that was passed in at startup.
		shuttingDown(getSettingsFile());
	}

	//---------------------------------------------------------------------------------------------
	public static File getSettingsFile()
	{
		// Static so it can be called without an instance; the path is rebuilt on each call from
		// the program resources directory.
		return new File(CJProductDirectories.getProgramResourcesDir(), "sitebuilder/sitebuilder.plugins");
	}
}
