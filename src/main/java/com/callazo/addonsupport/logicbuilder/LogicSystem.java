package com.callazo.addonsupport.logicbuilder;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramManager;
import com.callazo.addonsupport.logicbuilder.language.LanguageManager;
import com.callazo.addonsupport.logicbuilder.listener.ListenerManager;
import com.callazo.addonsupport.logicbuilder.ui.LogicUIManager;

import org.jetbrains.annotations.NotNull;

/**
 * An object of this type is passed to an add-on in response to invocation of the
 * {@link LogicAddOn#initialize(LogicSystem)} method. It provides access to the
 * main Logic builder application.
 */
public interface LogicSystem {
    /**
     * Get an object that handles a certain type of listener.
     *
     * @param managerClass The listener manager class
     * @param <L>          the listener manager type
     * @return a manager class that can be used to register listeners
     */
    @NotNull
    <L extends ListenerManager> L getListenerManager(@NotNull Class<L> managerClass);

    /**
     * Gets an object that manages and gives access to control programs.
     *
     * @return a control program manager.
     */
    @NotNull
    ControlProgramManager getControlProgramManager();

    /**
     * Gets an object that handles add-on UI elements.
     *
     * @return a user interface manager.
     */
    @NotNull
    LogicUIManager getLogicUIManager();

    /**
     * Gets a language manager, which can be used to translate text.
     *
     * @return a language manager.
     */
    @NotNull
    LanguageManager getLanguageManager();

    /**
     * Logs an error message to the internal Logic Builder error log.
     *
     * @param s the error string
     */
    void logError(@NotNull String s);

    /**
     * Logs an exception to the internal Logic Builder error log.
     *
     * @param throwable the exception to log
     */
    void logError(@NotNull Throwable throwable);

    /**
     * Returns the arguments the application was started with; the result is never null, so no
     * arguments means an empty array.
     */
    @NotNull
    String[] getCommandLineArguments();

    /**
     * Requests that the Logic Builder application shut down, which ends this add-on along with it.
     */
    void exit();
}
