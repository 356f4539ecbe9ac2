package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

/**
 * The GlyphStyleDisplayedField shows and allows changes of a font style.
 * It does not show the full Glyph/Style/Size but just the style.
 */
public class GlyphStyleDisplayedField extends AbstractFigureDisplayedField {

	private GlyphSettable GlyphSettable;
	private GlyphEditor GlyphEditor;
	private DisplayedFieldPiece displayedFieldPiece;
	private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;
	private boolean isEditable = true;

	/**
	 * Something that holds a glyph set which can be read and replaced.
	 */
	public interface GlyphSettable {

		void setGlyphSet(GlyphSet glyphSet);

		GlyphSet getGlyphSet();

	}

	/**
	 * The field editor that records undo mementos and is told about glyph changes.
	 */
	public interface GlyphEditor extends DisplayedFieldEditor {

		void addUndoMemento(Memento memento);

		/**
		 * Tells interested parties to update what they have with a changed font
		 */
		void glyphChanged();

	}

	/**
	 * @param GlyphSettable class that has the glyph set
	 * @param GlyphEditor this is the field editor
	 * @param displayedFieldPiece the set of editors this is displayed on.
	 */
	public GlyphStyleDisplayedField(GlyphSettable GlyphSettable, GlyphEditor GlyphEditor, DisplayedFieldPiece displayedFieldPiece) {
		this.GlyphSettable = GlyphSettable;
		this.GlyphEditor = GlyphEditor;
		this.displayedFieldPiece = displayedFieldPiece;
	}

	/**
	 * By default the field is editable. When disabled, it is shown greyed out.
	 * @param editable whether it should be enabled or greyed out
	 */
	public void setEditable(boolean editable) {
		this.isEditable = editable;
	}

	@Override
	public EditorType getEditorType() {
		return EditorType.FONT_STYLE;
	}

	@Override
	public Object getEditorHint() {
		return null;
	}


	@Override
	public DisplayedFieldEditor getDisplayedFieldEditor() {
		return GlyphEditor;
	}

	@Override
	public DisplayedFieldError validate(String potentialValue, EditorType editorType) {
		return null;
	}

	@Override
	public DisplayedFieldError validate() {
		return null;
	}

	@Override
	public DisplayedFieldError validateFieldStandAlone() {
		return validate();
	}

	@Override
	public char validate(char newCharacter) {
		return 0;
	}

	private class IllegalStyleError implements DisplayedFieldError {
		public String getMessage(LanguageInfo languageInfo) {
			return languageInfo.getText("Illegal-style-argument");
		}

	}

	@Override
	public boolean hasChoices() {
		return false;
	}

	@Override
	public Choices getChoices() {
		return null;
	}

	@Override
	public String getValue() {
		return Integer.toString(GlyphSettable.getGlyphSet().getStyle());
	}

	@Override
	public DisplayedFieldError setValue(String newValue) {
		// A non-editable field ignores the new value and reports no error, so a greyed-out field
		// never changes the glyph set.
		if (!isEditable) return null;
		int newStyle;
		try {
			// The style travels as the decimal text of the integer style, the same form getValue
			// returns; anything that does not parse is rejected with IllegalStyleError.
			newStyle = Integer.parseInt(newValue);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return new IllegalStyleError();
		}
		// An unchanged style returns early, so no undo memento is recorded and no change notice is
		// sent.
		if (GlyphSettable.getGlyphSet().getStyle() == newStyle) return null;

		GlyphLordPlus glyphLord = GlyphLordPlus.getInstance();
		GlyphSet oldGlyphSet = GlyphSettable.getGlyphSet();
		// Only the style is replaced; the name and size are carried over from the current glyph
		// set.
		GlyphSet glyphSet = glyphLord.getGlyphSet(oldGlyphSet.getName(), newStyle, oldGlyphSet.getSize());
		// The memento holds the old glyph set and is added before the new set is applied, so undo
		// returns to the set shown before this edit.
		Memento memento = new GlyphStyleMemento(oldGlyphSet, GlyphSettable);
		GlyphEditor.addUndoMemento(memento);
		GlyphSettable.setGlyphSet(glyphSet);
		// Listeners are told only after the new glyph set is in place, so they read the updated
		// style.
		GlyphEditor.glyphChanged();
		return null;
	}

	@Override
	public LanguageInfo getControlProgramLanguageInfo() {
		return null;
	}

	public void setDisplayedFieldUIInteraction(DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction) {
		this.displayedFieldUIInteraction = displayedFieldUIInteraction;
		// A field made non-editable before its UI was attached is greyed out here once the UI
		// arrives.
		if (!isEditable) {
			displayedFieldUIInteraction.setEditable(false);
		}
	}

	/**
	 * Propagates updating in both directions: tells the editor the glyph changed and refreshes
	 * the interface that shows the font.
	 */
	void updateValues() {
		GlyphEditor.glyphChanged();
		if (displayedFieldUIInteraction != null) {// is built and hooked up.
			displayedFieldUIInteraction.update();
		}
	}

	public void notificationOfDisplayedFieldChange() {
		// Unlike updateValues, this does not check for a missing UI and fails if no UI interaction
		// has been set yet.
		displayedFieldUIInteraction.update();
	}

	public DisplayedFieldPiece getDisplayedFieldPiece() {
		return displayedFieldPiece;
	}

	public class GlyphStyleMemento implements Memento {
		// store set so can go back to the original

		private GlyphSet glyphSet;
		private GlyphSettable GlyphSettable;

		public GlyphStyleMemento(GlyphSet glyphSet, GlyphSettable GlyphSettable) {
			this.glyphSet = glyphSet;
			this.GlyphSettable = GlyphSettable;
		}

		/**
		 * Restoring swaps the sets and pushes a memento for the set being replaced, so the same
		 * undo list can reverse the restore.
		 */
		public void restore(UndoList undoList, Modifiable modifiable) {
			GlyphSet oldGlyphSet = GlyphSettable.getGlyphSet();
			GlyphSettable.setGlyphSet(glyphSet);
			Memento memento = new GlyphStyleMemento(oldGlyphSet, GlyphSettable);
			undoList.add(memento);
			// The modified flag is cleared with code 4 after the glyph set is restored.
			modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
		}

		@Override
		public String getDescription(LanguageInfo languageInfo) {
			return languageInfo.getText("changed-font-style");
		}

	}
}
