/*
 * Lets a property editor pick a GlyphSettable's font by name from a list of glyph sets shared by
 * all instances. The first constructor call fills two static caches from GlyphLordPlus: the
 * glyph-set list and the matching name Choices. Later instances reuse both and ignore their own
 * LanguageFontRelations. setValue resolves the new name through GlyphLordPlus, keeping the old
 * style and size, pushes an undo memento to the GlyphEditor, applies the set, and then tells the
 * linked size and style fields to refresh. GlyphSetMemento restores by swapping the stored and
 * current sets.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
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

public class GlyphSetDisplayedField extends AbstractFigureDisplayedField {
    /**
     * Shared by every instance and filled once by initialize; it is null until the first field is
     * constructed.
     */
    private static List cachedGlyphsSets;
    /**
     * Font names in the same order as cachedGlyphsSets, one choice per glyph set.
     */
    private static Choices fontChoices = null;

    private GlyphSettable glyphSettable;
    private GlyphSizeDisplayedField glyphSizeDisplayedField;
    private GlyphStyleDisplayedField glyphStyleDisplayedField;
    private GlyphEditor glyphEditor;
    private DisplayedFieldPiece displayedFieldPiece;
    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;
    /**
     * When false, setValue ignores input and the UI is told to disable editing.
     */
    private boolean isEditable = true;

    public GlyphSetDisplayedField(GlyphSettable glyphSettable,
                                  GlyphSizeDisplayedField glyphSizeDisplayedField,
                                  GlyphStyleDisplayedField glyphStyleDisplayedField,
                                  GlyphEditor glyphEditor,
                                  LanguageFontRelations languageFontRelations,
                                  DisplayedFieldPiece displayedFieldPiece) {
        this.glyphSettable = glyphSettable;
        this.glyphSizeDisplayedField = glyphSizeDisplayedField;
        this.glyphStyleDisplayedField = glyphStyleDisplayedField;
        this.glyphEditor = glyphEditor;
        this.displayedFieldPiece = displayedFieldPiece;
        initialize(languageFontRelations);
    }

    /**
     * The flag only reaches the UI if this is called before setDisplayedFieldUIInteraction, which
     * is the only place it is pushed.
     */
    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public List getChoicesAsGlyphsSets() {
        return cachedGlyphsSets;
    }

    public EditorType getEditorType() {
        return EditorType.FONT;
    }

    public Object getEditorHint() {
        return null;
    }

    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return this.glyphEditor;
    }

    public String getValue() {
        return glyphSettable.getGlyphSet().getName();
    }

    /**
     * Returns null on success, and also when the input is ignored because the field is read-only
     * or the name is unchanged. The lookup here goes to GlyphLordPlus rather than the cached list
     * that validate searches, so the two checks draw on different sources. The memento is queued
     * before setGlyphSet so it captures the previous set, and the dependent fields are refreshed
     * last so they see the new font.
     */
    public DisplayedFieldError setValue(String name) {
        if (!isEditable) {
            return null;
        }
        if (glyphSettable.getGlyphSet().getName().equals(name)) {
            return null;
        }
        GlyphSet oldGlyphSet = glyphSettable.getGlyphSet();
        GlyphSet glyphSet = GlyphLordPlus.getInstance().getGlyphSet(name, oldGlyphSet.getStyle(), oldGlyphSet.getSize());
        if (glyphSet == null) {
            return new NoSuchGlyphError(name);
        }
        GlyphSetMemento memento = new GlyphSetMemento(oldGlyphSet, glyphSettable);
        glyphEditor.addUndoMemento(memento);

        glyphSettable.setGlyphSet(glyphSet);
        glyphEditor.glyphChanged();
        // Either linked field may be null; the size field's updateValues can move its remembered
        // size to the closest one the new font offers.
        if (glyphSizeDisplayedField != null) {
            glyphSizeDisplayedField.updateValues();
        }
        if (glyphStyleDisplayedField != null) {
            glyphStyleDisplayedField.updateValues();
        }
        return null;
    }

    public interface GlyphSettable {
        void setGlyphSet(GlyphSet glyphSet);

        GlyphSet getGlyphSet();
    }

    public interface GlyphEditor extends DisplayedFieldEditor {
        void glyphChanged();

        void addUndoMemento(Memento memento);
    }

    private class NoSuchGlyphError implements DisplayedFieldError {
        private String name;

        public NoSuchGlyphError(String name) {
            this.name = name;
        }

        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("No-font-exists-with-the-name-0", new Object[]{name});
        }
    }


    public boolean hasChoices() {
        return true;
    }

    public Choices getChoices() {
        return fontChoices;
    }

    public char validate(char character) {
        return character;
    }

    /**
     * Checks only that the name appears in the cached list; errorFormatEditorType does not affect
     * the result.
     */
    public DisplayedFieldError validate(String s, EditorType errorFormatEditorType) {
        GlyphSet glyphSet = getGlyphSet(s);
        if (glyphSet == null) {
            return new NoSuchGlyphError(s);
        }
        return null;
    }

    public DisplayedFieldError validate() {
        return validate(getValue(), EditorType.FONT);
    }

    public DisplayedFieldError validateFieldStandAlone() {
        return validate();
    }

    public LanguageInfo getControlProgramLanguageInfo() {
        return null;
    }

    public void setDisplayedFieldUIInteraction(DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
        // Pushed only at this moment; a later setEditable call does not reach the UI.
        if (!isEditable) {
            displayedFieldUIInteraction.setEditable(false);
        }
    }

    private class GlyphSetMemento implements Memento {
        GlyphSet glyphSet;
        GlyphSettable glyphSettable;

        public GlyphSetMemento(GlyphSet glyphSet, GlyphSettable glyphSettable) {
            this.glyphSet = glyphSet;
            this.glyphSettable = glyphSettable;
        }

        /**
         * Puts back the stored set and pushes a memento holding the set it replaced, so undo and
         * redo alternate.
         */
        public void restore(UndoList undoList, Modifiable modifiable) {
            GlyphSet oldGlyphSet = glyphSettable.getGlyphSet();
            glyphSettable.setGlyphSet(glyphSet);
            Memento memento = new GlyphSetMemento(oldGlyphSet, glyphSettable);
            undoList.add(memento);
            modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
        }

        public String getDescription(LanguageInfo languageInfo) {
            return null;
        }
    }

    public void notificationOfDisplayedFieldChange() {
        displayedFieldUIInteraction.update();
    }

    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return displayedFieldPiece;
    }


    /**
     * Returns at once when the cache is already filled, so the first caller's
     * languageFontRelations decides the list for every instance.
     */
    private void initialize(LanguageFontRelations languageFontRelations) {
        if (cachedGlyphsSets != null) {
            return;
        }
        GlyphLordPlus glyphLord = GlyphLordPlus.getInstance();
        // Queried with the argument 12; only each set's name is used to build the choices.
        cachedGlyphsSets = glyphLord.getAllAvailableGlyphSets(languageFontRelations, 12);
        List<Choice> glyphs = new ArrayList<Choice>();
        for (Object aCachedGlyphsSets : cachedGlyphsSets) {
            GlyphSet glyphSet = (GlyphSet) aCachedGlyphsSets;
            glyphs.add(new ChoiceInstance(null, null, glyphSet.getName()));
        }
        fontChoices = new Choices("Fonts", glyphs);
    }

    /**
     * A linear search for the first cached set whose name equals the argument exactly, with case
     * significant. It returns null for no match, for a null name, or for an empty cache.
     */
    public GlyphSet getGlyphSet(String soughtGlyphSetName) {
        GlyphSet matchingGlyphSet = null;
        Iterator iterator = cachedGlyphsSets.iterator();
        while (iterator.hasNext() && (matchingGlyphSet == null)) {
            matchingGlyphSet = (GlyphSet) iterator.next();
            if (matchingGlyphSet.getName().equals(soughtGlyphSetName)) {
                break;
            }
            else {
                matchingGlyphSet = null;
            }
        }
        return matchingGlyphSet;
    }

}
