/*
 * Shows a modal dialog around a ManualOverrideVariableColorRegionPanel for one ImageAssociation
 * and reports whether the user saved. start builds the panel, then setupUI builds the dialog and
 * its OK and Cancel buttons. Because the dialog is modal, setVisible blocks until close runs from
 * OK, Cancel or the window's close box. close saves or discards, records the outcome in
 * changesMade and disposes the dialog, so start can return that outcome.
 */
package com.callazo.green.builder.userinterface.graphical.association;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ManualOverrideVariableColorRegionDialog
{
	public ManualOverrideVariableColorRegionDialog()
	{
		throw new RuntimeException("Cannot instantiate default constructor for this class!");
	}

	public ManualOverrideVariableColorRegionDialog(JDialog parent, ImageAssociationOverlord overlord, View view, LanguageInfo language)
	{
		this.parent = parent;
		this.overlord = overlord;
		this.view = view;
		lookup = language;
	}

	/**
	 *  Displays the Manual Override dialog.
	 * @param association is the ImageAssociation for which to apply the Manual Override
	 * @return true if the changes were saved
	 */
	public boolean start(ImageAssociation association)
	{
		// A null association opens nothing and reports no changes.
		if(association == null)
		{
			return false;
		}

		// A fresh panel and dialog are built on every call, so nothing carries over from an
		// earlier association.
		panel = new ManualOverrideVariableColorRegionPanel(overlord, association, lookup);
		setupUI();
		dialog.setVisible(true);
		// This is read only after the modal dialog has closed, so it holds the choice from the
		// last close call.
		return changesMade;
	}

	private void setupUI()
	{
		dialog = new JDialog(parent, true);		// dialog is modal, modifies overlord only
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		mainPanel.add(panel.getPanel(), BorderLayout.CENTER);
		mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		dialog.setTitle(lookup.getText("image-association.manual-override.title"));
		dialog.getContentPane().add(mainPanel);
		dialog.setSize(700, 600);
		// The close box is routed through the listener below, so it acts like Cancel and still
		// disposes the dialog.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setLocationRelativeTo(dialog.getParent());		// center in parent
		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close(false);
			}
		});
	}

	/**
	 * Passing true asks the panel to save before disposing, and changesMade takes the same value,
	 * so a later Cancel on this instance sets it back to false.
	 */
	private void close(boolean save)
	{
		if(save)
		{
			panel.save();
		}
		changesMade = save;
		dialog.dispose();
	}

	private JPanel getButtonPanel()
	{
		JPanel outterPanel = new JPanel();
		JPanel panel = new JPanel();
		JButton okButton = new JButton(lookup.getText("general.ok"));
		JButton cancelButton = new JButton(lookup.getText("general.cancel"));

		outterPanel.setLayout(new BoxLayout(outterPanel, BoxLayout.Y_AXIS));
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		outterPanel.add(Box.createVerticalStrut(10));
		outterPanel.add(panel);
		// Glue on both sides centers the two buttons, with a 10-pixel strut between them.
		panel.add(Box.createHorizontalGlue());
		panel.add(okButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(cancelButton);
		panel.add(Box.createHorizontalGlue());
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				close(true);
			}
		});
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				close(false);
			}
		});

		return outterPanel;
	}

	private JDialog dialog;
	private JDialog parent;
	private ImageAssociationOverlord overlord;
	private View view;
	private LanguageInfo lookup;

	private boolean changesMade = false;
	private ManualOverrideVariableColorRegionPanel panel;
}
