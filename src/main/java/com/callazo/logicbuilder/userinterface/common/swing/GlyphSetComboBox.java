package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ItemEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Class GlyphSetComboBox is a combo box of glyph set entries
 */
public class GlyphSetComboBox extends JComboBox {

	/**
	 * The firingStateChange variable keeps track of when a state change is fired
	 */
	private boolean firingStateChange;
	private GlyphListRenderer glyphListRenderer;

	/**
	 * Method isFiringStateChange tells whether an item state change is being fired
	 *
	 * @return boolean True while a state change is being fired
	 */
	public boolean isFiringStateChange() {
		// Set only while item events are dispatched; the renderer uses it to skip drawing the font
		// sample during that time.
		return firingStateChange;
	}

	/**
	 * Method isCanShowFontSample tells whether the renderer may show a font sample
	 *
	 * @return boolean True if a font sample may be shown
	 */
	public boolean isCanShowFontSample() {
		return glyphListRenderer.canShowFontSample;
	}

	/**
	 * Method setCanShowFontSample sets whether the renderer may show a font sample
	 *
	 * @param canShowFontSample True if a font sample may be shown
	 */
	public void setCanShowFontSample(boolean canShowFontSample) {
		// Assumes the renderer exists, which is true once any constructor has run initialize.
		glyphListRenderer.canShowFontSample = canShowFontSample;
	}

	/**
	 * Method setRenderer does nothing; the glyph set renderer cannot be replaced
	 *
	 * @param aRenderer The renderer, ignored
	 */
	public void setRenderer(ListCellRenderer aRenderer) {
		// prevent change
	}

	/**
	 * Constructor for GlyphSetComboBox
	 */
	public GlyphSetComboBox() {
		super();
		initialize();
	}

	/**
	 * Constructor for GlyphSetComboBox
	 *
	 * @param aModel The glyph sets to show
	 */
	public GlyphSetComboBox(GlyphSet[] aModel) {
		super(aModel);
		initialize();
	}

	/**
	 * Method initialize performs initialization
	 */
	private void initialize() {
		glyphListRenderer = new GlyphListRenderer(this);
		super.setRenderer(glyphListRenderer);
		addPopupMenuListener(new PopupMenuListener() {

			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// The font sample is enabled the first time the popup opens and is never switched
				// off again by this listener.
				glyphListRenderer.canShowFontSample = true;
			}
		});
	}

	/**
	 * Method addItems removes all of the current items and adds the new ones
	 *
	 * @param fonts The list of new items
	 */
	public void addItems(List fonts) {
		// Items are added through super.addItem because this class's addItem does not add
		// anything.
		removeAllItems();
		for (Iterator iterator = fonts.iterator(); iterator.hasNext(); ) {
			GlyphSet glyphSet = (GlyphSet) iterator.next();
			super.addItem(glyphSet);
		}
	}

	/**
	 * Method addItem attempts to add an item; this version only prints a message
	 *
	 * @param object The item itself
	 */
	public void addItem(Object object) {
		// Plain items are refused so that the model holds only GlyphSets, which the renderer casts
		// every value to.
		System.out.println("Cannot add items this way!");
	}

	/**
	 * Method addFont adds a single font
	 *
	 * @param glyphSet The glyph set to add
	 */
	public void addFont(GlyphSet glyphSet) {
		super.addItem(glyphSet);
	}

	/**
	 * Method fireItemStateChanged invokes the fire method and modifies the state-changing flag
	 *
	 * @param e The item event
	 */
	protected void fireItemStateChanged(ItemEvent e) {
		// The flag is cleared after the call returns; an exception thrown by a listener leaves it
		// set.
		firingStateChange = true;
		super.fireItemStateChanged(e);
		firingStateChange = false;
	}

	/**
	 * Method setFont sets the font of all of the necessary elements
	 *
	 * @param font The font to set
	 */
	public void setFont(Font font) {
		super.setFont(font);

		// super() may call setFont before initialize has created the renderer, so the field can
		// still be null here.
		if (glyphListRenderer != null) {
			glyphListRenderer.nameLabel.setFont(font);
		}
	}

	/**
	 * Class GlyphListRenderer renders the items in the list
	 */
	private class GlyphListRenderer
			implements ListCellRenderer, InternationalizationObserver {

		private JLabel nameLabel;
		private Sample sampleLabel;
		private JPanel panel;
		private boolean canShowFontSample = false;

		private GlyphSetComboBox glyphSetComboBox;
		private final static String SAMPLE_TEXT = "(ABC123abc!@#)";

		public GlyphListRenderer(GlyphSetComboBox glyphSetComboBox) {
			this.glyphSetComboBox = glyphSetComboBox;

			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			nameLabel = new JLabel();
			sampleLabel = new Sample();
			panel.setOpaque(true);
			panel.add(nameLabel);
			panel.add(Box.createHorizontalStrut(5));
			panel.add(sampleLabel);
			sampleLabel.setText(null);
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			GlyphSet glyphSet = (GlyphSet) value;
			nameLabel.setText(glyphSet == null ? "" : glyphSet.getName());
			// The sample is drawn only for a glyph set in an open popup and not while a state change
			// is firing; otherwise the text is cleared and nothing is painted.
			if (glyphSet != null && canShowFontSample && !glyphSetComboBox.isFiringStateChange()) {
				sampleLabel.setText(SAMPLE_TEXT);
				sampleLabel.setGlyphSet(glyphSet);
			} else {
				sampleLabel.setText(null);
			}

			if (isSelected) {
				panel.setBackground(list.getSelectionBackground());
				nameLabel.setBackground(list.getSelectionBackground());
				nameLabel.setForeground(list.getSelectionForeground());
				sampleLabel.setBackground(list.getSelectionBackground());
				sampleLabel.setForeground(list.getSelectionForeground());
			} else {
				panel.setBackground(list.getBackground());
				nameLabel.setBackground(list.getBackground());
				nameLabel.setForeground(list.getForeground());
				sampleLabel.setBackground(list.getBackground());
				sampleLabel.setForeground(list.getForeground());
			}
			// One panel is reused for every cell, so it is revalidated after its contents change.
			panel.revalidate();
			return panel;
		}

		/**
		 * @see com.callazo.green.common.foundation.languages.InternationalizationObserver#languageInfoChanged(com.callazo.green.common.foundation.languages.LanguageInfo)
		 */
		public void languageInfoChanged(LanguageInfo languageInfo) {
			nameLabel.setFont(languageInfo.getFont());
		}
	}

	/**
	 * Class Sample paints a sample text in a glyph set
	 */
	private class Sample
			extends JComponent {

		private GlyphSet glyphSet;
		private String text;

		/**
		 * Method setGlyphSet sets the glyph set
		 *
		 * @param glyphSet The set to set
		 */
		public void setGlyphSet(GlyphSet glyphSet) {
			this.glyphSet = glyphSet;
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// A null text means no sample is drawn; glyphSet is always set when text is set, so it
			// is non-null here.
			if (text != null) {
				Graphics2D g2 = (Graphics2D) g;
				// Drawn at x 0 on the baseline reported by the glyph set for this text.
				glyphSet.paint(
						(Graphics2D) g,
						text,
						0,
						glyphSet.getBaseline(text, g2.getFontRenderContext()));
			}
		}

		/**
		 * Method setText sets the text
		 *
		 * @param text The text to set
		 */
		public void setText(String text) {
			this.text = text;
		}
	}
}
