package com.callazo.salamander.api.view;

import java.io.File;

/**
 * Where and how the view renderer saves a graphic, and how it reports save problems.
 */
public interface ViewSaveInteraction
{
    /** Path of the file to save to; null cancels the save. */
    String getSavePath();

    /**
     * Each of these three reports one save problem about the given target file.
     */
    void informUserDocumentIsAlreadyOpenCannotOverwrite(File file);

    void warnUserFileIsReadOnly(File file);

    void notifySaveFailed(File file);

    /** Text recorded as "last edited by" in the saved graphic. */
    String getLastEditedByFlag();
}
