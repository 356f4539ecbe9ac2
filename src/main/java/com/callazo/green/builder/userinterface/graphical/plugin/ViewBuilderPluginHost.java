/*
 * Gathers the View Builder's core services and hands them to plugins through plain getters,
 * meeting the PluginHost contract. The constructor only stores the six references it receives and
 * checks none of them, so a null argument comes back as null from the matching getter.
 */
package com.callazo.green.builder.userinterface.graphical.plugin;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.userinterface.graphical.Application;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.plugin.PluginHost;

import javax.swing.JFrame;

/**
 * Plugin host for View Builder.
 * @see com.callazo.green.builder.userinterface.graphical.plugin.ViewBuilderPlugin
 */

public class ViewBuilderPluginHost implements PluginHost {

    /**
     * Each field is set once in the constructor and returned unchanged by its getter.
     */
    private Foundation foundation;
    private Application application;
    private ViewDirector viewDirector;
    private ActuatorsDirector actuatorsDirector;
    private InternationalizationLord internationalizationLord;
    private FileChooserAssistant fileChooserAssistant;

    public ViewBuilderPluginHost(Foundation foundation,
                                 Application application,
                                 ViewDirector viewDirector,
                                 ActuatorsDirector actuatorsDirector,
                                 InternationalizationLord internationalizationLord,
                                 FileChooserAssistant fileChooserAssistant) {
        this.foundation = foundation;
        this.application = application;
        this.viewDirector = viewDirector;
        this.actuatorsDirector = actuatorsDirector;
        this.internationalizationLord = internationalizationLord;
        this.fileChooserAssistant = fileChooserAssistant;
    }

    public String getName() {
        // Fixed identifier for this host; it is the same for every instance.
        return "ViewBuilderPluginHost";
    }

    public JFrame getMainFrame() {
        // Asks the application for its frame on every call instead of storing it, so plugins get
        // whatever frame the application returns at that moment.
        return application.getMainFrame();
    }

    public Application getApplication() {
        // Gives plugins the whole application object, not just its frame.
        return application;
    }

    public Foundation getFoundation() {
        return foundation;
    }

    public ViewDirector getViewDirector() {
        return viewDirector;
    }

    public ActuatorsDirector getActuatorsDirector() {
        return actuatorsDirector;
    }

    public InternationalizationLord getInternationalizationLord() {
        return internationalizationLord;
    }

    public FileChooserAssistant getFileChooserAssistant() {
        return fileChooserAssistant;
    }

}
