package com.callazo.logicbuilder.userinterface.graphical.plugin;

import com.callazo.green.common.ui.plugin.SwingBasedPlugin;

/**
 * Logic Builder-specific variant of a SwingBasedPlugin interface.
 *
 */
@SuppressWarnings("unused")

public interface LogicBuilderPlugin extends SwingBasedPlugin {
}
