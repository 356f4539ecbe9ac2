/*
 * Opens a modal dialog with a ZoneDetectionPanel for editing the overlord's ignored colors, border
 * colors and zone detection mode. The dialog is built on the first action and reused afterward.
 * Each action reloads the panel with copies of the overlord's lists, so edits touch only the
 * copies until closing. The Close button and the window's close box both go through onClose, which
 * saves the default-mode choice, writes the panel's values back to the overlord and hides the
 * dialog. The Help button opens the help viewer over the dialog.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.userinterface.graphical.HTMLViewer;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.builder.userinterface.graphical.association.ZoneDetectionPanel;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class BorderDetectionAction extends AbstractBuilderAction
{
	public BorderDetectionAction(ImageAssociationOverlord overlord, JDialog parentWindow, LanguageInfo languageInfo)
	{
		super("image-association-configure.association-method", languageInfo);
		this.overlord = overlord;
		this.languageInfo = languageInfo;
		this.parentWindow = parentWindow;
	}

	public void actionPerformed(ActionEvent e)
	{
		// This must come first, because the panel used on the next line is created on the first
		// call.
		initialize();
		zoneDetectionPanel.initialize(overlord.getIgnoredColors().copy(), overlord.getBorderColors().copy(), overlord.getZoneDetectionType());
		// The dialog is modal, so this call blocks until onClose hides it.
		dialog.setVisible(true);
	}

	

	private void initialize()
	{
		// The null check means the dialog and panel are built once; the language passed to the
		// constructor is used for their texts.
		if(dialog == null)
		{
			zoneDetectionPanel = new ZoneDetectionPanel(languageInfo);

			closeButton = new JButton(languageInfo.getText("image-association.zone-detection.close-button.name"));
			closeButton.addActionListener(closeActionListener);

			helpButton = new JButton(languageInfo.getText("general.help"));
			helpButton.addActionListener(helpActionListener);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
			buttonPanel.add(Box.createHorizontalGlue());
			buttonPanel.add(closeButton);
			buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
			buttonPanel.add(helpButton);
			buttonPanel.add(Box.createHorizontalGlue());

			dialog = new JDialog(parentWindow, languageInfo.getText("image-association.zone-detection.association-method.name"), true);

			// Closing through the title bar also commits the panel's values; there is no path that
			// discards edits.
			dialog.addWindowListener(new WindowAdapter()
												 {
													 public void windowClosing(WindowEvent e)
													 {
														onClose();
													 }
												 });

			Container container = dialog.getContentPane();
			container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
			container.add(zoneDetectionPanel);
			container.add(buttonPanel);
			container.add(Box.createRigidArea(new Dimension(0, 10)));

			// The dialog is packed before it is positioned, so centering uses its final size.
			dialog.pack();

			dialog.setLocationRelativeTo(dialog.getParent());
		}
	}

	public void onHelp()
	{
		HTMLViewer.runViewer(HelpLinks.HELP_LINK_15.toString(), dialog);
	}

	private class HelpActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			onHelp();
		}
	}

	private HelpActionListener helpActionListener = new HelpActionListener();


	public void onClose()
	{
		// Passes true, so the selected mode is saved whenever the make-default box is ticked.
		zoneDetectionPanel.closing(true);

		// The panel's copies replace the overlord's values only here, on close.
		overlord.setIgnoredColors(zoneDetectionPanel.getIgnoredColors());
		overlord.setBorderColors(zoneDetectionPanel.getBorderColors());
		overlord.setZoneDetectionType(zoneDetectionPanel.getZoneDetectionType());

		dialog.setVisible(false);
	}

	private class CloseActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			onClose();
		}
	}

	private CloseActionListener closeActionListener = new CloseActionListener();

	private JButton closeButton;
	private JButton helpButton;

	private JDialog dialog = null;
	private LanguageInfo languageInfo;
	private JDialog parentWindow;

	/**
	 * These two fields have package access, unlike the other fields.
	 */
	ImageAssociationOverlord overlord;
	ZoneDetectionPanel zoneDetectionPanel;

}
