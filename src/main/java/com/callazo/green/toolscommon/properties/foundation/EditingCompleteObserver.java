package com.callazo.green.toolscommon.properties.foundation;

/**
 * Told when editing in a properties editor ended without errors, saved or cancelled.
 */
public interface EditingCompleteObserver<E extends PropertiesEditor>
{
    /**
     * Through AbstractCancelablePropertiesEditor, a refused or failed save never reaches this, so
     * savedSettings false means a cancel. It is called just before the editor's cleanup.
     */
    void editingSuccessfullyCompleted(E editor, boolean savedSettings);
}
