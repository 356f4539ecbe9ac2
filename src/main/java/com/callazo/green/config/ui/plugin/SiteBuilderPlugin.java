package com.callazo.green.config.ui.plugin;

import com.callazo.green.common.ui.plugin.SwingBasedPlugin;

/**
 * Plugin contract for the SiteBuilder tool; the lord loads only classes implementing this
 * interface.
 */
public interface SiteBuilderPlugin extends SwingBasedPlugin
{
	/**
	 * This call is made when the SiteBuilder tool has fully started up.
	 */
	void startupComplete();
}
