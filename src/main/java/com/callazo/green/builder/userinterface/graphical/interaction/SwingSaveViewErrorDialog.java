/*
 * Builds and immediately shows a dialog that lists the errors collected during a view save, one
 * row per error with its localized message. The constructor does all the work, and the dialog is
 * modeless, so construction returns while the dialog is still open. The close button hides and
 * disposes the dialog and then clears the errors holder.
 */
package com.callazo.green.builder.userinterface.graphical.interaction;

import com.callazo.green.builder.foundation.interaction.ErrorsHolder;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

public class SwingSaveViewErrorDialog
{
	private JDialog dialog;
	private DefaultListModel listModel;
	private LanguageInfo languageInfo;

	public SwingSaveViewErrorDialog(Window parent, LanguageInfo languageInfo, final ErrorsHolder errorsHolder)
	{
		// This must be set before init runs, because init and the row renderer both read it for
		// localized text.
		this.languageInfo = languageInfo;
		init(parent, errorsHolder);
	}

	private void init(Window parent, final ErrorsHolder errorsHolder)
	{
		dialog = new JDialog(parent, languageInfo.getText("view-save-error-dialog-title"));
		dialog.setSize(520, 300);

		listModel = new DefaultListModel();
		// The errors are copied once, so errors added to the holder later do not appear in the
		// open list.
		for (com.callazo.green.builder.foundation.interaction.Error error : errorsHolder.getErrors())
		{
			listModel.addElement(error);
		}

		JList errorList = new JList(listModel);
		errorList.setCellRenderer(new ErrorRenderer());

		JPanel main = new JPanel(new BorderLayout());

		// Add the controls to the dialog
		JPanel buttonPanel = new JPanel();

		JButton closeButton = new JButton(languageInfo.getText("close"));
		closeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(false);
				dialog.dispose();
				// The holder is cleared only after the dialog is gone, so the list still shows
				// every error until the user closes it.
				errorsHolder.clear();
			}
		});
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(closeButton);
		buttonPanel.add(Box.createHorizontalGlue());

		JScrollPane scrollPane = new JScrollPane(errorList);
		main.add(scrollPane, BorderLayout.CENTER);
		main.add(buttonPanel, BorderLayout.SOUTH);
		main.setBorder(BorderFactory.createEmptyBorder());

		Container contentPane = dialog.getContentPane();
		contentPane.add(main, BorderLayout.CENTER);
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	/**
	 * One label is reused for every row, and only its text changes. Selection and focus are not
	 * reflected, so all rows stay black on white.
	 */
	private class ErrorRenderer extends JLabel implements ListCellRenderer
	{

		private ErrorRenderer()
		{
			setBackground(Color.WHITE);
			setForeground(Color.BLACK);
			setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			com.callazo.green.builder.foundation.interaction.Error error = (com.callazo.green.builder.foundation.interaction.Error) value;
			setText(error.getMessage(languageInfo));
			return this;
		}
	}
}
