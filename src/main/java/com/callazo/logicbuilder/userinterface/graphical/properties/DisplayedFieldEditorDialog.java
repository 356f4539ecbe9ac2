package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.toolscommon.utility.swing.ScreenSizeUtility;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.userinterface.graphical.PropertyEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Displays a dialog with one or more DisplayedFieldUIComponents.
 */
public class DisplayedFieldEditorDialog implements InternationalizationObserver, PropertyEditor
{
	private JDialog dialog;
	private PreviewPane previewPane;
	private String preferencesID;
	private DisplayedFieldEditorPanel displayedFieldEditorPanel;
	private InternationalizedButton closeButton;
	private InternationalizedButton helpButton;
	private LanguageInfo applicationLanguageInfo;
	protected JPanel mainPanel;
	/**
	 * Only the first constructor replaces this key; the modal-flag constructor keeps the default
	 * title.
	 */
	private String titleResourceKey = "properties-editor-title";
	private static final int MINIMUM_WIDTH = 250;
	private static final int MINIMUM_HEIGHT = 250;

	/**
	 * Creates a new DisplayedFieldEditorDialog
	 *
	 * @param parent                       parent
	 * @param applicationLanguageInfo      LanguageInfo
	 * @param displayedFieldEditorPanel    Panel to display
	 * @param previewPane                  Preview panel
	 * @param preferencesID                ID for saving preferences
	 * @param makeAsLargeAsPossible        Whether to make the window as large as possible
	 * @param showHelpButton               Whether to show a help button
	 * @param titleResourceKey             Key into the resource file for the title
	 */
	public DisplayedFieldEditorDialog(JFrame parent, LanguageInfo applicationLanguageInfo, DisplayedFieldEditorPanel displayedFieldEditorPanel, PreviewPane previewPane, String preferencesID, boolean makeAsLargeAsPossible, boolean showHelpButton, String titleResourceKey)
	{
		this.applicationLanguageInfo = applicationLanguageInfo;
		this.displayedFieldEditorPanel = displayedFieldEditorPanel;
		this.previewPane = previewPane;
		this.preferencesID = preferencesID;
		this.titleResourceKey = titleResourceKey;
		// This constructor always builds a non-modal dialog.
		dialog = new JDialog(parent, false);
		setupUI(makeAsLargeAsPossible, showHelpButton);
	}

	/**
	 * Creates a new DisplayedFieldEditorDialog
	 *
	 * @param parent parent
	 * @param applicationLanguageInfo      LanguageInfo
	 * @param displayedFieldEditorPanel    Panel to display
	 * @param previewPane                  Preview panel
	 * @param preferencesID                ID for saving preferences
	 * @param makeAsLargeAsPossible        Whether to make the window as large as possible
	 * @param showHelpButton               Whether to show a help button
	 * @param isModal                      Whether to display as a modal dialog
	 */
	public DisplayedFieldEditorDialog(JFrame parent, LanguageInfo applicationLanguageInfo, DisplayedFieldEditorPanel displayedFieldEditorPanel, PreviewPane previewPane, String preferencesID, boolean makeAsLargeAsPossible, boolean showHelpButton, boolean isModal)
	{
		this.applicationLanguageInfo = applicationLanguageInfo;
		this.displayedFieldEditorPanel = displayedFieldEditorPanel;
		this.previewPane = previewPane;
		this.preferencesID = preferencesID;

		dialog = new JDialog(parent, isModal);
		setupUI(makeAsLargeAsPossible, showHelpButton);
	}

	private void setupUI(boolean makeAsLargeAsPossible, boolean showHelpButton)
	{
		mainPanel = new JPanel(new BorderLayout());
		dialog.getContentPane().add(mainPanel);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		mainPanel.add(getButtonPanel(showHelpButton), BorderLayout.SOUTH);

		setDialogDefaultSize(makeAsLargeAsPossible);
		dialog.setLocationRelativeTo(dialog.getParent());
		// The window close button goes through close() so the size and position settings are saved
		// before the dialog is hidden.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(
			new WindowAdapter()
			{
				public void windowClosing(WindowEvent windowEvent)
				{
					close();
				}
			}
		);

