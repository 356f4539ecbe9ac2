/*
 * Wraps a DisplayedField so that edits made through setValue are recorded on an undo list and
 * reported to an optional listener, while every other DisplayedField call goes to the delegate
 * unchanged. Each setValue stores the old and new values in an inner memento. Restoring that
 * memento writes the old value back to the delegate, asks the parent UI component to update, and
 * pushes the reverse memento so that the restore itself can be undone. Undo descriptions come from
 * the description key, formatted with the two values.
 */
package com.callazo.logicbuilder.userinterface.pmt;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;

public class UndoableDisplayedField implements DisplayedField
{
    /**
     * Wrapped field that holds the real value; every read and validation is answered by it.
     */
    protected DisplayedField delegate;
    /**
     * UI component refreshed after a memento restores a value, because the restore writes to the
     * delegate behind the editor's back.
     */
    protected DisplayedFieldUIComponent parent;
    protected UndoList undoList;
    protected LanguageInfo languageInfo;
    /**
     * Resource key for the undo description; its text is formatted with the previous value as
     * argument 0 and the new value as argument 1.
     */
    protected String descriptionKey;
    protected DisplayedFieldMemento memento;
    protected ChangeListener changeListener;

    public UndoableDisplayedField(DisplayedField delegate, DisplayedFieldUIComponent parent, UndoList undoList, LanguageInfo languageInfo, String descriptionKey)
    {
        this.delegate = delegate;
        this.parent = parent;
        this.undoList = undoList;
        this.languageInfo = languageInfo;
        this.descriptionKey = descriptionKey;
    }

    public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction)
    {
        delegate.setDisplayedFieldUIInteraction(displayedFieldUIInteraction);
    }

    public EditorType getEditorType()
    {
        return delegate.getEditorType();
    }

    public Object getEditorHint()
    {
        return delegate.getEditorHint();
    }

    public DisplayedFieldEditor getDisplayedFieldEditor()
    {
        return delegate.getDisplayedFieldEditor();
    }

    public DisplayedFieldError setValue(String newValue)
    {
        // The old value has to be read before delegating, otherwise the memento would record the
        // new value on both sides.
        String previousValue = delegate.getValue();
        DisplayedFieldError error =  delegate.setValue(newValue);
        // The memento is added whatever error the delegate returned.
        undoList.add(new DisplayedFieldMemento(previousValue, newValue));
        // The listener is optional; with none set, only the undo entry is made.
        if (changeListener != null)
            changeListener.fieldChanged(newValue);

        return error;
    }

    public String getValue()
    {
        return delegate.getValue();
    }

    public boolean hasChoices()
    {
        return delegate.hasChoices();
    }

    public Choices getChoices()
    {
        return delegate.getChoices();
    }

    public char validate(char c)
    {
        return delegate.validate(c);
    }

    public DisplayedFieldError validate(String s, EditorType editorType)
    {
        return delegate.validate(s, editorType);
    }

    public DisplayedFieldError validate()
    {
        return delegate.validate();
    }

    public LanguageInfo getControlProgramLanguageInfo()
    {
        return delegate.getControlProgramLanguageInfo();
    }

    public boolean isDefaultValueSetValue()
    {
        return delegate.isDefaultValueSetValue();
    }

    public boolean isDefaultValueSetOverridden()
    {
        return delegate.isDefaultValueSetOverridden();
    }

    public void notificationOfDisplayedFieldChange()
    {
        delegate.notificationOfDisplayedFieldChange();
    }

    public DisplayedFieldPiece getDisplayedFieldPiece()
    {
        return delegate.getDisplayedFieldPiece();
    }

    public boolean isValueSetOverridable()
    {
        return delegate.isValueSetOverridable();
    }

    public DisplayedFieldError validateFieldStandAlone()
    {
        return delegate.validateFieldStandAlone();
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setChangeListener(ChangeListener changeListener)
    {
        this.changeListener = changeListener;
    }

    /**
     * Told the new value after each setValue made through this wrapper; restores from the undo
     * list call the delegate directly and do not fire it.
     */
    public interface ChangeListener
    {
        public void fieldChanged(String newValue);
    }

    /**
     * Non-static inner class so that it can reach the enclosing delegate, parent and
     * descriptionKey.
     */
    private class DisplayedFieldMemento implements Memento
    {
        String previousValue;
        String newValue;

        private DisplayedFieldMemento(String previousValue, String newValue)
        {
            this.previousValue = previousValue;
            this.newValue = newValue;
        }

        /**
         * Writes previousValue straight to the delegate, so no extra memento or listener call
         * comes from setValue. The swapped entry then goes onto the list passed in, not onto the
         * field. For example, undoing "1"→"2" sets "1" and adds a "2"→"1" entry.
         */
        public void restore(UndoList undoList, Modifiable modifiable)
        {
            delegate.setValue(previousValue);
            parent.update();
            undoList.add(new DisplayedFieldMemento(newValue, previousValue));
        }

        public String getDescription(LanguageInfo languageInfo)
        {
            return languageInfo.getText(descriptionKey, new Object[]{previousValue, newValue});
        }
    }

}
