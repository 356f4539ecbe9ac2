/*
 * Lets a property editor pick a font size for a GlyphSizable, offering either the font's
 * restricted sizes from GlyphLordPlus or a standard list of point sizes. The constructor builds
 * the standard list once into a static shared by all instances, then fills this field's own
 * choices. validate accepts only a value matching one of those choices, and setValue applies the
 * size and records a GlyphSizeMemento with the GlyphEditor. updateValues, called by the font field
 * after a font change, rebuilds the choices and moves lastSize to the closest size the new font
 * offers.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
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
import java.util.Iterator;
import java.util.List;

public class GlyphSizeDisplayedField extends AbstractFigureDisplayedField {

    /**
     * Standard sizes offered when the current font has no restricted list.
     */
    private static final String[] FONT_SIZES = {"8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"};
    private GlyphSizable glyphSizable;
    private GlyphEditor glyphEditor;
    private DisplayedFieldPiece displayedFieldPiece;
    private Choices sizeChoices;
    private List<Choice> choiceList;
    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;
    /**
     * The size this field last applied or was told about; updateValues uses it to look up the
     * closest size in a new font.
     */
    private int lastSize;
    /**
     * Shared by all instances; it is built from FONT_SIZES by the first constructor and appended
     * to by later ones.
     */
    private static List<ChoiceInstance> regularFontSizeChoices;
    private boolean isEditable = true;

    public GlyphSizeDisplayedField(GlyphSizable glyphSizable, GlyphEditor glyphEditor, DisplayedFieldPiece displayedFieldPiece) {
        this.glyphSizable = glyphSizable;
        this.glyphEditor = glyphEditor;
        this.displayedFieldPiece = displayedFieldPiece;
        lastSize = glyphSizable.getSize();
        choiceList = new ArrayList<Choice>();
        sizeChoices = new Choices("Font Sizes", choiceList);

        if (regularFontSizeChoices == null) {
            regularFontSizeChoices = new ArrayList<ChoiceInstance>();
            for (String fontSize : FONT_SIZES) {
                regularFontSizeChoices.add(new ChoiceInstance(null, null, fontSize));
            }
        }
        // A starting size outside FONT_SIZES, for example 13, is appended to the shared list so it
        // can still pass validation. Every later field then offers it too, placed after 72 rather
        // than in order, and a second field starting at 13 adds it again.
        boolean sizeFound = false;
        for (String fontSize : FONT_SIZES) {
            if (fontSize.equals(Integer.toString(lastSize))) {
                sizeFound = true;
                break;
            }
        }
        if (!sizeFound) {
            regularFontSizeChoices.add(new ChoiceInstance(null, null, Integer.toString(lastSize)));
        }
        populateChoices();

    }

    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    /**
     * Rebuilds this field's choices from the current font. A null restricted-size list means the
     * standard list; otherwise only the listed sizes are offered, so a font restricted to 10 and
     * 12 offers just those two.
     */
    private void populateChoices() {
        choiceList.clear();
        List<Integer> sizes = GlyphLordPlus.getInstance().getRestrictedSizes(glyphSizable.getGlyphSet().getName());
        if (sizes == null) {
            choiceList.addAll(regularFontSizeChoices);
        }
        else {
            for (Integer size : sizes) {
                ChoiceInstance choice = new ChoiceInstance(null, null, size.toString());
                choiceList.add(choice);
            }
        }

    }

    public EditorType getEditorType() {
        return EditorType.FONT_SIZE;
    }

    public Object getEditorHint() {
        return null;
    }

    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return glyphEditor;
    }

    public String getValue() {
        return Integer.toString(glyphSizable.getSize());
    }

    /**
     * Parsing happens before validate trims the text, so " 12" fails here with
     * IllegalGlyphSizeArgument. A parsed value must also match a choice string exactly: "012"
     * parses to 12 but is rejected because no choice reads "012". Returns null without an undo
     * entry when the field is read-only or the size is unchanged.
     */
    public DisplayedFieldError setValue(String value) {
        if (!isEditable) {
            return null;
        }
        int newSize;
        try {
            newSize = Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            return new IllegalGlyphSizeArgument(value);
        }
        if (glyphSizable.getSize() == newSize) {
            return null;
        }
        DisplayedFieldError displayedFieldError = validate(value, EditorType.FONT_SIZE);
        if (displayedFieldError == null) {
            int oldSize = glyphSizable.getSize();
            glyphSizable.setSize(newSize);
            // oldSize was read before setSize, so the memento undoes to the previous size even
            // though it is built afterwards.
            Memento memento = new GlyphSizeMemento(oldSize, glyphSizable);
            glyphEditor.addUndoMemento(memento);
            glyphEditor.glyphChanged();
            lastSize = newSize;
        }

        return displayedFieldError;
    }

    public boolean hasChoices() {
        return true;
    }

    public Choices getChoices() {
        return sizeChoices;
    }

    /**
     * Returning char 0 rejects a keystroke; only digits get through, so signs and spaces cannot be
     * typed.
     */
    public char validate(char character) {
        if (Character.isDigit(character)) {
            return character;
        }
        else {
            return ((char) 0);
        }
    }

    /**
     * Tests membership in this field's current choices by string equality on the trimmed text.
     */
    public DisplayedFieldError validate(String s, EditorType errorFormatEditorType) {
        s = s.trim();
        Iterator<Choice> iterator = sizeChoices.iterator();
        boolean foundAMatch = false;
        while (iterator.hasNext() && !foundAMatch) {
            Choice choice = iterator.next();
            foundAMatch = choice.getValue().equals(s);
        }
        if (foundAMatch) {
            return null;
        }
        return new IllegalGlyphSizeArgument(s);
    }

    public interface GlyphSizable {
        int getSize();

        void setSize(int size);

        GlyphSet getGlyphSet();
    }

    public interface GlyphEditor extends DisplayedFieldEditor {


        void addUndoMemento(Memento memento);

        void glyphChanged();
    }

    private class IllegalGlyphSizeArgument implements DisplayedFieldError {
        private String size;

        public IllegalGlyphSizeArgument(String size) {
            this.size = size;
        }

        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("0-is-not-a-valid-font-size", new Object[]{size});
        }
    }

    /**
     * Always returns null; the current size is not rechecked against the choices.
     */
    public DisplayedFieldError validate() {
        return null;
    }

    public DisplayedFieldError validateFieldStandAlone() {
        return validate();
    }

    public LanguageInfo getControlProgramLanguageInfo() {
        return null;
    }

    public void setDisplayedFieldUIInteraction(DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
        if (!isEditable) {
            displayedFieldUIInteraction.setEditable(false);
        }
    }

    /**
     * Package-private hook used by the font field. It neither calls setSize nor adds a memento.
     * When the new font's closest size differs from lastSize, it only notifies the editor and
     * records the new size in lastSize. Unlike notificationOfDisplayedFieldChange, it tolerates a
     * missing UI interaction.
     */
    void updateValues() {
        populateChoices();
        int newSize;
        GlyphSet glyphSetOnlyForClosestSize = GlyphLordPlus.getInstance().getGlyphSet(glyphSizable.getGlyphSet().getName(),
                glyphSizable.getGlyphSet().getStyle(), lastSize);
        newSize = glyphSetOnlyForClosestSize.getSize(); // closest size
        if (newSize != lastSize) {
            glyphEditor.glyphChanged();
            lastSize = newSize;
        }
        if (displayedFieldUIInteraction != null) {
            displayedFieldUIInteraction.update();
        }

    }

    public void notificationOfDisplayedFieldChange() {
        // Resyncs lastSize from the sizable so that a change made elsewhere becomes the basis for
        // later closest-size lookups; the UI interaction must already be set.
        lastSize = glyphSizable.getSize();
        displayedFieldUIInteraction.update();
    }

    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return displayedFieldPiece;
    }

    public class GlyphSizeMemento implements Memento {
        private int glyphSize;
        private GlyphSizable glyphSizable;

        public GlyphSizeMemento(int glyphSize, GlyphSizable glyphSizable) {
            this.glyphSize = glyphSize;
            this.glyphSizable = glyphSizable;
        }

        /**
         * Swaps: sets the stored size and pushes a memento with the size it replaced, so repeated
         * restores alternate between the two sizes.
         */
        public void restore(UndoList undoList, Modifiable modifiable) {
            int oldSize = glyphSizable.getSize();
            glyphSizable.setSize(glyphSize);
            Memento memento = new GlyphSizeMemento(oldSize, glyphSizable);
            undoList.add(memento);
            modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
        }

        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("changed-font-size");
        }
    }
}
