/*
 * Shows a translated heading as an opaque label with a raised bevel and small side padding, and
 * keeps the lookup key it was built from. Every label shares one translated tooltip.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.compare;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

public class HeaderLabel extends JLabel
{
	/**
	 * Kept so callers can identify the header by key, whatever language its text was shown in.
	 */
	private String displayNameKey;

	public HeaderLabel(LanguageInfo languages, String displayNameKey)
	{
		super(languages.getText(displayNameKey));
		this.displayNameKey = displayNameKey;
		String tooltip = languages.getText("header-label-tooltip");
		setToolTipText(tooltip);
		// The empty inner border adds 3 pixels left and right and 1 pixel top and bottom inside
		// the bevel.
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED),
													 BorderFactory.createEmptyBorder(1, 3, 1, 3)));
		setBackground(UIManager.getColor("Panel.background"));
		// The panel background color only paints because the label is made opaque here.
		setOpaque(true);
	}

	public String getDisplayNameKey()
	{
		return displayNameKey;
	}
}
