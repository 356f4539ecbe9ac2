/*
 * Defines the editors of the floating-window dialogs. An editor is loaded with an object, its View
 * and a parent editor, is initialized once, exposes a Swing component, reports changes through
 * valuesChanged and writes them back with save. It also offers a static helper that builds
 * toolbar-style buttons.
 */
package com.callazo.green.builder.userinterface.graphical.editors;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewProvider;

import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * <p/>
 * Description: Interface for Floating-window dialog</p>
 */
public interface BasicEditor extends ViewProvider
{
	public Class getEditClass();

	public Object getEditedObject();

	public void valuesChanged(Object changedComponent);

	public void save();

	public boolean load(Object editObject, View view, BasicEditor parent);

	public JComponent getInterface();

	public String getHelp();

	public boolean isInitialized();

	public void initialize();

	public String getTitleResourceKey();

	/**
	 * With an icon, the button is drawn flat and borderless, and the optional pressed and disabled
	 * icons are added. Without an icon, keyToolTip becomes the button's text.
	 */
	public static JButton createIconButton(ImageIcon icon, ImageIcon pressedIcon, ImageIcon disabledIcon, String keyToolTip, ActionListener actionHandler)
	{
		JButton button = new JButton();
		if (icon != null)
		{
			button.setIcon(icon);
			if (pressedIcon != null)
			{
				button.setPressedIcon(pressedIcon);
			}
			if (disabledIcon != null)
			{
				button.setDisabledIcon(disabledIcon);
			}
			button.setContentAreaFilled(false);
			button.setBorder(null);
		}
		else
		{
			button.setText(keyToolTip);
		}
		// setAction reconfigures the button from the Action's own properties, which can replace
		// the text or icon set above.
		if (actionHandler instanceof Action)
		{
			button.setAction((Action)actionHandler);
		}
		else
		{
			button.addActionListener(actionHandler);
		}

		// This is set last so it overrides any tooltip taken from an Action.
		button.setToolTipText(keyToolTip);

		return button;
	}
}
