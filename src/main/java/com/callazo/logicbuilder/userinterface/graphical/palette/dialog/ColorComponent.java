/*
 * Provides a color swatch for the Palette Entry dialog: a left click opens a modal color chooser,
 * and a right click shows a help popup. A color set by initialize, or accepted with the chooser's
 * OK button, is stored, painted on the swatch and passed to the ColorSettable callback. The
 * chooser dialog and the popup are each built on first use and then reused.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette.dialog;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.userinterface.common.swing.ColorBlockComponent;
import com.callazo.logicbuilder.userinterface.common.swing.ColorChooser;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * This class represents a color selection component
 * in the Palette Entry dialog box
 *
 */
public class ColorComponent
{
	private LanguageInfo applicationLanguageInfo;
	private FrameParentHTMLViewer frameParentHTMLViewer;
	private PaletteDialog.ColorSettable colorSettable;

	/**
	 * Stays null until initialize is called or a color is accepted in the chooser.
	 */
	private Color currentColor;

	private JPanel colorPanel;
	private ColorBlockComponent colorBlock;
	private ColorChooser colorChooser;
	private JDialog colorChooserDialog;	
	private JPopupMenu popup;

	public ColorComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer,
			PaletteDialog.ColorSettable colorSettable)
	{
		this.applicationLanguageInfo = applicationLanguageInfo;
		this.frameParentHTMLViewer = frameParentHTMLViewer;
		this.colorSettable = colorSettable;
	
		setupUI();
	}
	
	private void setupUI()
	{
		colorBlock = new ColorBlockComponent();
		
		colorPanel = new JPanel(new BorderLayout());
		colorPanel.add(colorBlock);
		
		// Keeps the swatch 20 pixels high and lets its width range from 20 to 100.
		colorPanel.setMinimumSize(new Dimension(20, 20));
		colorPanel.setPreferredSize(new Dimension(100, 20));
		colorPanel.setMaximumSize(new Dimension(100, 20));
		
		colorBlock.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent mouseEvent) 
			{    
				if (!colorBlock.isEnabled())
					return;
				
				if (mouseEvent.getButton() == MouseEvent.BUTTON1)
				{
					// Display the color picker dialog
					displayDialog();
				}
			}
			
			public void mouseReleased(MouseEvent e)
			{
				// The popup is opened on release rather than on press, and only for the right
				// button.
				if (e.getButton() == MouseEvent.BUTTON3)
				{
					// Show right-click mouse popup
                	showPopup(e.getPoint());
				}
			}
		});
	}
	
	/**
	 * Goes through save, so the starting color is also reported to colorSettable.
	 */
	public void initialize(Color color)
	{
		save(color);
	}

	public JComponent getComponent() 
	{
		return colorPanel;
	}

	public Color getColor()
	{
		return currentColor;
	}

	private void ensureDialogIsCreated()
	{
		// Once built, the dialog and chooser are reused, and their state carries over between
		// openings.
		if (colorChooserDialog != null)
			return;

		colorChooser = new ColorChooser(applicationLanguageInfo);
		// The dialog is modal. OK stores the chooser's color through save, while Cancel leaves the
		// current color unchanged. The fixed title here is replaced by a localized one in
		// displayDialog.
		colorChooserDialog = JColorChooser.createDialog(colorPanel, "Pick a Color", 
			true, colorChooser, new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					save(colorChooser.getColor());
			  }}, new AbstractAction() 
			  {
				public void actionPerformed(ActionEvent e) {	}
			  });
	}
	
	private void displayDialog()
	{
		if (!colorBlock.isEnabled())
			return;
		
		ensureDialogIsCreated();
		
		Font appFont = applicationLanguageInfo.getFont();
		colorChooserDialog.setFont(appFont);
	    colorChooserDialog.setTitle(applicationLanguageInfo.getText("color-picker"));
	    
		// The chooser starts from the swatch's foreground, which save keeps equal to currentColor.
		colorChooser.setColor(colorBlock.getForeground());
		// Because the dialog is modal, this call blocks until the user closes it.
		colorChooserDialog.setVisible(true);
	}
	
	private void save(Color newColor)
	{		
		currentColor = newColor;
		colorBlock.setForeground(currentColor);		
		colorPanel.repaint();
		
		// The callback runs on every save, including the first one from initialize.
		colorSettable.setColor(currentColor);
	}

	private void showPopup(Point point) 
	{
		createPopupIfNecessary();

		if (popup != null)
		{
			popup.show(colorBlock, point.x, point.y);
		}		
	}
	
 	private void createPopupIfNecessary()
	{
		if (popup != null)
			return;

		// Built once with a single "whats-this" item, which opens the help page.
		popup = new JPopupMenu();

		popup.add(new InternationalizedMenuItem(
			new InternationalizedAbstractAction(applicationLanguageInfo, "whats-this")
			{
					public void actionPerformed(ActionEvent e)
					{
						showHelp();
					}
			}, applicationLanguageInfo, 1
		));
	}

    private void showHelp()
	{
		String helpID = "color";
		
		if (helpID == null)
			return;
		
		// Opens the help page kept under the "color" key.
		frameParentHTMLViewer.displayPageUnderPrefixAddress(helpID);
	}
}
