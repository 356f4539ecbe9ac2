package com.callazo.addonsupport.logicbuilder.impl;

import com.callazo.addonsupport.logicbuilder.LogicSystem;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramManager;
import com.callazo.addonsupport.logicbuilder.impl.language.LanguageManagerImpl;
import com.callazo.addonsupport.logicbuilder.impl.ui.LogicUIManagerImpl;
import com.callazo.addonsupport.logicbuilder.language.LanguageManager;
import com.callazo.addonsupport.logicbuilder.listener.ListenerManager;
import com.callazo.addonsupport.logicbuilder.ui.LogicUIManager;
import com.callazo.logicbuilder.userinterface.graphical.Application;

import org.jetbrains.annotations.NotNull;

/**
 * The Default implementation of the LogicSystem
 */
public class LogicSystemImpl implements LogicSystem {
    /**
     * A reference to the singleton Application instance
     */
    @NotNull
    private Application application;
    /**
     * Source of every listener manager handed out by getListenerManager.
     */
    @NotNull
    private ListenerManagerContainer listenerManagerContainer;
    /**
     * The singleton logic ui manager implementation
     */
    @NotNull
    private LogicUIManagerImpl logicUIManager;
    /**
     * The singleton ControlProgramManager instance
     */
    @NotNull
    private ControlProgramManager controlProgramManager;
    /**
     * The singleton Language Manager instance
     */
    @NotNull
    private LanguageManagerImpl languageManager;
    /**
     * The command line arguments passed to the Logic Builder application
     */
    private String[] commandLineArguments;

    /**
     * Sole constructor
     *  @param application reference to the singleton application instance
     * @param listenerManagerContainer the container of logic api listener managers
     * @param logicUIManager the singleton logicUIManager instance
     * @param controlProgramManager the singleton control program manager instance
     * @param languageManager the singleton language manager instance
     * @param commandLineArguments the command line arguments passed to the Logic Builder application
     */
    public LogicSystemImpl(@NotNull Application application,
                           @NotNull ListenerManagerContainer listenerManagerContainer,
                           @NotNull LogicUIManagerImpl logicUIManager,
                           @NotNull ControlProgramManager controlProgramManager,
                           @NotNull LanguageManagerImpl languageManager,
                           @NotNull String[] commandLineArguments) {
        this.application = application;
        this.listenerManagerContainer = listenerManagerContainer;
        this.logicUIManager = logicUIManager;
        this.controlProgramManager = controlProgramManager;
        this.languageManager = languageManager;
        // Stored as given, with no copy; the factory passes in an already copied array.
        this.commandLineArguments = commandLineArguments;
    }

    @NotNull
    public <L extends ListenerManager> L getListenerManager(@NotNull Class<L> listenerManagerClass) {
        // Delegates the class-to-manager lookup entirely to the container; which classes are
        // supported is decided there.
        return listenerManagerContainer.getListenerManager(listenerManagerClass);
    }

    /**
     * @return the singleton control program manager
     */
    @NotNull
    public ControlProgramManager getControlProgramManager() {
        // Always the same instance passed to the constructor; never replaced.
        return controlProgramManager;
    }

    /**
     *@return the singleton logic ui manager instance
     */
    @Override
    @NotNull
    public LogicUIManager getLogicUIManager() {
        return logicUIManager;
    }

    /**
     *@return the singleton language manager instance
     */
    @NotNull
    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * Invokes the Logic Builder graceful quit behavior
     */
    public void exit() {
        // Goes through the foundation's shutdown with an exiting close interaction rather than
        // ending the JVM directly, so the normal quit sequence runs.
        application.getFoundation().shutdown(new ExitingCloseInteraction(), application.getInternationalizationLord());
    }

    /**
     * Prints errors out to the console
     */
    public void logError(@NotNull String errorMessage) {
        // Written to standard output, not standard error.
        System.out.println(errorMessage);
    }

    /**
     * Prints the throwable instance to the console stack trace
     *
     */
    public void logError(@NotNull Throwable throwable) {
        throwable.printStackTrace();
    }

    /**
     * Returns the command-line arguments passed to the Logic Builder application
     *
     */
    @NotNull
    public String[] getCommandLineArguments() {
        // Returns the stored array itself, so callers share it; changes made by a caller are
        // visible to every later caller.
        return commandLineArguments;
    }
}
