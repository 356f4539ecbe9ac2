/*
 * Connects View Builder plugins to the application's lifecycle. The constructor subscribes to
 * application events, wraps the core services in a ViewBuilderPluginHost, builds a PluginLord from
 * that host and this object, and passes the lord to the inherited initialize together with the
 * main frame, the plugin file extension and a description key. shouldLoadPlugin accepts only
 * classes that implement ViewBuilderPlugin. When UI startup completes, the inherited
 * startupComplete receives the user settings file and a bundled defaults file; at shutdown,
 * shuttingDown receives the same user settings file.
 */
package com.callazo.green.builder.userinterface.graphical.plugin;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.userinterface.graphical.Application;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.SimpleInternationalizedText;
import com.callazo.green.common.foundation.plugin.PluginLoader;
import com.callazo.green.common.foundation.plugin.PluginLord;
import com.callazo.green.common.ui.plugin.PluginMenuLord;

import java.io.File;

/**
 * View Builder Plugin Lord. Deals with loading and unloading of all View Builder plugins.
 * @see com.callazo.green.builder.userinterface.graphical.plugin.ViewBuilderPlugin
 * @see com.callazo.green.builder.userinterface.graphical.plugin.ViewBuilderPluginHost
 */
public class ViewBuilderPluginLord extends PluginMenuLord implements Application.ApplicationObserver {

    /**
     * Extension handed to initialize for plugin files that belong to this application.
     */
    private static final String VIEWBUILDER_PLUGIN_EXTENSION = ".viewbuilder-plugin";

    public ViewBuilderPluginLord(Foundation foundation,
                                 Application application,
                                 ViewDirector viewDirector,
                                 ActuatorsDirector actuatorsDirector,
                                 InternationalizationLord internationalizationLord,
                                 FileChooserAssistant fileChooserAssistant) {
        // Registered first, so that uiStartupComplete and uiShuttingDown below are called at the
        // matching points of the application's life.
        application.addApplicationObserver(this);

        // The host must exist before the PluginLord, which takes it as its first argument.
        ViewBuilderPluginHost pluginHost = new ViewBuilderPluginHost(foundation,
                application,
                viewDirector,
                actuatorsDirector,
                internationalizationLord,
                fileChooserAssistant);

        PluginLord pluginLord = new PluginLord(pluginHost, this);

        initialize(application.getMainFrame(), pluginLord, internationalizationLord, VIEWBUILDER_PLUGIN_EXTENSION,
                new SimpleInternationalizedText("view-builder-plugin-description")
        );
    }

    @SuppressWarnings("rawtypes")
	public boolean shouldLoadPlugin(Class questionableClass) {
        // Returns true only when PluginLoader reports that the class implements ViewBuilderPlugin,
        // and false for any other class.
        return PluginLoader.implementsInterface(questionableClass, ViewBuilderPlugin.class);
    }

    @Override
    public void uiStartupComplete() {
        // Startup gets both the user settings file and the defaults file, while shutdown gets only
        // the user settings file.
        startupComplete(getSettingsFile(), getDefaultsSettingsFile());
    }

    @Override
    public void uiShuttingDown() {
        shuttingDown(getSettingsFile());
    }

    private File getSettingsFile() {
        // User settings are kept under the program resources directory, apart from the defaults
        // under the resources directory.
        File settingsFile = new File(CJProductDirectories.getProgramResourcesDir(), "viewbuilder/viewbuilder.plugins");
        // Creates any missing parent folders on each call, so the settings file always has a
        // directory to live in.
        if (!settingsFile.getParentFile().exists()) {
            settingsFile.getParentFile().mkdirs();
        }
        return settingsFile;
    }

    private File getDefaultsSettingsFile() {
        // No directories are created here, because this file is only passed to startupComplete.
        return new File(CJProductDirectories.getResourcesDir(), "viewbuilder/viewbuilder-default.plugins");
    }
}
