/*
 * Exposes a figure's fill pattern as an editable displayed-field value. getValue encodes the
 * pattern key and both colours separated by ';'. setValue and validate use only the text before
 * the first ';' and look that key up in PatternLord. A real change first sends an undo memento
 * holding the previous pattern through Interaction, then applies the new pattern and calls
 * figureChanged. Restoring a memento pushes a reverse memento, so each undo step can itself be
 * undone.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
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

public class FillPatternDisplayedField extends AbstractFigureDisplayedField {
    private Figure figure;
    private Interaction interaction;
    private DisplayedFieldPiece displayedFieldPiece;

    public FillPatternDisplayedField( Figure figure, Interaction interaction, DisplayedFieldPiece displayedFieldPiece ) {
        this.figure = figure;
        this.interaction = interaction;
        this.displayedFieldPiece = displayedFieldPiece;
    }

    /**
     * Callbacks the owning editor provides: recording undo steps and reacting to a changed figure.
     */
    public interface Interaction {
        public void addUndoMemento(Memento memento);
        public void figureChanged();
    }

    public EditorType getEditorType() {
        return EditorType.FILL_PATTERN;
    }

    public Object getEditorHint() {
        return null;
    }

    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return null;
    }

    /**
     * A null fill pattern is reported as the NOT_FILLED key, so the value always starts with a
     * key. The colours are packed ARGB ints, so with pattern key K, a black foreground and a white
     * background the value is "K;-16777216;-1".
     */
    public String getValue() {
        String returnValue = "";
        if (figure.getFillPattern() != null) {
            returnValue = figure.getFillPattern().getKey();
        } else {
            returnValue = PatternLord.NOT_FILLED.getKey();
        }
        return returnValue + ";" + figure.getForeground().getRGB() + ";" + figure.getBackground().getRGB();
    }

    /**
     * Accepts either a bare key or the full getValue format. An unknown key returns an
     * InvalidFillPattern error and leaves the figure untouched.
     */
    public DisplayedFieldError setValue( String value ) {
        int colonIndex = value.indexOf( ";" );
        if (colonIndex != -1) {
            value = value.substring(0 , colonIndex);
        }
        FillPattern newPattern = PatternLord.getInstance().getFillPattern(value);
        if ( newPattern == null ) {
            return new InvalidFillPattern();
        }
        // Compares by identity; choosing the pattern instance already set records no undo step and
        // sends no change notification.
        if ( newPattern == figure.getFillPattern() ) {
            return null;
        }

        // The memento must be built before setFillPattern so that it captures the pattern being
        // replaced.
        FillPatternMemento mem = new FillPatternMemento(figure.getFillPattern(), figure);
        interaction.addUndoMemento(mem);
        figure.setFillPattern(newPattern);
        interaction.figureChanged();
        return null;
    }
    
    private class InvalidFillPattern implements DisplayedFieldError {
        public String getMessage( LanguageInfo languageInfo ) {
            return languageInfo.getText( "Invalid-Fill-Type" );
        }
    }

    public boolean hasChoices() {
        return false;
    }

    public Choices getChoices() {
        return null;
    }

    /**
     * Every typed character is accepted; the key is checked as a whole in validate(String,
     * EditorType).
     */
    public char validate( char ch ) {
        return ch;
    }

    /**
     * Applies the same key parsing and lookup as setValue, but never changes the figure.
     */
    public DisplayedFieldError validate( String value, EditorType editorType ) {
        int colonIndex = value.indexOf( ";" );
        if (colonIndex != -1) {
            value = value.substring( 0 , colonIndex );
        }
        FillPattern newPattern = PatternLord.getInstance().getFillPattern( value );
        if ( newPattern == null ) {
            return new InvalidFillPattern();
        }
        return null;
    }

    public DisplayedFieldError validate() {
        return validate( getValue(), EditorType.FILL_PATTERN );
    }

    public DisplayedFieldError validateFieldStandAlone() {
        return validate();
    }

    public LanguageInfo getControlProgramLanguageInfo() {
        return null;
    }

    /**
     * Undo step that puts back an earlier fill pattern; a null oldPattern returns the figure to
     * unfilled.
     */
    private class FillPatternMemento implements Memento {
        FillPattern oldPattern;
        Figure figure;
                
        public FillPatternMemento( FillPattern lp, Figure figure ) {
            oldPattern = lp;
            this.figure = figure;
        }

        public void restore( UndoList undoList, Modifiable modifyable ) {
            // The current pattern is read before reverting so that the memento added to undoList
            // reverses this restore.
            FillPattern curPattern = figure.getFillPattern();
            figure.setFillPattern( oldPattern );
            if ( oldPattern == null ) {
                figure.setFilled(false);
            } else {
                    figure.setFilled(true);
             }
            Memento mem = new FillPatternMemento( curPattern, figure );
            undoList.add( mem );
            modifyable.setModified( false , 4);
        }
        
        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("Changed_pattern" ); // Changed pattern
        }
    }

    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;

    public void setDisplayedFieldUIInteraction(
            DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
    }

    void updateValues() {
        if ( displayedFieldUIInteraction != null )
            displayedFieldUIInteraction.update();
    }

    /**
     * Unlike updateValues, this does not check for null, so setDisplayedFieldUIInteraction must be
     * called before any change notification arrives.
     */
    public void notificationOfDisplayedFieldChange() {
        displayedFieldUIInteraction.update();
    }

    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return displayedFieldPiece;
    }
}
