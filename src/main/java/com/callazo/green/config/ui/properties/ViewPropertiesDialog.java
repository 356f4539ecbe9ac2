/*
 * Modal dialog for editing a view's display name, default flag, action, category, instance and,
 * where supported, whether the view is marked for download. The widgets are built once in the
 * constructor. show() then binds them to the editor fields of a ViewPropertiesEditor, blocks until
 * the dialog is hidden, and returns whether OK was pressed. The saveSettings flag carries that
 * result and is set by close() from OK, from Cancel or from the window's close box. The download
 * rows are shown or hidden on each call, depending on whether the bound field supports marking for
 * download.
 */
package com.callazo.green.config.ui.properties;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.config.foundation.services.graphics.ViewFieldEditor;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ViewPropertiesDialog
{
	/**
	 * Created once in setupUI and reused across show() calls; each call to show rebinds the
	 * fields.
	 */
	private JDialog dialog;

	private TextSwingEditorField displayNameField;
	private BooleanSwingEditorField isDefaultField;
	private EnumerationSwingEditorField categoryField;
	private TextSwingEditorField instanceField;
	private TextSwingEditorField actionField;
	private BooleanSwingEditorField isDownloadedField;

	private JPanel downloadCheckboxPanel;
	private JPanel downloadMessagePanel;

	/**
	 * Result of the last close(): true only for OK. show() reads it after the modal wait ends.
	 */
	private boolean saveSettings = false;

	//-----------------------------------------------------------------------------------------
	public ViewPropertiesDialog(Window parent, LanguageInfo languageInfo)
	{
		setupUI(parent, languageInfo);
	}

	//-----------------------------------------------------------------------------------------
	@SuppressWarnings("UnnecessarilyQualifiedInnerClassAccess")
	private void setupUI(Window parent, final LanguageInfo languageInfo)
	{
		// DOCUMENT_MODAL makes setVisible(true) in show() block until close() hides the dialog.
		dialog = new JDialog(parent, "View Properties", Dialog.ModalityType.DOCUMENT_MODAL);

		// The close box goes through close(false), so it counts as Cancel.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				close(false);
			}
		});

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		mainPanel.add(getFieldsPanel(), BorderLayout.CENTER);
		mainPanel.add(getButtonPanel(languageInfo), BorderLayout.SOUTH);

		dialog.getContentPane().add(mainPanel);
		dialog.setSize(400, 380);
		dialog.setLocationRelativeTo(dialog.getParent());
	}

	//--------------------------------------------------------------------------------------------------------------
	private Component getFieldsPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		displayNameField = new TextSwingEditorField("Display Name");
		isDefaultField = new BooleanSwingEditorField("Is the default view when the Action is activated.");
		categoryField = new EnumerationSwingEditorField("Category", false);
		instanceField = new TextSwingEditorField("Instance");
		actionField = new TextSwingEditorField("Action");
		// Kept in fields so that show() can hide them when download marking is not supported.
		downloadCheckboxPanel = getDownloadCheckboxPanel();
		downloadMessagePanel = getDownloadMessagePanel();

		panel.add(displayNameField.getComponent());
		panel.add(Box.createVerticalStrut(10));

		panel.add(isDefaultField.getComponent());
		panel.add(Box.createVerticalStrut(10));

		panel.add(actionField.getComponent());
		panel.add(Box.createVerticalStrut(10));

		panel.add(categoryField.getComponent());
		panel.add(Box.createVerticalStrut(10));

		panel.add(instanceField.getComponent());
		panel.add(Box.createVerticalStrut(10));

		// The order of adding sets the visible order: name, default, action, category, instance,
		// then the download rows, even though action is created after category.
		panel.add(downloadCheckboxPanel);

		panel.add(downloadMessagePanel);

		// If any empty space, want to go here and keep fields from getting too big.
		panel.add(Box.createVerticalGlue());
		return panel;
	}

	//-----------------------------------------------------------------------------------------
	@SuppressWarnings("UnnecessarilyQualifiedInnerClassAccess")
	private Component getButtonPanel(final LanguageInfo languageInfo)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		// Button labels come from the LanguageInfo passed to the constructor, while the field
		// labels are fixed English text.
		JButton okButton = new JButton(new AbstractAction(languageInfo.getText("okButtonText"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				close(true);
			}
		});

		JButton cancelButton = new JButton(new AbstractAction(languageInfo.getText("cancelButtonText"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				close(false);
			}
		});

		panel.add(Box.createHorizontalGlue());
		panel.add(okButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(cancelButton);
		panel.add(Box.createHorizontalGlue());

		// With OK as the default button, Enter in the dialog triggers OK and therefore returns
		// true from show().
		dialog.getRootPane().setDefaultButton(okButton);
		return panel;
	}

	//-----------------------------------------------------------------------------------------
	@SuppressWarnings("UnnecessarilyQualifiedInnerClassAccess")
	private JPanel getDownloadCheckboxPanel()
	{
		// Empty caption, because the label beside it carries the text and the download icon.
		isDownloadedField = new IsMarkedForDownloadSwingField("");

		JLabel checkboxLabel = new JLabel("Included in download. Requires 4.x or later drivers.", ViewsEditorComponent.markedForDownloadImage, JLabel.LEFT);
		// Clicking the label also toggles the field, so the label acts as part of the check box.
		checkboxLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				isDownloadedField.toggleValue();
			}
		});

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		panel.add(isDownloadedField.getComponent());
		panel.add(checkboxLabel);

		panel.add(Box.createHorizontalGlue());

		return panel;
	}

	//--------------------------------------------------------------------------------------------------------------
	private JPanel getDownloadMessagePanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		// A 25 pixel left inset indents the explanation under the check box row.
		panel.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));

		MultilineLabel downloadMessageLabel = new MultilineLabel("View will be included in an All Content download.\nSelecting/deselecting this checkbox will mark " +
				"the controller for download.");
		panel.add(downloadMessageLabel);
		return panel;
	}

	//-----------------------------------------------------------------------------------------
	private void close(boolean saveSettings)
	{
		// Set before hiding, because hiding releases the blocked show() call, which reads this
		// flag straight away.
		this.saveSettings = saveSettings;
		dialog.setVisible(false);
	}

	//-----------------------------------------------------------------------------------------
	public boolean show(ViewFieldEditor.ViewPropertiesEditor viewPropertiesEditor)
	{
		displayNameField.setTextEditorField(viewPropertiesEditor.getViewDisplayNameField());
		isDefaultField.setBooleanEditorField(viewPropertiesEditor.getDefaultViewField());
		categoryField.setEnumerationEditorField(viewPropertiesEditor.getViewCategoryField());
		instanceField.setTextEditorField(viewPropertiesEditor.getViewInstanceField());
		actionField.setTextEditorField(viewPropertiesEditor.getViewActionField());

		// When marking is unsupported the check box is not rebound and keeps any earlier binding,
		// but both of its panels are hidden.
		if (viewPropertiesEditor.getIsDownloadedField().supportsMarkingForDownload())
		{
			isDownloadedField.setBooleanEditorField(viewPropertiesEditor.getIsDownloadedField());
			downloadCheckboxPanel.setVisible(true);
			downloadMessagePanel.setVisible(true);
		}
		else
		{
			downloadCheckboxPanel.setVisible(false);
			downloadMessagePanel.setVisible(false);
		}

		// Blocks until close() runs.
		dialog.setVisible(true);

		// True only when OK was pressed or Enter triggered the default button.
		return saveSettings;
	}

	//--------------------------------------------------------------------------------------------------------------
	private class IsMarkedForDownloadSwingField extends BooleanSwingEditorField
	{
		//-----------------------------------------------------------------------------------------
		private IsMarkedForDownloadSwingField(String checkBoxText)
		{
			// getDownloadCheckboxPanel passes empty text, so the box shows no caption of its own.
			super(checkBoxText);
		}

		//-----------------------------------------------------------------------------------------
		// Uses the bare check box without any wrapper around it.
		protected JComponent createWrapperComponent(JCheckBox checkBox)
		{
			return checkBox;
		}
	}
}
