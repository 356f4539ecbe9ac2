/*
 * Exposes a text figure's direction as a choice field with two options, normal and vertical.
 * setValue writes the chosen name onto the figure, records an undo memento that holds the previous
 * name, and tells the shared text editor that the figure changed. Restoring that memento swaps the
 * names back and adds a memento for the reverse step. Editability is kept in a flag that setValue
 * checks and that setDisplayedFieldUIInteraction passes on to the UI.
 * notificationOfDisplayedFieldChange relies on setDisplayedFieldUIInteraction having been called
 * first.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceInstance;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

import java.util.ArrayList;
import java.util.List;

public class TextDirectionDisplayedField extends AbstractFigureDisplayedField
{
	private TextDisplayedField.TextEditor textEditor;
	private LanguageInfo              languageInfo;
	private TextFigure                textFigure;
	private DisplayedFieldPiece       displayedFieldPiece;
	private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;
	private Choices                   directionChoices;
	private List<Choice>              choiceList;

    private boolean isEditable = true;

    public TextDirectionDisplayedField( TextDisplayedField.TextEditor textEditor,
    		                            LanguageInfo languageInfo,
    		                            TextFigure   textFigure,
    		                            DisplayedFieldPiece displayedFieldPiece)
    {
        this.textEditor         = textEditor;
        this.languageInfo         = languageInfo;
        this.textFigure           = textFigure;
        this.displayedFieldPiece  = displayedFieldPiece;
        this.choiceList = new ArrayList<Choice>();
        directionChoices = new Choices( "Directions", this.choiceList );
        populateChoices();
    }

    public void setEditable( boolean editable )
    {
        isEditable = editable;
    }

    private void populateChoices()
    {
        // Clearing first means that a repeated call still leaves exactly the two entries.
        choiceList.clear();
        choiceList.add( new ChoiceInstance( null, "normal", "normal" ) );
        choiceList.add( new ChoiceInstance( null, "vertical", "vertical" ) );
    }

    public void setDisplayedFieldUIInteraction( DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction )
    {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;

        // If the field was made read-only before the UI attached, the UI is told now; a later
        // setEditable call only changes the flag and does not reach a UI that is already attached.
        if( isEditable == false )
        {
            displayedFieldUIInteraction.setEditable( false );
        }
    }


    public EditorType getEditorType()
    {
        return EditorType.TEXT_DIRECTION;
    }


    public Object getEditorHint()
    {
        return null;
    }


    public DisplayedFieldEditor getDisplayedFieldEditor()
    {
        return textEditor;
    }


    public String getValue()
    {
        // Reads straight from the figure, so the value reflects undo restores without any cached
        // copy.
        return textFigure.getDirection();
    }


    public DisplayedFieldError setValue( String newDirectionName )
    {
        // A read-only field ignores the edit and returns null, the same result as a successful
        // change.
        if( isEditable == false )
        {
            return null;
        }

        // The old name is read before the change so the memento can put it back; no equality check
        // is made, so choosing the current direction still adds an undo step.
        String oldDirectionName = textFigure.getDirection();

        textFigure.setDirection( newDirectionName );

        TextDirectionMemento memento = new TextDirectionMemento( oldDirectionName, textFigure );

        textEditor.addUndoMemento( memento );
        textEditor.figureChanged();

        return null;
    }


    private class TextDirectionMemento implements Memento
    {
        private String oldDirection;
        private TextFigure figure;

        public TextDirectionMemento( String oldDirection, TextFigure figure )
        {
            this.oldDirection = oldDirection;
            this.figure = figure;
        }


        public void restore( UndoList undola, Modifiable modifiable )
        {
            // The direction current at undo time goes into a new memento added to the given list,
            // so the restore can itself be reversed.
            String previousDirectionName = figure.getDirection();
            figure.setDirection( oldDirection );

            Memento memento = new TextDirectionMemento( previousDirectionName, figure );
            undola.add( memento );

            modifiable.setModified( false, Modifiable.PROPERTY_PAGE_CHANGE );
        }


        public String getDescription( LanguageInfo languageInfo )
        {
            return "Changed text direction";
        }
    }  // End TextDirectionMemento

    public char validate( char c )
    {
    	return 0;
    }

    public boolean hasChoices()
    {
        return true;
    }

    public Choices getChoices()
    {
        // Returns the single Choices object built in the constructor, backed by the list that
        // populateChoices fills.
        return this.directionChoices;
    }

    public DisplayedFieldError validate( String possibleNewName, EditorType editorType )
    {
		return null;
    }


    public DisplayedFieldError validate()
    {
        return null;
    }


    public DisplayedFieldError validateFieldStandAlone()
    {
        return validate();
    }


    public LanguageInfo getControlProgramLanguageInfo()
    {
        return languageInfo;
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

}  // End class TextDirectionDisplayedField
