package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A set of miscellaneous convenience methods.
 */
public class DisplayedFieldUIComponentConstants {

	/**
	 * Background color of an invalidly edited field
	 */
	public static final Color ERROR_BACKGROUND = new Color(0xFF, 0x66, 0x66);
	/**
	 * Background color of a field that might be invalid to the device (out of range, etc.)
	 */
	public static final Color WARNING_BACKGROUND = new Color(0xFF, 0xFF, 0x32);

	/**
	 * Convenience method to set 'selected' indicator on a component.  The indicator is set by changing the
	 * background color.
	 *
	 * @param isSelected whether the component is selected or not.
	 * @param component the component to set.
	 */
	public static void setSelected(boolean isSelected, JComponent component) {
		// A plain component shows selection by its background, while the overloads below use a
		// border. Turning selection off forces the background to white instead of restoring the
		// look-and-feel colour.
		if (isSelected) {
			component.setBackground(Color.red);
		} else {
			component.setBackground(Color.white);
		}
	}

	/**
	 * Convenience method to set 'selected' indicator on a component.  The indicator is set by changing the
	 * border.
	 *
	 * @param isSelected whether the component is selected or not.
	 * @param checkbox the components to set.
	 */
	public static void setSelected(boolean isSelected, JCheckBox checkbox) {
		if (isSelected) {
			checkbox.setBorder(BorderFactory.createLineBorder(Color.red));
		} else {
			// Deselecting clears the border to null, which drops any border the component had
			// before, not only the red one.
			checkbox.setBorder(null);
		}
	}

	/**
	 * Convenience method to set 'selected' indicator on a component.  The indicator is set by changing the
	 * border.
	 *
	 * @param isSelected whether the component is selected or not.
	 * @param panel the components to set.
	 */
	public static void setSelected(boolean isSelected, JPanel panel) {
		if (isSelected) {
			panel.setBorder(BorderFactory.createLineBorder(Color.red));
		} else {
			panel.setBorder(null);
		}
	}

	/**
	 * Convenience method to set 'selected' indicator on a component.  The indicator is set by changing the
	 * border.
	 *
	 * @param isSelected whether the component is selected or not.
	 * @param comboBox the components to set.
	 */
	public static void setSelected(boolean isSelected, JComboBox comboBox) {
		if (isSelected) {
			comboBox.setBorder(BorderFactory.createLineBorder(Color.red));
		} else {
			comboBox.setBorder(null);
		}
	}
}
