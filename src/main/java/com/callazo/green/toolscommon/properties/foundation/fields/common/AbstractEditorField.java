package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * Base of the editor fields: keeps the enabled state, the error of the current value, the UIs and
 * the value change observers. Subclasses call fireValueChanged() after their value changed; the value
 * is then checked with validate() and UIs and observers are told.
 */
public abstract class AbstractEditorField implements EditorField
{
    protected final EditorFieldUIObserverLord editorFieldUIObserverLord = new EditorFieldUIObserverLord();
    protected final EditorFieldValueChangeObserverLord editorFieldValueChangeObserverLord = new EditorFieldValueChangeObserverLord();
    private boolean enabled;
    /**
     * Null means the current value has no error. This is set by checkForErrors, setError and
     * removeError.
     */
    protected EditorFieldError error;

    protected AbstractEditorField(boolean isEnabled)
    {
        this.enabled = isEnabled;
    }

    /**
     * @return the error of the current value, or null
     */
    protected abstract EditorFieldError validate();

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        // The UIs are told only when the state really changes.
        if (this.enabled != enabled)
        {
            this.enabled = enabled;
            editorFieldUIObserverLord.notifyStateUpdated();
        }
    }

    @Override
    public EditorFieldError getError()
    {
        return error;
    }

    public void setError(EditorFieldError error)
    {
        // This error lasts only until the next check: the next value change, checkForErrors or
        // revalidate replaces it.
        this.error = error;
        fireStateUpdatedNotificationToUI();
    }

    public void removeError()
    {
        this.error = null;
        fireStateUpdatedNotificationToUI();
    }

    /**
     * Tells the UIs to show the state of the field again.
     */
    protected void fireStateUpdatedNotificationToUI()
    {
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    /**
     * Checks the current value again and tells the UIs.
     */
    public void checkForErrors()
    {
        // The error is set before the UIs are told, so they read the new error.
        error = validate();
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    /**
     * Checks the new value and tells the UIs and the value change observers.
     */
    protected void fireValueChanged()
    {
        // The value is checked before the observers are told, so getError and isValid already
        // reflect the new value when they run.
        checkForErrors();
        editorFieldValueChangeObserverLord.notifyValueChanged();
    }

    /**
     * Checks the current value again, for when what it is checked against changed.
     */
    public void revalidate()
    {
        checkForErrors();
    }

    /**
     * @return whether the current value has no error
     */
    public boolean isValid()
    {
        return error == null;
    }

    @Override
    public void addEditorFieldUI(EditorFieldUI editorFieldUI)
    {
        editorFieldUIObserverLord.addEditorFieldUI(editorFieldUI);
    }

    @Override
    public void removeEditorFieldUI(EditorFieldUI editorFieldUI)
    {
        editorFieldUIObserverLord.removeEditorFieldUI(editorFieldUI);
    }

    @Override
    public void addEditorFieldValueChangeObserver(EditorFieldValueChangeObserver observer)
    {
        editorFieldValueChangeObserverLord.addEditorFieldValueChangeObserver(observer);
    }

    @Override
    public void removeEditorFieldValueChangeObserver(EditorFieldValueChangeObserver observer)
    {
        editorFieldValueChangeObserverLord.removeEditorFieldValueChangeObserver(observer);
    }

    @Override
    public void cleanup()
    {
        // After this, state and value changes reach no UI or observer.
        editorFieldUIObserverLord.removeAll();
        editorFieldValueChangeObserverLord.removeAll();
    }

    protected String dumpErrorForDebugPurposes()
    {
        return error == null ? "" : "[" + error.getErrorLevel() + ": " + error.getMessage() + "]";
    }
}