		// Escape closes the dialog from any focused child and also saves settings through close().
		dialog.getRootPane().registerKeyboardAction(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					close();
				}
			},
			KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Must run after getButtonPanel, since it updates both buttons and would fail on a null
		// button.
		languageInfoChanged(applicationLanguageInfo);

		// Keeps the dialog at least 250 by 250. setSize is called even when nothing changed, which
		// can fire another resize event.
		dialog.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				Dimension size = dialog.getSize();
				if (size.width < MINIMUM_WIDTH)
				{
					size.width = MINIMUM_WIDTH;
				}
				if (size.height < MINIMUM_HEIGHT)
				{
					size.height = MINIMUM_HEIGHT;
				}
				dialog.setSize(size);
			}
		});
		// Saved settings are restored last, so they override the default size and the centred
		// position set above.
		PreferencesAssistant.restoreSettings(dialog, preferencesID, getClass());
	}

	private void setDialogDefaultSize(boolean makeAsLargeAsPossible)
	{
		if (!makeAsLargeAsPossible)
		{
			dialog.setSize(getDefautDialogSize());
			return;
		}

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();

		GraphicsConfiguration config = dialog.getGraphicsConfiguration();
		Insets insets = toolkit.getScreenInsets(config);

		// Taskbars and docks reported as screen insets are taken off first, then a further 100
		// pixels in each direction; for example, a 1920x1080 screen with a 40-pixel bottom inset
		// gives 1820x940.
		screenSize.width -= (insets.left + insets.right);
		screenSize.height -= (insets.top + insets.bottom);

		screenSize.width -= 100;
		screenSize.height -= 100;

		dialog.setSize(screenSize);
	}

	/**
	 * Subclasses may override this for a different default size; it is used only when
	 * makeAsLargeAsPossible is false.
	 */
	protected Dimension getDefautDialogSize()
	{
		return new Dimension(600, 800);
	}

	private Component getButtonPanel(boolean showHelpButton)
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		closeButton = new InternationalizedButton(
			new InternationalizedAbstractAction(applicationLanguageInfo, "general-close")
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					close();
				}
			},
			applicationLanguageInfo,
			1);

		// The help button is always created, even when it is not shown, because
		// languageInfoChanged, setEditor and resetPanel use it without a check.
		helpButton = new InternationalizedButton(
			new InternationalizedAbstractAction(applicationLanguageInfo, "Help")
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					showHelp();
				}
			},
			applicationLanguageInfo,
			1);

		// Glue on both sides keeps the buttons centred horizontally.
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(closeButton);

		if (showHelpButton)
		{
			buttonPanel.add(Box.createHorizontalStrut(10));
			buttonPanel.add(helpButton);
		}

		buttonPanel.add(Box.createHorizontalGlue());

		return buttonPanel;
	}

	/**
	 * Close the dialog
	 */
	public void close()
	{
		// Settings are saved before the dialog is hidden so its current bounds are stored.
		PreferencesAssistant.saveSettings(dialog, preferencesID, getClass());
		dialog.setVisible(false);
	}

	public void languageInfoChanged(LanguageInfo languageInfo)
	{
		applicationLanguageInfo = languageInfo;
		closeButton.languageInfoChanged(languageInfo);
		helpButton.languageInfoChanged(languageInfo);
		dialog.setTitle(languageInfo.getText(titleResourceKey));
	}

	/**
	 * Sets the DisplayedFieldEditor which the dialog will display.  By default the dialog is made visible
	 *
	 * @param displayedFieldEditor The DisplayedFieldEditor to set.
	 * @param requestFocus         Requests focus on the first component if set to <code>true</code>
	 */
	public void setEditor(DisplayedFieldEditor displayedFieldEditor, boolean requestFocus)
	{
		setEditor(displayedFieldEditor, requestFocus, true);
	}

	/**
	 * Sets the DisplayedFieldEditor which the dialog will display.
	 *
	 * @param displayedFieldEditor   The DisplayedFieldEditor to set.
	 * @param requestFocus           Requests focus on the first component if set to <code>true</code>
	 * @param makeVisible            The dialog is made visible if this is set to true and it already isn't visible.
	 */
	public void setEditor(DisplayedFieldEditor displayedFieldEditor, boolean requestFocus, boolean makeVisible)
	{
		if (!dialog.isVisible() && makeVisible)
		{
			dialog.setVisible(true);
			// The first time the dialog is shown, focus is always requested, whatever the caller
			// passed.
			requestFocus = true;
		}

		// Runs on every call, so a window restored or resized off screen is pulled back into view.
		ScreenSizeUtility.ensureWindowFitsOnScreen(dialog);

		displayedFieldEditorPanel.setEditor(displayedFieldEditor, requestFocus);

		if (previewPane != null)
		{
			// The preview gets the same editor but never takes focus from the editor panel.
			previewPane.setEditor(displayedFieldEditor, false);
		}

		// Is there help available?
		String helpID = null;
		Definition definition = displayedFieldEditor.getDefinition();
		if (definition != null)
		{
			helpID = definition.getHelpID();
		}

		// Help is offered only when the editor has a Definition with a help ID; an editor with no
		// definition disables it.
		helpButton.setEnabled(helpID != null);
	}

	/**
	 * Resets the panel
	 */
	@Override
	public void resetPanel()
	{
		displayedFieldEditorPanel.resetPanel();
		if (previewPane != null)
		{
			previewPane.resetPanel();
		}
		// With no editor shown there is no definition, so no help is available.
		helpButton.setEnabled(false);
	}

	/**
	 * Repaints the contents
	 */
	@Override
	public void repaint()
	{
		if (previewPane != null)
		{
			previewPane.repaint();
		}
	}

	/**
	 * Checks if the dialog is visible
	 *
	 * @return true if the dialog is visible
	 */
	public boolean isVisible()
	{
		return dialog.isVisible();
	}

	/**
	 * Adds the Displayed Field Editor Panel and the Preview Pane to the main panel
	 */
	public void addDisplayedFieldEditorPanelAndPreviewPane()
	{
		// The content panels are not added in the constructor; the caller must call this once, or
		// the dialog shows only its buttons.
		if (previewPane != null)
		{
			mainPanel.add(previewPane.getMainPanel(), BorderLayout.NORTH);
		}

		mainPanel.add(displayedFieldEditorPanel.getMainPanel(), BorderLayout.CENTER);
	}

	private void showHelp()
	{
		displayedFieldEditorPanel.showHelp();
	}
}
