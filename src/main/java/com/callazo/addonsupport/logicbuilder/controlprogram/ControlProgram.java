package com.callazo.addonsupport.logicbuilder.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Logic;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a single control program document.
 */
public interface ControlProgram {
    /**
     * Saves a control program to its original file.
     */
    void save() throws IOException;

    /**
     * Saves a control program to a new file.
     *
     * @param file the file to save to.
     */
    void save(@NotNull File file) throws IOException;

    /**
     * Requests that this control program be closed.
     */
    void close();

    /**
     * Gives a reference to this document that can be kept after this object's action has finished.
     */
    @NotNull
    ControlProgramReference getReference();

    /**
     * Gets the file this control program is connected to.
     *
     * @return The control program's file or null if the control program isn't real.
     */
    @Nullable
    File getFile();

    /**
     * True when the document uses metric units.
     */
    boolean isMetric();

    @NotNull
    Logic getLogic();

    @NotNull
    EquipmentClassificationEditor getEquipmentClassificationEditor();

    @NotNull
    EditOrderEditor getEditOrderEditor();

    /**
     * Passing true recompiles before collecting, so the list reflects the current logic rather
     * than the last compile.
     */
    @NotNull
    List<Error> getErrors(boolean recompileFirst);

    /**
     * True when there are changes not yet saved.
     */
    boolean isModified();

    @NotNull
    DataEditor getDataEditor();

    @NotNull
    TranslationEditor getTranslationEditor();
}
