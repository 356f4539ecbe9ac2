package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.graphics.patterns.Pattern;
import com.callazo.logicbuilder.foundation.displayedfields.ColorPattern;
import com.callazo.logicbuilder.foundation.interfaces.PatternInteraction;
import com.callazo.logicbuilder.userinterface.graphical.properties.PatternPreviewLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Popup menu that shows patterns in a grid; choosing a cell reports the chosen ColorPattern to the
 * interaction.
 */
public class PatternPopup
	extends JPopupMenu
	implements ActionListener {

	private PatternInteraction interaction = null;
	private ColorPattern colorPattern = null;
	private final int popup_Width = 130;
	private final int popup_Height = 200;
	private Dimension previewSize = new Dimension(20, 20);

	/**
	 * This is used to create a popup with a grid of patterns that can be chosen
	 * from.  The caller is responsible for calling "show" or "setVisible" to display
	 * the popup.
	 *
	 * @param interaction  - the pattern editor that is the parent to the popup.
	 * @param colorPattern - this is the pattern that should be initially chosen.
	 * @param patternList  - a list of Patterns to put on the display.
	 */
	public PatternPopup(final PatternInteraction interaction, final ColorPattern colorPattern, final List patternList,
	                    final int rows, final int cols) {
		super();
		this.colorPattern = colorPattern;
		this.interaction = interaction;
		setupUI(patternList, rows, cols);
	}

	private void setupUI(final List patternList, final int rows, final int cols) {
		// Cells are laid out in the given rows by columns with a 2 px gap; if there are more
		// patterns than cells, GridLayout adds columns.
		final LayoutManager layout = new GridLayout(rows, cols, 2, 2);
		this.setLayout(layout);
		// The popup size is fixed at 130 by 200 whatever the grid dimensions, so large grids
		// shrink each cell.
		setPopupSize(popup_Width, popup_Height);

		//Go through the pattern list and add each pattern to the popup box.
		Iterator it = patternList.iterator();
		while (it.hasNext()) {
			final Pattern pattern = (Pattern) it.next();
			addPatternMenuItem(pattern);
		}
	}

	public void addPatternMenuItem(final Pattern pattern) {
		// Each preview copies the current foreground and background colours, so only the pattern
		// differs between cells.
		final ColorPattern colorP = new ColorPattern();
		colorP.initialize(pattern, colorPattern.getForeground(),
		                  colorPattern.getBackground());
		final PatternPreviewLabel pL = new PatternPreviewLabel(colorP);
		pL.setOpaque(true);
		pL.setBackground(Color.black);
		pL.setSize(previewSize);
		final PatternMenuItem mitem = new PatternMenuItem(pL);
		mitem.addActionListener(this);
		add(mitem);
	}

	/**
	 * Catches when one of the pattern selections have been made and returns
	 * the new pattern to the interaction.
	 */
	public void actionPerformed(final ActionEvent evt) {
		if (evt.getSource() instanceof PatternMenuItem) {
			final PatternMenuItem item = (PatternMenuItem) evt.getSource();
			// Menu items whose preview held no pattern are ignored rather than sent to the
			// interaction.
			if (item.getPattern() != null) {
				colorPattern = item.getPattern();
				interaction.patternChanged(colorPattern);
			}
		}
	}

	private class PatternMenuItem
		extends JMenuItem {

		ColorPattern pattern = null;

		public PatternMenuItem(final PatternPreviewLabel patternLegend) {
			super();
			setLayout(new BorderLayout());
			setBorderPainted(false);
			patternLegend.setBorder(BorderFactory.createLineBorder(Color.black));
			add(patternLegend, BorderLayout.CENTER);
			// The item keeps the preview's pattern value, which is what actionPerformed reports
			// when the item is chosen.
			pattern = patternLegend.getPatternPreview().getFigurePatternValue();
		}

		public ColorPattern getPattern() {
			return pattern;
		}

	}
}
