/*
 * Aggregates the outcome of an upgrade run: a validity flag, errors not tied to a file, and one
 * FileUpdate per processed file.
 */
package com.callazo.green.core.ui.css.standards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateResult
{
    private boolean isValid;
    private List<UpdateException> errors = new ArrayList<UpdateException>();
    private List<FileUpdate> updates = new ArrayList<FileUpdate>();

    public UpdateResult() {
        isValid = true;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    public void addError(UpdateException error) {
        errors.add(error);
    }

    /**
     * Returns a new list with the result-level errors first, then each FileUpdate's errors in the
     * order the updates were added.
     */
    public List<UpdateException> getErrors() {
        List<UpdateException> allErrors = new ArrayList<UpdateException>(errors);
        for(FileUpdate update : updates)
            allErrors.addAll(update.getErrors());
        return allErrors;
    }

    public void addCssUpdate(FileUpdate update) {
        updates.add(update);
    }

    /**
     * Read-only view that reflects later additions.
     */
    public List<FileUpdate> getCssUpdates() {
        return Collections.unmodifiableList(updates);
    }

    public int getFileCount() {
        return updates.size();
    }
}
