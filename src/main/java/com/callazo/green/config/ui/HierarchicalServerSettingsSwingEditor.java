/*
 * Shows a document-modal dialog for editing a hierarchical server's name and address held in a
 * ServerInfoEditor. The constructor builds the dialog once; each edit call binds both text fields
 * to the editor's name and address and registers this object as an observer so OK stays disabled
 * while the editor reports a Fatal error. edit then blocks in setVisible until OK, Cancel, Enter
 * or Escape hides the dialog, and returns true only when the accept path closed it.
 */
package com.callazo.green.config.ui;

import com.callazo.green.config.foundation.properties.fields.system.HierarchicalServerNamesField;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class HierarchicalServerSettingsSwingEditor implements PropertiesEditor.PropertiesEditorObserver
{
	private JDialog dialog;
    private HierarchicalServerNamesField.ServerInfoEditor serverInfoEditor;
	private TextSwingEditorField addressField;
	private TextSwingEditorField nameField;
	/**
	 * Reset to false at the start of each edit, so closing the window by its frame instead of a
	 * button yields false.
	 */
	private boolean result = false;
	private JButton okButton;
	private JButton cancelButton;

	public HierarchicalServerSettingsSwingEditor(Window parent)
    {
		setupUI(parent);
	}

	private void setupUI(Window parent)
	{
		// DOCUMENT_MODAL blocks input to the parent and other windows under the same top-level
		// ancestor while shown, which is what makes setVisible(true) in edit wait.
		dialog = new JDialog( parent,"Edit Hierarchical System", Dialog.ModalityType.DOCUMENT_MODAL );

		JPanel panel = new JPanel( new BorderLayout() );
		panel.add( createButtonPanel(), BorderLayout.SOUTH);
		panel.add( createFieldPanel(), BorderLayout.CENTER );
        dialog.getContentPane().add(panel);
		panel.setBorder( BorderFactory.createEmptyBorder(10,10,10,10) );

		// Cancel on ESCAPE
		dialog.getRootPane().registerKeyboardAction(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					close(false);
				}
			},
			KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
			JComponent.WHEN_IN_FOCUSED_WINDOW );

		// Accept on ENTER
		dialog.getRootPane().registerKeyboardAction(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					// Enter follows the same rule as the OK button, so a Fatal error blocks
					// accepting by keyboard too, while Escape always cancels.
					if (okButton.isEnabled())
						close(true);
				}
			},
			KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ),
			JComponent.WHEN_IN_FOCUSED_WINDOW );

		dialog.setSize(330, 230);
	}

	private Component createFieldPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );

		// Name
		nameField = new TextSwingEditorField("Name");
		// IP, Host or Computer Name
		addressField = new TextSwingEditorField("IP Address, Host or Computer Name");

		panel.add(nameField.getComponent());
		panel.add(Box.createVerticalStrut(10));
		panel.add(addressField.getComponent());

		panel.add(Box.createVerticalGlue());
		return panel;
	}

	private JComponent createButtonPanel()
    {
        JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.X_AXIS ));

		//ok button
		okButton = new JButton(new AbstractAction("OK")
		{
			public void actionPerformed(ActionEvent e)
			{
				close(true);
			}
		});

		// cancel button
		cancelButton = new JButton(new AbstractAction("Cancel")
		{
			public void actionPerformed(ActionEvent e)
			{
				close(false);
			}
		});

		// build the whole panel
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(okButton);
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(cancelButton);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		return buttonPanel;
	}

	public boolean edit(HierarchicalServerNamesField.ServerInfoEditor serverInfoEditor)
	{
		result = false;
        this.serverInfoEditor = serverInfoEditor;

		addressField.setTextEditorField(serverInfoEditor.address);
		nameField.setTextEditorField(serverInfoEditor.name);

		// Reads serverInfoEditor, which must be assigned just above; okButton already exists from
		// the constructor.
		enableButtonsAppropriately();
        serverInfoEditor.addPropertiesEditorObserver(this, true);
        // Forces a first check of the current error level before any change notification arrives.
        notificationErrorStatusChanged(serverInfoEditor.getMostSevereError());

		// select the name field of the dialog
		SwingUtilities.invokeLater(new Runnable()
        {
			public void run()
			{
				nameField.requestFocus();
			}
		});

		// show the dialog
		dialog.setLocationRelativeTo( dialog.getParent() );
		dialog.setVisible(true);        //this blocks until user closes dialog
		// Unregisters once the dialog returns, so later error changes in this editor no longer
		// reach this dialog's OK button.
		serverInfoEditor.removePropertiesEditorObserver(this);
		return result;
	}

	private void close(boolean saveSettings)
	{
		result = saveSettings;		//remember whether user hit "cancel" or "save"
		dialog.setVisible(false);

		// tear down the fields
		addressField.cleanup();
		// Runs for OK, Cancel, Enter and Escape, but closing through the window frame bypasses
		// close; the next edit rebinds the fields through setTextEditorField.
		nameField.cleanup();
	}

	public void notificationErrorStatusChanged(ErrorLevel errorLevel)
	{
		enableButtonsAppropriately();
	}

	private void enableButtonsAppropriately()
	{
		// Any error level below Fatal still leaves OK enabled.
		okButton.setEnabled(serverInfoEditor.getMostSevereError() != ErrorLevel.Fatal );
    }

	public void notificationBusyStatusChanged(boolean isBusy)
    {
    }

	public void setFont(Font font)
	{
		// Applies the font to both fields and both buttons; the dialog title keeps its own font.
		addressField.setFont(font);
		nameField.setFont(font);
		okButton.setFont(font);
		cancelButton.setFont(font);
    }
}
