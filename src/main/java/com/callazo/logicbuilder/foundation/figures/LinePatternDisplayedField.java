/*
 * Exposes a figure's line pattern as an editable text value. getValue joins the pattern key with
 * the foreground and background RGB values, separated by semicolons. setValue and the string
 * validate read only the text before the first semicolon and look it up in PatternLord. A real
 * change stores an undo memento through the Interaction, sets the new pattern and then calls
 * figureChanged. Restoring that memento swaps the pattern back and pushes a reverse memento, so
 * undo and redo alternate between the two patterns.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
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

@SuppressWarnings({"RedundantIfStatement"})
public class LinePatternDisplayedField extends AbstractFigureDisplayedField
  {
    // The figure whose line pattern is read and replaced; each memento made by setValue keeps its
    // own reference to it.
    private Figure figure;
    // Callbacks supplied by the owner; setValue calls addUndoMemento before figureChanged.
    private Interaction interaction;
    private DisplayedFieldPiece displayedFieldPiece;
    // Stays null until setDisplayedFieldUIInteraction is called; both refresh methods go through
    // it.
    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;

    public LinePatternDisplayedField( Figure figure, Interaction interaction, DisplayedFieldPiece displayedFieldPiece )
      {
        this.figure = figure;
        this.interaction = interaction;
        this.displayedFieldPiece = displayedFieldPiece;
      }

    public EditorType getEditorType()
      {
        return EditorType.LINE_PATTERN;
      }

    public Object getEditorHint()
      {
        return null;
      }

    public DisplayedFieldEditor getDisplayedFieldEditor()
      {
        return null;
      }

    public String getValue()
      {
        // With no pattern the key part is empty, so a figure with a black foreground and a white
        // background yields ";-16777216;-1".
        String key = "";
        if ( figure.getLinePattern() != null )
            key = figure.getLinePattern().getKey();
        // function to add extra color data to string
        return key + ";" + figure.getForeground().getRGB() + ";" + figure.getBackground().getRGB();
      }

    public DisplayedFieldError setValue(String value)
      {
        // Only the key before the first semicolon counts, so a full getValue string such as
        // "k;1;2" is looked up as "k"; a value without a semicolon is used whole.
        int indexOfColon = value.indexOf( ";" );
        if ( indexOfColon != -1 )
           value = value.substring( 0, indexOfColon );

        // An unknown key returns an error and leaves the figure and the undo list untouched.
        StrokePattern pattern = PatternLord.getInstance().getStrokePattern( value );
        if ( pattern == null )
            return new InvalidLinePattern();

        // Compares by identity, so choosing the current pattern again adds no memento and fires no
        // change notice.
        if ( pattern == figure.getLinePattern() )
            return null;

        // The memento must capture the old pattern before setLinePattern replaces it, or undo
        // would restore the new one.
        Memento memento = new LinePatternMemento( figure.getLinePattern(), figure );
        interaction.addUndoMemento( memento );
        figure.setLinePattern( pattern );
        interaction.figureChanged();
        return null;
      }

    // Error whose message is the "Invalid-Line-Type" text in the requested language.
    private class InvalidLinePattern implements DisplayedFieldError
      {
        public String getMessage( LanguageInfo languageInfo )
          {
            return languageInfo.getText( "Invalid-Line-Type" );
          }
      }

    public boolean hasChoices()
      {
        return false;
      }

    public Choices getChoices()
      {
        return null;
      }

    // Every typed character is accepted; checking happens only on the whole string.
    public char validate(char character)
      {
        return character;
      }

    // Parses the string the same way setValue does but never changes the figure.
    public DisplayedFieldError validate( String potentialValue, EditorType errorFormatEditorType ) {
       int indexOfColon = potentialValue.indexOf( ";" );
       if ( indexOfColon != -1 )
            potentialValue = potentialValue.substring( 0, indexOfColon );

       StrokePattern pattern = PatternLord.getInstance().getStrokePattern(potentialValue);
       if (pattern == null)
            return new InvalidLinePattern();
       else
        return null;
    }

    // Round-trips the current value through the string check, so it reports an error when the
    // figure's pattern key is not found by PatternLord.
    public DisplayedFieldError validate()
      {
        return this.validate( this.getValue(), EditorType.LINE_PATTERN );
      }

    public DisplayedFieldError validateFieldStandAlone()
      {
        return validate();
      }

    public LanguageInfo getControlProgramLanguageInfo()
      {
        return null;
      }

    public void setDisplayedFieldUIInteraction( DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction )
      {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
      }

    void updateValues()
      {
        // The UI interaction may not have been set yet.
        if ( displayedFieldUIInteraction != null ) displayedFieldUIInteraction.update();
      }

    // Undo step that holds the pattern to put back on its figure.
    private class LinePatternMemento implements Memento
      {
        StrokePattern oldPattern;
        Figure figure;

        public LinePatternMemento( StrokePattern oldPattern, Figure figure )
          {
            this.oldPattern = oldPattern;
            this.figure = figure;
          }

        /**
         * Reads the current pattern first so the pushed memento can reverse this restore, which
         * makes repeated restores alternate between the two patterns.
         */
        public void restore( UndoList undoList, Modifiable editingState )
          {
            StrokePattern currentPattern = figure.getLinePattern();
            figure.setLinePattern( oldPattern );
            Memento memento = new LinePatternMemento( currentPattern, figure );
            undoList.add( memento );
            editingState.setModified( false, Modifiable.PROPERTY_PAGE_CHANGE );
          }

        public String getDescription( LanguageInfo languageInfo )
          {
            return languageInfo.getText( "Changed_pattern" );
          }

      }

    // Needs setDisplayedFieldUIInteraction to have been called first, since it does not check for
    // null as updateValues does.
    public void notificationOfDisplayedFieldChange()
      {
        displayedFieldUIInteraction.update();
      }

    public DisplayedFieldPiece getDisplayedFieldPiece()
      {
        return displayedFieldPiece;
      }

    // Hooks the owning editor provides so pattern changes reach its undo history and its
    // figure-changed handling.
    public interface Interaction
      {
        void figureChanged();

        void addUndoMemento( Memento memento );
      }
  }
