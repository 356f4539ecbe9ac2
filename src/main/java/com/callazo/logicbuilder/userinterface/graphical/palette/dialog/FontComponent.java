package com.callazo.logicbuilder.userinterface.graphical.palette.dialog;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.userinterface.common.swing.GlyphSetComboBox;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;

/**
 * This class provides a font combo selection component
 * in the Palette Entry dialog box.
 *
 */
public class FontComponent implements InternationalizationObserver
{
	private GlyphSetComboBox fontCombo;
	private PaletteDialog.GlyphSettable glyphSettable;

	public FontComponent(PaletteDialog.GlyphSettable glyphSettable, LanguageInfo languageInfo)
	{
		this.glyphSettable = glyphSettable;
		setupUI(languageInfo);
	}

	/**
	 * Returns a reference to the GUI component for this object
	 */
	public JComponent getComponent()
	{
		return fontCombo;
	}

	/**
	 * Build the font combo box
	 */
	private void setupUI(LanguageInfo languageInfo)
	{
		fontCombo = new GlyphSetComboBox();
		populateCombo();

		fontCombo.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent itemEvent)
			{
				// Selection changes fire both a deselect and a select event; acting only on
				// SELECTED sends one update per change.
				if (itemEvent.getStateChange() == ItemEvent.SELECTED)
					save();
			}
		});
		
		fontCombo.setFont(languageInfo.getFont());
	}

	/**
	 * Populates the font combo from all available glyph sets
	 * found on this system
	 */
	private void populateCombo()
	{
		LanguageFontRelations languageFontRelations = new LanguageFontRelations();

		fontCombo.removeAllItems();

		GlyphLordPlus glyphLord = GlyphLordPlus.getInstance();

		// Glyph sets are listed at size 12.
		fontCombo.addItems(glyphLord.getAllAvailableGlyphSets(languageFontRelations, 12));

		// Keep the combo at its preferred height

		int preferredHeight = fontCombo.getPreferredSize().height;

		// Width may stretch without limit, but height is locked so layouts never stretch the combo
		// vertically.
		fontCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredHeight));
		fontCombo.setMinimumSize(new Dimension(25, preferredHeight));

		fontCombo.validate();
	}

	/**
	 * Passes the glyph set selected in the combo box to the glyph settable
	 *
	 */
	private void save()
	{
		// The cast assumes every item added by addItems is a GlyphSet.
		glyphSettable.setGlyphSet((GlyphSet) fontCombo.getSelectedItem());
	}

	/**
	 * Only the font is refreshed on a language change; the list of glyph sets is not rebuilt.
	 */
	public void languageInfoChanged(LanguageInfo languageInfo)
	{
		fontCombo.setFont(languageInfo.getFont());
	}
}
