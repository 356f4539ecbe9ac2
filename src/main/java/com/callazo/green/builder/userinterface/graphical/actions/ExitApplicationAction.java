/*
 * Handles the exit command in one of two ways, chosen by whether the application registrar says
 * this application should exit. If it should not, every open view is closed and the window is only
 * hidden. If it should, the whole foundation is shut down. Both paths share a save interaction and
 * a close interaction built against the application's parent window, and these are passed to the
 * close or shutdown logic. The exit actuator is looked up once at construction, and only its
 * restart flag is touched before shutdown.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.actuators.CloseViewActuator;
import com.callazo.green.builder.foundation.actuators.ExitActuator;
import com.callazo.green.builder.foundation.actuators.SaveViewActuator;
import com.callazo.green.builder.foundation.interaction.CloseViewInteraction;
import com.callazo.green.builder.foundation.interaction.SaveViewInteraction;
import com.callazo.green.builder.userinterface.graphical.Application;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.interaction.SwingCloseViewInteraction;
import com.callazo.green.builder.userinterface.graphical.interaction.SwingExitInteraction;
import com.callazo.green.builder.userinterface.graphical.interaction.SwingSaveViewInteraction;
import com.callazo.green.common.ApplicationResgistrar;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

public class ExitApplicationAction extends InternationalizedAbstractAction {
    JFrame frame;

    private Foundation foundation;
    private FileChooserAssistant fileChooserAssistant;

    private LanguageInfo languageInfo;
    private TemplateMarker templateMarker;
    private ExitActuator actuator;
    private Application application;
    private final PreferencesContainer preferences;


    public ExitApplicationAction(Application application, Foundation foundation, FileChooserAssistant fileChooserAssistant, LanguageInfo languageInfo, TemplateMarker templateMarker, PreferencesContainer preferences) {
        super(languageInfo, "exit-application", "resources/toolbar/empty.gif", "exit-application-mnemonic", "exit-application-tooltip", "exit-application-accelerator");
        this.application = application;
        this.foundation = foundation;
        this.fileChooserAssistant = fileChooserAssistant;
        this.languageInfo = languageInfo;
        this.templateMarker = templateMarker;
        this.preferences = preferences;
        // The actuator is fetched by its class from the actuators director and cast, so the
        // director must return an ExitActuator for that key.
        actuator =  (ExitActuator) foundation.getActuatorsDirector().getActuator(ExitActuator.class);
    }


    public void actionPerformed(ActionEvent event) {

        // Menu and toolbar exits never ask for a restart; callers that want one call exit(true)
        // directly.
        exit(false);

    }

    public void exit(boolean restart) {
        // The preference is read on every call, so a change applies at the next exit without
        // rebuilding the action.
        boolean retainRevHistory = preferences.getPropertyValueBoolean("retain-rev-history-on-save-as");
        // The interactions are created fresh on each exit, so they use the current parent window
        // and the preference value just read.
        SaveViewInteraction saver = new SwingSaveViewInteraction(application.getParent(), foundation.getViewDirector(), fileChooserAssistant, languageInfo, false, templateMarker, retainRevHistory);
        CloseViewInteraction closer = new SwingCloseViewInteraction(application.getParent(), languageInfo);

        // When the registrar says this application should not exit, the process keeps running and
        // the only visible effect is hiding the window.
        if (!ApplicationResgistrar.shouldExit(ApplicationResgistrar.Application.VIEWBUILDER)) {
            SaveViewActuator saveActuator = (SaveViewActuator) foundation.getActuatorsDirector().getActuator(SaveViewActuator.class);
            // The window is hidden only when closeAllViews returns true; a false result leaves the
            // window showing.
            if (CloseViewActuator.closeAllViews(foundation.getViewDirector(), saveActuator, closer, saver)) {
                application.hide();
            }
        } else {
            // The restart flag is set before shutDown is called, so it is already in place while
            // the shutdown runs.
            actuator.setRestartOnExit(restart);

            SwingExitInteraction exitInteraction = new SwingExitInteraction(application);

            // Open views are handled during shutdown through the same close and save interactions
            // used on the hide path.
            foundation.shutDown(exitInteraction, closer, saver);
        }
    }
}
