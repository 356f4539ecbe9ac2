package com.callazo.green.toolscommon.properties.foundation;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A properties editor keeping its fields in the order added. It watches the values of its fields
 * and tells its observers when the most severe error of the fields changes.
 */
public class BasicPropertiesEditor<F extends EditorField> implements PropertiesEditor<F>
{
    protected final List<F> editorFields = new ArrayList<F>();
    /**
     * The level last reported to observers; errorStatusChanged compares against it to decide
     * whether to notify.
     */
    protected ErrorLevel mostSevereError = ErrorLevel.None;

    private final boolean isEditable;
    private boolean isBusy;
    /**
     * Copy-on-write, so an observer may add or remove observers while being notified; each loop
     * iterates over a snapshot.
     */
    private final List<PropertiesEditorObserver> observers = new CopyOnWriteArrayList<PropertiesEditorObserver>();
    private final List<EditingCompleteObserver> editingCompleteObservers = new CopyOnWriteArrayList<EditingCompleteObserver>();
    /**
     * A single instance shared by all fields, so cleanup can remove it from each one.
     */
    private final EditorField.EditorFieldValueChangeObserver fieldObserver = new EditorField.EditorFieldValueChangeObserver()
    {
        public void valueChanged()
        {
            errorStatusChanged();
        }
    };

    public BasicPropertiesEditor(boolean isEditable)
    {
        this.isEditable = isEditable;
    }

    public void add(F editorField)
    {
        // Null and fields already present, by equals, are ignored.
        if (editorField == null || editorFields.contains(editorField))
            return;
        editorFields.add(editorField);
        editorField.addEditorFieldValueChangeObserver(fieldObserver);
        // A field added with an error already set may change the most severe level at once.
        errorStatusChanged();
    }

    public List<F> getEditorFields()
    {
        // A read-only but live view: fields added later show through.
        return Collections.unmodifiableList(editorFields);
    }

    public boolean isEditable()
    {
        return isEditable;
    }

    /**
     * @return whether the editor was made editable, so its fields can be switched on
     */
    public boolean isEnabled()
    {
        return isEditable;
    }

    public ErrorLevel getMostSevereError()
    {
        // Recomputes and stores the level without notifying observers.
        mostSevereError = computeMostSevereError();
        return mostSevereError;
    }

    private ErrorLevel computeMostSevereError()
    {
        ErrorLevel level = ErrorLevel.None;
        for (F field : editorFields)
        {
            EditorFieldError error = field.getError();
            if (error != null)
                level = ErrorLevel.getMostSevereErrorLevel(level, error.getErrorLevel());
        }
        return level;
    }

    /**
     * Works out the most severe error of the fields again and, if it changed, tells the observers.
     */
    public void errorStatusChanged()
    {
        ErrorLevel level = computeMostSevereError();
        // Notifies only on a real change, so repeated value changes with the same worst level stay
        // silent.
        if (level != mostSevereError)
        {
            mostSevereError = level;
            notifyObserversOfErrorStatusChange();
        }
    }

    /**
     * Tells the observers the most severe error as it stands, for subclasses that set it.
     */
    protected void notifyObserversOfErrorStatusChange()
    {
        for (PropertiesEditorObserver observer : observers)
            observer.notificationErrorStatusChanged(mostSevereError);
    }

    /**
     * @return one line per field with an error, for debugging
     */
    public String dumpErrors()
    {
        return PropertiesEditorUtility.dumpErrors(editorFields);
    }

    public boolean hasMadeChanges()
    {
        for (F field : editorFields)
            if (field.hasMadeChanges())
                return true;
        return false;
    }

    public boolean isBusy()
    {
        return isBusy;
    }

    /**
     * Marks the editor busy (a long check or save is running) and tells the observers.
     */
    public void setBusy(boolean busy)
    {
        // Setting the same value again is ignored, so observers hear only real changes.
        if (isBusy == busy)
            return;
        isBusy = busy;
        for (PropertiesEditorObserver observer : observers)
            observer.notificationBusyStatusChanged(busy);
    }

    public void addPropertiesEditorObserver(PropertiesEditorObserver observer, boolean notifyNow)
    {
        // An observer added twice is kept once; notifyNow still sends the current state to it.
        if (!observers.contains(observer))
            observers.add(observer);
        if (notifyNow)
        {
            // Recomputed here, so the new observer gets the fields' current level rather than the
            // stored one.
            observer.notificationErrorStatusChanged(getMostSevereError());
            observer.notificationBusyStatusChanged(isBusy);
        }
    }

    public void removePropertiesEditorObserver(PropertiesEditorObserver observer)
    {
        observers.remove(observer);
    }

    public void addEditingCompleteObserver(EditingCompleteObserver observer)
    {
        if (!editingCompleteObservers.contains(observer))
            editingCompleteObservers.add(observer);
    }

    public void removeEditingCompleteObserver(EditingCompleteObserver observer)
    {
        editingCompleteObservers.remove(observer);
    }

    /**
     * Tells the editing complete observers that editing ended.
     */
    @SuppressWarnings("unchecked")
    protected void notifyEditingComplete(boolean savedSettings)
    {
        // EditingCompleteObserver is used as a raw type, hence the unchecked call.
        for (EditingCompleteObserver observer : editingCompleteObservers)
            observer.editingSuccessfullyCompleted(this, savedSettings);
    }

    public void cleanup()
    {
        // Each field is unhooked before its own cleanup. The fields stay in the list, but after
        // this no observer is notified.
        for (F field : editorFields)
        {
            field.removeEditorFieldValueChangeObserver(fieldObserver);
            field.cleanup();
        }
        observers.clear();
        editingCompleteObservers.clear();
    }
}
