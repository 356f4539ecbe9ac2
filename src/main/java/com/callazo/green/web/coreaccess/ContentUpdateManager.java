package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJObservableValue;

import java.util.List;

/**
 * Supplies the value changes a page needs to refresh its controls. firstTimeUpdate selects the
 * initial full update.
 */
public interface ContentUpdateManager extends ContentLocationStatusManager
{
    /**
     * @return true if the current location and action set cause this UI to require a first update to get it
     * on track.
     */
    public boolean needsFirstUpdate();

    public List<CJObservableValue> getObservableChanges();

    public String getObservableId(final CJObservableValue observableValue);

    public List<Association> getPrimitiveValueChangesFromField(boolean firstTimeUpdate);

    public List<Association> getChangesForNoCoreNodeAssociations(boolean firstTimeUpdate);
}
