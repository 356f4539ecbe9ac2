package com.callazo.addonsupport.logicbuilder.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicReference;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Manages control program documents.
 */
public interface ControlProgramManager {
    /**
     * Creates a control program document in memory. This document is not connected to a file.
     *
     * @return A reference to the newly created control program.
     */
    @NotNull
    ControlProgramReference createNew();

    /**
     * Opens an existing control program file in the Logic Builder application.
     *
     * @param file The file to open
     * @return A reference to the control program
     */
    @NotNull
    ControlProgramReference open(@NotNull File file) throws IOException;

    /**
     * Returns the control program that is currently active.
     *
     * @return The active control program document.
     */
    @NotNull
    ControlProgramReference getActiveControlProgram();

    /**
     * Returns the logic currently being edited, reached through a reference so it must be used via
     * runAction.
     */
    @NotNull
    LogicReference getActiveLogic();

    /**
     * Returns a list of references to all open control program documents.
     *
     * @return A list of open control program references.
     */
    @NotNull
    List<ControlProgramReference> getOpenControlPrograms();
}
