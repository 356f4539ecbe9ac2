/*
 * Offers font sizes in a combo box and sends the selected size, parsed to an int, to a
 * SizeSettable. populateChoices rebuilds the list from the sizes the GlyphLordPlus registry
 * restricts for the current glyph set, or from FONT_SIZES when there are none. It then reselects
 * the size chosen before, or the first entry if that size is no longer offered. Language changes
 * only update the combo's font.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette.dialog;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class SizeComponent implements InternationalizationObserver {
	private PaletteDialog.SizeSettable sizeSettable;
	private JComboBox fontCombo;
	/**
	 * Default choices, used whenever the glyph set has no restricted sizes.
	 */
	private final static int[] FONT_SIZES = { 8,9,10,11,12,14,16,18,20,22,24,26,28,36,48,72 };
	/**
	 * Holds the last size sent to the settable, so a rebuild can reselect it.
	 */
	private String lastSize = "8";

	public SizeComponent(PaletteDialog.SizeSettable sizeSettable, LanguageInfo languageInfo, FrameParentHTMLViewer frameParentHTMLViewer) {
		this.sizeSettable = sizeSettable;
		setupUI(languageInfo);
	}
	private void setupUI(LanguageInfo languageInfo) {
		fontCombo = new JComboBox();
		fontCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent actionEvent) {
				save();
			}
		});
		fontCombo.setFont(languageInfo.getFont());
		populateChoices();
	}

	/**
	 * Runs on every combo action, including those fired while populateChoices clears and refills
	 * the list; an index of -1 means nothing is selected, so nothing is sent.
	 */
	private void save() {
		if (fontCombo.getSelectedIndex() == -1) return;
		String size = (String)fontCombo.getSelectedItem();
		if (size != null) {
			sizeSettable.setSize(Integer.parseInt(size));
			lastSize = size;
		}
	}

	public JComponent getComponent() {
		return fontCombo;
	}
	
	public void populateChoices() {
		// Read before the list changes, because adding the first item selects it, which runs save
		// and overwrites lastSize.
		String previousSize = lastSize;
		fontCombo.removeAllItems();
		GlyphSet glyphSet = sizeSettable.getGlyphSet();
		// With no glyph set, the lookup uses a fixed set name.
		String name = (glyphSet == null) ? "wafer" : glyphSet.getName();
		List restrictedSizes = GlyphLordPlus.getInstance().getRestrictedSizes(name);
		if (restrictedSizes != null && ! restrictedSizes.isEmpty()) {
			for (Iterator iterator = restrictedSizes.iterator(); iterator.hasNext();) {
				Integer integer = (Integer) iterator.next();
				fontCombo.addItem(integer.toString());
			}
		}
		else {
			for (int i = 0; i < FONT_SIZES.length; i++) {
				int fs = FONT_SIZES[i];
				fontCombo.addItem(Integer.toString(fs));
			}
		}
		
		// Example: if the previous size was 13 and the defaults are shown, no entry matches and
		// index 0 (size 8) is selected.
		boolean found = false;
		int size = fontCombo.getItemCount();
		if (size > 0) {
			for (int i = 0; i < size && ! found; i++) {
				String next = (String) fontCombo.getItemAt(i);
				if (next != null && next.equals(previousSize)) {
					fontCombo.setSelectedIndex(i);
					found = true;
				}
			}
		}
		// Index 0 always exists, because an empty or null restricted list falls back to the
		// non-empty FONT_SIZES.
		if (! found) fontCombo.setSelectedIndex(0);
		
		fontCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		fontCombo.setMinimumSize(new Dimension(25,20));
		fontCombo.validate();
	}
	
	public void languageInfoChanged(LanguageInfo languageInfo) {
		fontCombo.setFont(languageInfo.getFont());
	}

}
