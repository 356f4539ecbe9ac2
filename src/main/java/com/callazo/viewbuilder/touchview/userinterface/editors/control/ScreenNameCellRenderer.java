/*
 * Renders screen entries, each a ComboBoxItemDTO holding a Screen, as a label in the view's active
 * control font. Screens that cannot be renamed appear in italics, and system screens get their own
 * foreground colour, which switches to a second colour when selected. An entry with a null screen
 * shows its own name. The public setForeground, setBackground and setFont do nothing, so only this
 * renderer's calls through super change its look.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ScreenNameCellRenderer extends JLabel implements ListCellRenderer {
	
	private Color systemScreenForegroundColor = new Color(3, 15, 255);
	private Color systemScreenHighlightedColor = new Color(150, 250, 255);

	private TouchViewAdapter view;

	public ScreenNameCellRenderer(TouchViewAdapter view) {
		this.view = view;
	}

	public Component getListCellRendererComponent(JList jList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Color systemScreenForeground = systemScreenForegroundColor;
		// Normal colours come from the list's selection or plain colours, and a selected system
		// screen switches to the highlighted colour.
		if (isSelected) {
			super.setForeground(jList.getSelectionForeground());
			super.setBackground(jList.getSelectionBackground());
			systemScreenForeground = systemScreenHighlightedColor;
		} else {
			super.setForeground(jList.getForeground());
			super.setBackground(jList.getBackground());
		}

		@SuppressWarnings("unchecked")
		ComboBoxItemDTO<Screen> comboBoxItem = (ComboBoxItemDTO<Screen>) value;
		Screen screen = comboBoxItem.getItem();

		Font screenNameFont = view.activeFontForControls();
		// Opaque so the chosen background is actually painted behind the text.
		setOpaque(true);

		if (screen != null) {
			if (!screen.canBeRenamed()) {
				// OR keeps the existing style bits, so a bold font becomes bold italic.
				screenNameFont = screenNameFont.deriveFont(screenNameFont.getStyle() | Font.ITALIC);
			}

			if (screen instanceof SystemScreen) {
				super.setForeground(systemScreenForeground);
			}

			setText(screen.fetchDisplayName(view.getTouchView()));
		} else {
			setText(comboBoxItem.toString());
		}

		super.setFont(screenNameFont);
		

		return this;
	}

	/**
	 * This override is empty, so callers such as the list cannot recolour the label; the renderer
	 * uses super.setForeground itself.
	 */
	public void setForeground(Color fg) {
	}


	public void setBackground(Color bg) {
	}


	public void setFont(Font font) {
	}

}
