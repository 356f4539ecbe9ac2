/*
 * Keeps bold and italic check boxes side by side and holds their state as one java.awt.Font style
 * bitmask in style. Each toggle sets or clears its own bit and then sends the whole mask to the
 * StyleSettable. style starts at 0, matching the unchecked boxes. On a language change the labels
 * and fonts are reloaded from the new LanguageInfo, which leaves the mask alone.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette.dialog;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class StyleComponent implements InternationalizationObserver {
	private JPanel mainPanel;
	private PaletteDialog.StyleSettable styleSettable;
	/**
	 * A bitmask of Font.BOLD and Font.ITALIC; it is only changed in the check box listeners.
	 */
	private int style;
	private JCheckBox boldCheckBox;
	private JCheckBox italicCheckBox;

	public StyleComponent(PaletteDialog.StyleSettable styleSettable, LanguageInfo languageInfo) {
		this.styleSettable = styleSettable;
		setupUI(languageInfo);
	}

	public JComponent getComponent() {
		return mainPanel;
	}
	
	private void setupUI(LanguageInfo languageInfo) {
		mainPanel = new JPanel();
		mainPanel.setOpaque(true);
		LayoutManager layout = new BoxLayout(mainPanel, BoxLayout.X_AXIS);
		mainPanel.setLayout(layout);
		boldCheckBox = new JCheckBox(languageInfo.getText("bold"));
		boldCheckBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				JCheckBox checkBox = (JCheckBox) e.getSource();
				// Only the bold bit changes, so italic survives: with both set, style is 1|2 = 3,
				// and unchecking bold gives 3 & ~1 = 2.
				if (checkBox.isSelected()) style |= Font.BOLD;
				else style &= ~ Font.BOLD;
				save();
			}
		});
		italicCheckBox = new JCheckBox(languageInfo.getText("italics"));
		italicCheckBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				JCheckBox checkBox = (JCheckBox) e.getSource();
				// Mirrors the bold listener for Font.ITALIC: with only bold set (1), checking
				// italic gives 1|2 = 3.
				if (checkBox.isSelected()) style |= Font.ITALIC;
				else style &= ~ Font.ITALIC;
				save();
			}
		});
		boldCheckBox.setFont(languageInfo.getFont());
		italicCheckBox.setFont(languageInfo.getFont());
		mainPanel.add(boldCheckBox);
		mainPanel.add(Box.createHorizontalStrut(10));
		mainPanel.add(italicCheckBox);
		mainPanel.add(Box.createVerticalGlue());
		
		// Both boxes are pinned to the bold box's preferred height, but their width may stretch
		// without limit and shrink to 25 pixels.
		int preferredHieght = boldCheckBox.getPreferredSize().height;
		boldCheckBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredHieght));
		boldCheckBox.setMinimumSize(new Dimension(25, preferredHieght));
		
		italicCheckBox.setMaximumSize(boldCheckBox.getMaximumSize());
		italicCheckBox.setMinimumSize(boldCheckBox.getMinimumSize());
		
		// The panel copies the bold box's bounds, so the row is exactly one check box tall in the
		// enclosing layout.
		mainPanel.setMaximumSize(boldCheckBox.getMaximumSize());
		mainPanel.setMinimumSize(boldCheckBox.getMinimumSize());
		
		mainPanel.validate();
	}

	private void save() {
		styleSettable.setStyle(style);
	}
	
	public void languageInfoChanged(LanguageInfo languageInfo) {
		boldCheckBox.setText(languageInfo.getText("bold"));
		boldCheckBox.setFont(languageInfo.getFont());
		italicCheckBox.setText(languageInfo.getText("italics"));
		italicCheckBox.setFont(languageInfo.getFont());
		
	}

}
