/*
 * Connects the plugin menu to the Logic Builder. Construction registers this lord as an
 * application observer, builds a plugin host over the given collaborators and a plugin lord over
 * that host. It then initializes the menu with the main window, the plugin file extension and a
 * localized title. Classes are accepted as plugins only if they implement the Logic Builder plugin
 * interface. When UI startup completes, a settings file under the program resources directory and
 * a default file under the general resources directory are passed on; at shutdown only the
 * settings file is.
 */
package com.callazo.logicbuilder.userinterface.graphical.plugin;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizedText;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.plugin.PluginLoader;
import com.callazo.green.common.foundation.plugin.PluginLord;
import com.callazo.green.common.ui.plugin.PluginMenuLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.AdderAndEditor;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.ContextMenuLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.ToolBarLord;

import java.io.File;

public class LogicBuilderPluginLord extends PluginMenuLord implements Application.ApplicationObserver {
    private LogicBuilderPluginHost pluginHost;

    /**
     * Extension handed to the menu initialization.
     */
    private static final String LOGIC_PLUGIN_EXTENSION = ".logic-plugin";

    public LogicBuilderPluginLord(final Foundation foundation, Application application,
                                  ControlProgramViewInfoLord controlProgramViewInfoLord,
                                  FavoritesLord favoritesLord,
                                  ControlProgramUI controlProgramUI,
                                  AdderAndEditor adderAndEditor, InternationalizationLord internationalizationLord,
                                  ContextMenuLord contextMenuLord, ToolBarLord toolBarLord,
                                  FileChooserAssistant fileChooserAssistant)
                    {
        super();
        // Registering as an observer lets the application deliver the startup and shutdown
        // callbacks below.
        application.addApplicationObserver(this);
        pluginHost = new LogicBuilderPluginHost(foundation, application, controlProgramViewInfoLord, favoritesLord,
                controlProgramUI, adderAndEditor, internationalizationLord, contextMenuLord, toolBarLord,
                fileChooserAssistant);
        PluginLord pluginLord = new PluginLord(pluginHost, this);

        // The title is resolved for each requested language, filling the application name from the
        // foundation into the localized description text.
        InternationalizedText title = new InternationalizedText() {
            @Override
            public String getText(LanguageInfo languageInfo) {
                return languageInfo.getText("logic-builder-plugin-description",
                        new Object[] {(foundation.getApplicationContext().getApplicationName())});
            }
        };

        // set up the plugin menu
        initialize(application.getWindow(), pluginLord, internationalizationLord, LOGIC_PLUGIN_EXTENSION, title);
    }

    /**
     * A class qualifies only if PluginLoader.implementsInterface finds LogicBuilderPlugin on it.
     */
    public boolean shouldLoadPlugin(Class questionableClass) {
        //noinspection unchecked
        return PluginLoader.implementsInterface(questionableClass, LogicBuilderPlugin.class);
    }

    @Override
    public void uiStartupComplete() {
        // Startup receives both the settings file and the default file.
        startupComplete(getSettingsFile(), getDefaultSettingsFile());
    }

    @Override
    public void uiShuttingDown() {
        shuttingDown(getSettingsFile());
    }

    /**
     * Builds a new File on each call, relative to the program resources directory; this is the
     * same path used at startup and at shutdown.
     */
    public static File getSettingsFile() {
        return new File(CJProductDirectories.getProgramResourcesDir(), "logicbuilder/logicbuilder.plugins");
    }

    public static File getDefaultSettingsFile() {
        return new File(CJProductDirectories.getResourcesDir(), "logicbuilder/logicbuilder-default.plugins");
    }
}
