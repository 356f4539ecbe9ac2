package com.callazo.green.builder.userinterface.graphical.plugin;

import com.callazo.green.common.ui.plugin.SwingBasedPlugin;

/**
 * View Builder plugins interface.
 * @see com.callazo.green.builder.userinterface.graphical.plugin.ViewBuilderPluginHost
 */
public interface ViewBuilderPlugin extends SwingBasedPlugin {
}
