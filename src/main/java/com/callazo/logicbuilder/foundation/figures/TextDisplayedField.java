/*
 * Lets a user edit a text figure's text as a plain text field and records each real change for
 * undo. setValue turns line breaks into spaces and skips the change if the text is unchanged.
 * Otherwise it gives the editor a memento of the old text, updates the figure and notifies the
 * editor. The nested TextEditor interface is the contract that this field and the direction field
 * both use: the editor collects undo mementos and is told when the figure changes.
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

public class TextDisplayedField extends AbstractFigureDisplayedField
{

    /**
     * Implemented by the editor that owns the text fields; figureChanged is called after each
     * applied edit, and addUndoMemento receives the memento before the figure changes here but
     * after it changes in the direction field.
     */
    public interface TextEditor extends DisplayedFieldEditor
    {
        void figureChanged();

        void addUndoMemento( Memento memento );
    }

    private TextEditor textEditor;
    private LanguageInfo            languageInfo;
    private TextFigure               textFigure;
    private DisplayedFieldPiece       displayedFieldPiece;
    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;

    private boolean isEditable = true;

    public TextDisplayedField( TextEditor textEditor, LanguageInfo languageInfo, TextFigure textFigure, DisplayedFieldPiece displayedFieldPiece)
    {
        this.textEditor         = textEditor;
        this.languageInfo         = languageInfo;
        this.textFigure           = textFigure;
        this.displayedFieldPiece  = displayedFieldPiece;
    }

    public void setEditable( boolean editable )
    {
        isEditable = editable;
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
        return textEditor;
    }

    public EditorType getEditorType()
    {
        return EditorType.TEXT;
    }

    public LanguageInfo getControlProgramLanguageInfo()
    {
        return languageInfo;
    }

    public String getValue()
    {
        return textFigure.getText();
    }

    public DisplayedFieldError setValue( String newText )
    {
        // A read-only field drops the edit and returns no error.
        if( isEditable == false )
        {
            return null;
        }

        // line breaks are turned into spaces
        newText = newText.replace( '\n', ' ' );

        // The comparison runs after the line break replacement, so typing a\nb over the text a b
        // adds no undo step.
        if( newText.equals( textFigure.getText() ) == true )
        {
             // only add it if the new text is different
             return null;
        }

        String oldText = textFigure.getText();
        // The memento is built before setText so that it captures the old text.
        TextMemento memento = new TextMemento( oldText, textFigure );

        textEditor.addUndoMemento( memento );
        textFigure.setText( newText );

        textEditor.figureChanged();

        return null;
    }


    public char validate( char ch )   // required by the DisplayedField interface; accepts every character
    {
        return ch;
    }


    public DisplayedFieldError validate( String value, EditorType editorType )
    {
        // No validation desired
        return null;
    }


    public boolean hasChoices()
    {
        return false;
    }


    public void setDisplayedFieldUIInteraction( DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction  )
    {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;

        if( isEditable == false )
        {
            // Applies a read-only state that was set before the UI attached; a later setEditable
            // call does not reach the UI.
            displayedFieldUIInteraction.setEditable( false );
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


    public void notificationOfDisplayedFieldChange()
    {
        // Throws NullPointerException if no UI interaction has been set yet.
        displayedFieldUIInteraction.update();
    }


    public DisplayedFieldPiece getDisplayedFieldPiece()
    {
        return displayedFieldPiece;
    }


    private class TextMemento implements Memento
    {
        String text;
        TextFigure figure;

        public TextMemento( String text, TextFigure figure )
        {
            this.text = text;
            this.figure = figure;
        }

        public void restore( UndoList undola, Modifiable modifiable )
        {
            // The text present at undo time goes into a new memento added to the given list, so
            // the restore can itself be reversed.
            String newText = new String( figure.getText() );
            figure.setText( text );
            Memento memento = new TextMemento( newText, figure );
            undola.add( memento );

            modifiable.setModified( false, Modifiable.PROPERTY_PAGE_CHANGE );
        }

        public String getDescription( LanguageInfo languageInfo )
        {
            return null;
        }
    }  // End TextMemento


}  // End class TextDisplayedField
