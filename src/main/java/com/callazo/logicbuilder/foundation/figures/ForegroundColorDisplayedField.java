/*
 * Lets a property editor show and change a figure's foreground color as the decimal text of its
 * packed RGB integer. setValue parses the text and first records an undo memento through the
 * Interaction callback. It then changes the figure, notifies the callback and asks the linked
 * line-pattern and fill-pattern fields to refresh. Undo goes through ForegroundColorMemento, whose
 * restore swaps the stored and current colors and pushes the reverse memento, so repeated restores
 * alternate between the two colors.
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

import java.awt.Color;

public class ForegroundColorDisplayedField extends AbstractFigureDisplayedField {
    protected Figure figure;
    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;
    protected LinePatternDisplayedField linePatternDisplayedField;
    protected FillPatternDisplayedField fillPatternDisplayedField;
    /**
     * Receives undo mementos and change notifications and must be non-null for setValue to
     * succeed, while either pattern field may be null.
     */
    protected Interaction interaction;
    private DisplayedFieldPiece displayedFieldPiece;

    public ForegroundColorDisplayedField(Figure figure,
                                         LinePatternDisplayedField linePatternDisplayedField,
                                         FillPatternDisplayedField fillPatternDisplayedField,
                                         Interaction interaction,
                                         DisplayedFieldPiece displayedFieldPiece) {
        this.figure = figure;
        this.linePatternDisplayedField = linePatternDisplayedField;
        this.fillPatternDisplayedField = fillPatternDisplayedField;
        this.interaction = interaction;
        this.displayedFieldPiece = displayedFieldPiece;
    }

    protected Color getColorValue() {
        return figure.getForeground();
    }

    protected void setColorValue(Color color) {
        figure.setForeground(color);
    }

    protected Memento getMemento() {
        return new ForegroundColorMemento(figure.getForeground(), figure);
    }

    /**
     * The text is parsed as a signed int, so opaque colors arrive as negatives, such as -65536 for
     * pure red, which matches what getValue produces. new Color(int) ignores the top byte, so the
     * result is always fully opaque. A color equal to the current one returns null with no undo
     * entry. The memento is taken before setColorValue so it holds the old color.
     */
    public DisplayedFieldError setValue(String s) {
        try {
            int rgb = Integer.parseInt(s);
            Color newColor = new Color(rgb);
            if (newColor.equals(getColorValue())) {
                return null;
            }
            Memento memento = getMemento();
            interaction.addUndoMemento(memento);
            setColorValue(newColor);
            interaction.figureChanged();
            if (linePatternDisplayedField != null) {
                linePatternDisplayedField.updateValues();
            }
            if (fillPatternDisplayedField != null) {
                fillPatternDisplayedField.updateValues();
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ColorError();
        }
    }

    public EditorType getEditorType() {
        return EditorType.COLOR;
    }

    public Object getEditorHint() {
        return null;
    }

    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return null;
    }

    /**
     * getRGB includes the alpha byte, so an opaque color gives a negative number; for example,
     * white is -1.
     */
    public String getValue() {
        return Integer.toString(getColorValue().getRGB());
    }

    public interface Interaction {
        void figureChanged();

        void addUndoMemento(Memento memento);
    }

    private class ColorError implements DisplayedFieldError {
        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("Invalid-value");
        }
    }

    public boolean hasChoices() {
        return false;
    }

    public Choices getChoices() {
        return null;
    }

    /**
     * Every character is accepted; checking happens only on the whole string.
     */
    public char validate(char character) {
        return character;
    }

    public DisplayedFieldError validate(String s, EditorType errorFormatEditorType) {
        try {
            int rgb = Integer.parseInt(s);
            new Color(rgb);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ColorError();
        }
        return null;
    }

    /**
     * Checks the current color; because getValue always formats an int, the parse here succeeds.
     */
    public DisplayedFieldError validate() {
        return validate(getValue(), EditorType.COLOR);
    }

    public DisplayedFieldError validateFieldStandAlone() {
        return validate();
    }

    public LanguageInfo getControlProgramLanguageInfo() {
        return null;
    }

    public void setDisplayedFieldUIInteraction(DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
    }

    /**
     * Undo record holding the foreground color as it was before a change.
     */
    private class ForegroundColorMemento implements Memento {
        Color oldColor;
        Figure figure;

        public ForegroundColorMemento(Color oldColor, Figure figure) {
            // The copy is rebuilt from the packed int, so the stored color is a separate instance
            // and always opaque.
            this.oldColor = new Color(oldColor.getRGB());
            this.figure = figure;
        }

        /**
         * This swaps rather than only restoring: the color displaced here becomes a new memento on
         * undoList, so the same mechanism serves for redo.
         */
        public void restore(UndoList undoList, Modifiable modifiable) {
            Color currentColor = figure.getForeground();
            figure.setForeground(oldColor);
            Memento memento = new ForegroundColorMemento(currentColor, figure);
            undoList.add(memento);
            modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
        }

        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("Changed_Color");
        }
    }

    /**
     * This dereferences the UI interaction, so setDisplayedFieldUIInteraction must have been
     * called first.
     */
    public void notificationOfDisplayedFieldChange() {
        displayedFieldUIInteraction.update();
    }

    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return displayedFieldPiece;
    }
}
