/*
 * Shows editor messages and field errors to the user through Swing. A list with exactly one entry
 * goes to a plain message dialog; any other list is shown one entry per row in a scrollable,
 * document-modal dialog with an optional header. Error lists are first turned into their message
 * strings and then sent down the message path with a fixed header, so both kinds end up in the
 * same display code. The static variants let callers report without an instance by passing the
 * owner window.
 */
package com.callazo.green.config.ui.properties;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.ui.MultilineList;
import com.callazo.green.config.foundation.properties.editors.MessageAndErrorReporterInteraction;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class MessageAndErrorReporterSwingInteraction implements MessageAndErrorReporterInteraction
{
	/**
	 * Owner window used by the instance methods, passed through to the static variants.
	 */
	private Window parent;

	//-----------------------------------------------------------------------------------------
	public MessageAndErrorReporterSwingInteraction(Window parent)
	{
		this.parent = parent;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void reportMessages(List<String> messages)
	{
		// No header, so if the list dialog is used it has no header label.
		reportMessages(parent, messages, null);
	}

	//---------------------------------------------------------------------------------------------
	public static void reportMessages(Window parent, List<String> messages, String header)
	{
		// Exactly one message gets a simple dialog; zero or several open the list dialog, so an
		// empty list shows an empty list.
		if (messages.size() == 1)
		{
			JOptionPane.showMessageDialog(parent, messages.get(0));
		}
		else
		{
			// A new dialog is built for each call, and show() blocks until it is closed because it
			// is modal.
			Dialog dialog = new Dialog(parent, header);
			dialog.show(messages);
		}
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void reportErrors(List<EditorFieldError> errors)
	{
		reportErrors(parent, errors);
	}

	//---------------------------------------------------------------------------------------------
	@SuppressWarnings("nls")
	public static void reportErrors(Window parent, List<EditorFieldError> errors)
	{
		// Same one-versus-many split as reportMessages; a single error is shown without the
		// header.
		if (errors.size() == 1)
		{
			JOptionPane.showMessageDialog(parent, errors.get(0).getMessage());
		}
		else
		{
			// Messages keep the order of the error list.
			List<String> messages = new ArrayList<String>();
			Iterator<EditorFieldError> iterator = errors.iterator();
			while (iterator.hasNext())
			{
				EditorFieldError error = iterator.next();
				messages.add(error.getMessage());
			}
			reportMessages(parent, messages, "The following errors occurred:");
		}
	}

	//--------------------------------------------------------------------------------------------------------------
	private static class Dialog
	{
		/**
		 * Created in setupUI; model and list are set by createListPanel, and headerLabel stays
		 * null when no header is given.
		 */
		private JDialog dialog;
		private DefaultListModel model;
		private MultilineList list;
		private MultilineLabel headerLabel;

		//-----------------------------------------------------------------------------------------
		private Dialog(Window parent, String header)
		{
			setupUI(parent, header);
		}

		//-----------------------------------------------------------------------------------------
		@SuppressWarnings("UnnecessarilyQualifiedInnerClassAccess")
		private void setupUI(Window parent, String header)
		{
			// DOCUMENT_MODAL blocks input to the parent's window tree and makes setVisible(true)
			// in show() wait until the dialog is hidden.
			dialog = new JDialog(parent, java.awt.Dialog.ModalityType.DOCUMENT_MODAL);

			// The title-bar close is routed to close() instead of Swing's default handling, so it
			// does exactly what the Close button does.
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dialog.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					close();
				}
			});

			// Fixed 500 by 400 pixel size, centred on the parent.
			dialog.setSize(500, 400);
			dialog.setLocationRelativeTo(parent);

			JPanel panel = new JPanel(new BorderLayout());
			dialog.getContentPane().add(panel);

			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			// With a null header the north region stays empty and the list takes the space.
			if (header != null)
				panel.add(createHeaderPanel(header), BorderLayout.NORTH);
			panel.add(createListPanel(), BorderLayout.CENTER);
			panel.add(createButtonPanel(), BorderLayout.SOUTH);
		}

		//-----------------------------------------------------------------------------------------
		private Component createHeaderPanel(String header)
		{
			headerLabel = new MultilineLabel(header);
			headerLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
			return headerLabel;
		}

		//-----------------------------------------------------------------------------------------------------
		@SuppressWarnings("unchecked")
		private Component createListPanel()
		{
			// The model must exist before show() runs, since show clears and refills it.
			model = new DefaultListModel();
			list = new MultilineList(model);
			// Adds the list's scroll pane rather than the bare list, so a long list of messages
			// can scroll.
			return list.getScrollPane();
		}

		//-----------------------------------------------------------------------------------------------------
		private Component createButtonPanel()
		{
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

			@SuppressWarnings("serial")
			JButton closeButton = new JButton(new AbstractAction("Close")
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					close();
				}
			});

			// Glue on both sides centres the single Close button.
			panel.add(Box.createHorizontalGlue());
			panel.add(closeButton);
			panel.add(Box.createHorizontalGlue());

			panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

			return panel;
		}

		//-----------------------------------------------------------------------------------------
		public void close()
		{
			// Hiding the dialog ends the modal wait in show().
			dialog.setVisible(false);
		}

		//-----------------------------------------------------------------------------------------
		@SuppressWarnings("unchecked")
		public void show(List<String> messages)
		{
			// Cleared first so nothing from earlier contents of the model remains.
			model.clear();

			Iterator<String> iterator = messages.iterator();
			while (iterator.hasNext())
			{
				String message = iterator.next();
				model.addElement(message);
			}
			// Blocks here until close() hides the dialog.
			dialog.setVisible(true);
		}
	}
}
