/*
 * Exposes a text figure's background transparency as a boolean displayed field. getValue renders
 * the figure's flag as "true" or "false". setValue parses the edited string, writes it to the
 * figure, records an undo memento and notifies the Interaction callback. The displayed-field UI
 * registers itself through setDisplayedFieldUIInteraction, and notificationOfDisplayedFieldChange
 * or updateValues push it to refresh.
 */
package com.callazo.logicbuilder.foundation.figures;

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

public class TransparentBackgroundDisplayedField extends AbstractFigureDisplayedField
{
    private TextFigure figure;
    /**
     * Supplied by the constructor's caller; setValue reports every real change to it, first as an
     * undo memento and then through figureChanged.
     */
    private Interaction interaction;
    private DisplayedFieldPiece displayedFieldPiece;
    /**
     * Null until setDisplayedFieldUIInteraction is called; notificationOfDisplayedFieldChange
     * dereferences it directly, so that call must come first, while updateValues tolerates null.
     */
    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;

    public TransparentBackgroundDisplayedField(TextFigure figure, Interaction interaction, DisplayedFieldPiece displayedFieldPiece) {
        this.figure = figure;
        this.interaction = interaction;
        this.displayedFieldPiece = displayedFieldPiece;
    }

    public Choices getChoices()
    {
        return null;
    }

    public Object getEditorHint()
    {
        return null;
    }

    public DisplayedFieldEditor getDisplayedFieldEditor()
    {
        return null;
    }

    /**
     * Choices, editor hint, editor and language info are all null and hasChoices is false, so the
     * BOOL editor type is the only editing information this field supplies.
     */
    public EditorType getEditorType()
    {
        return EditorType.BOOL;
    }

    public LanguageInfo getControlProgramLanguageInfo()
    {
        return null;
    }

    public String getValue()
    {
          return Boolean.toString(figure.isBackgroundTransparent());
    }

    public boolean hasChoices()
    {
        return false;
    }

    public void notificationOfDisplayedFieldChange()
    {
        displayedFieldUIInteraction.update();
    }

    public DisplayedFieldPiece getDisplayedFieldPiece()
    {
        return displayedFieldPiece;
    }

    public void setDisplayedFieldUIInteraction(DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction)
    {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
    }

    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType)
    {
        try
        {
            // Boolean.valueOf accepts any string, mapping case-insensitive "true" to true and
            // everything else, including null, to false.
            Boolean.valueOf(potentialValue);
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new TransparentBackgroundError();
        }

    }

    public DisplayedFieldError setValue(String value)
    {
        try
        {
            Boolean isTransparent = Boolean.valueOf(value);
            // An unchanged value returns early, so no undo entry is recorded and figureChanged is
            // not fired.
            if (figure.isBackgroundTransparent() == isTransparent)
            {
                return null;
            }
            figure.setBackgroundTransparent(isTransparent);
            // Built after the setter, so negating the new flag yields the previous one: for an
            // opaque figure, setValue("TRUE") stores true and the memento remembers false.
            Memento memento = new TransparentBackgroundColorMemento(!figure.isBackgroundTransparent(), figure);
            interaction.addUndoMemento(memento);
            interaction.figureChanged();
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new TransparentBackgroundError();
        }
    }

    public DisplayedFieldError validate()
    {
        return null;
    }


    public DisplayedFieldError validateFieldStandAlone()
    {
        return validate();
    }

    /**
     * Every character is accepted unchanged.
     */
    public char validate(char character)
    {
        return character;
    }

    void updateValues()
    {
        if (displayedFieldUIInteraction != null)
        {
            displayedFieldUIInteraction.update();
        }
    }

    public interface Interaction
    {
        public void figureChanged();

        public void addUndoMemento(Memento memento);
    }

    /**
     * Holds the flag value from before the change; restore writes it back and adds a memento with
     * the opposite value to the given undo list, so the restore can itself be reversed.
     */
    private class TransparentBackgroundColorMemento implements Memento
    {
        boolean wasTransparent;
        TextFigure figure;

        public TransparentBackgroundColorMemento(boolean wasTransparent, TextFigure figure)
        {
            this.wasTransparent = wasTransparent;
            this.figure = figure;
        }

        public void restore(UndoList undoList, Modifiable modifiable)
        {
            figure.setBackgroundTransparent(wasTransparent);
            Memento memento = new TransparentBackgroundColorMemento(!wasTransparent, figure);
            undoList.add(memento);
            modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
        }

        public String getDescription(LanguageInfo languageInfo)
        {
            return languageInfo.getText("Changed-background-transparency");
        }
    }

    private class TransparentBackgroundError implements DisplayedFieldError
    {

        public String getMessage(LanguageInfo languageInfo)
        {
            return languageInfo.getText("Invalid-value");
        }
    }
}
