package com.callazo.addonsupport.logicbuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point of an add-on. Normally this is a singleton object that
 * is initialized from the {@link #initialize(LogicSystem)} method.
 */
public interface LogicAddOn {
    /**
     * Called when the add-on is loaded.
     *
     * @param logicSystem an interface to the Logic Builder application, it is immediately valid and
     *                    may be saved for later use.
     */
    void initialize(@NotNull LogicSystem logicSystem);
}
