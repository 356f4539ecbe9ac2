/*
 * Shows a modal dialog where the user picks a row of target device attributes for a new custom
 * touch view, then applies the chosen row to that view. The first call to selectCreationProperties
 * builds the row list from the preferences, or from the built-in defaults plus an older key, and
 * builds the dialog; later calls reuse both. The OK and Cancel buttons set the shared
 * creationResponse, hide the modal dialog so selectCreationProperties can carry on, and write the
 * table's rows back to the preferences. A selection listener keeps targetDeviceAttributes in step
 * with the selected row.
 */
package com.callazo.viewbuilder.userinterface.view.customtouchcreation;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.interaction.ViewCreationInteraction;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.serialization.TargetDeviceAttributesListReader;
import com.callazo.viewbuilder.touchview.foundation.serialization.TargetDeviceAttributesListWriter;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewConfigurator;
import com.callazo.viewbuilder.touchview.foundation.view.TargetDeviceAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.CustomTouchViewPropertiesActuator;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog to choose the default dimensions of a newly created custom touch view.
 */
public class CustomTouchCreationEditor implements ViewCreationInteraction
{
	// The default Touch Display Attributes(width, height, resolution) list shown in the creation dialog. We append
	// this list with the saved Touch Display Attributes list from the preferences store below.
	private static final List<TargetDeviceAttributes> TOUCH_DISPLAY_ATTRIBUTES_DEFAUL_LIST =
			Arrays.asList(
					new TargetDeviceAttributes("EQT3-4", 480, 272, 128, Path.Type.GQL),
					new TargetDeviceAttributes("EQT3-7", 1024, 600, 170, Path.Type.GQL),
					new TargetDeviceAttributes("EQT3-10", 1280, 800, 149, Path.Type.GQL),
					new TargetDeviceAttributes("Fire HD 8 Tablet", 1280, 800, 189, Path.Type.GQL),
					new TargetDeviceAttributes("Fire HD 10 Tablet", 1920, 1200, 224, Path.Type.GQL));

	/**
	 * Owner of the dialog; setupUI casts it to JFrame, so it must be a JFrame or null.
	 */
	private Component parent;
	private LanguageInfo lookup;
	private CustomTouchViewPropertiesActuator customTouchViewPropertiesActuator;
	private JDialog dialog;

	private JButton okButton;
	private JButton cancelButton;
	private CustomTargetDeviceAttributesTable customTargetDeviceAttributesTable;
	private JScrollPane scrollPane;

	/**
	 * Written by buttonListener while the modal dialog is open and read by
	 * selectCreationProperties once it closes.
	 */
	private CreationResponse creationResponse = CreationResponse.CANCEL;
	/**
	 * Always the row currently reported as selected by the table, set only through
	 * dimensionListListener.
	 */
	private TargetDeviceAttributes targetDeviceAttributes;
	private JPanel touchDisplayAttributesPanel;

	private PreferencesContainer preferences;
	/**
	 * Handed to the table when the dialog is built; the list saved back to the preferences is read
	 * from the table, not from this field.
	 */
	private List<TargetDeviceAttributes> targetDeviceAttributesList;

	private CustomTouchViewConfigurator customTouchViewConfigurator;

	// Used to prevent getting the Touch Display Attributes List from the preferences more than once.
	private boolean hasInitialized = false;

	/**
	 * Kept for getCreationView whether or not the dialog was shown for it.
	 */
	private View creationView;

	public CustomTouchCreationEditor(Component parent, CustomTouchViewPropertiesActuator customTouchViewPropertiesActuator,
									 LanguageInfo lookup, PreferencesContainer preferences)
	{
		this.parent = parent;
		this.lookup = lookup;
		this.customTouchViewPropertiesActuator = customTouchViewPropertiesActuator;
		this.preferences = preferences;
		// Looked up once from the application's Spring context when the editor is created.
		this.customTouchViewConfigurator = Foundation.springContext.getBean(CustomTouchViewConfigurator.class);
	}

	/*
	 *  Reads the Touch Display Attributes from the preferences and builds the dialog. It is called lazily from
	 *  selectCreationProperties() and only runs once.
	 */
	private void init()
	{
		if(hasInitialized) {
			return;
		}

		// Set before the list and dialog are built, so the table's rows and its edits live on for
		// every later call on this editor.
		hasInitialized = true;

		targetDeviceAttributesList = new ArrayList<TargetDeviceAttributes>();
		// The newer key holds the whole list, defaults included, as last written by
		// buttonListener.
		String touchDisplayAttributesListString = preferences.getPropertyValueString("touch-display-attributes-list-v2");

		// No current list in the prefs: start from the default list.
		if (touchDisplayAttributesListString == null || touchDisplayAttributesListString.isEmpty()) {
			// Defaults are added only when the newer key is absent or empty; otherwise the saved
			// list replaces them. For example, with no newer key and two rows under the older key
			// the table shows 5 + 2 = 7 rows, while three rows under the newer key give exactly 3.
			targetDeviceAttributesList.addAll(TOUCH_DISPLAY_ATTRIBUTES_DEFAUL_LIST);

			// Fall back to the older preferences key
			touchDisplayAttributesListString = preferences.getPropertyValueString("touch-display-attributes-list");
		}

		// At this point the string comes either from the newer key or, when that was empty, from
		// the older one.
		if (touchDisplayAttributesListString != null && !touchDisplayAttributesListString.isEmpty()) {
			TargetDeviceAttributesListReader targetDeviceAttributesListReader = Foundation.springContext.getBean(TargetDeviceAttributesListReader.class);
			List<TargetDeviceAttributes> targetDeviceAttributesListPreferences = targetDeviceAttributesListReader.intoTouchDisplayAttributesList(touchDisplayAttributesListString);
			// A null result from the reader adds nothing, leaving only the defaults, or an empty
			// list if the newer key held text.
			if (targetDeviceAttributesListPreferences != null) {
				targetDeviceAttributesList.addAll(targetDeviceAttributesListPreferences);
			}
		}
		// Built after the list is complete, because the table is created from it in
		// createDimensionsPanel.
		setupUI();
	}

	public CreationResponse selectCreationProperties(View defaultView)
	{
		creationView = defaultView;

		init();
		// Reset on each call because the dialog is reused; closing it with the window's close
		// control leaves CANCEL here and skips the preferences write in buttonListener.
		creationResponse = CreationResponse.CANCEL;

		// Any other view type gets no dialog, and the method returns CANCEL.
		if(defaultView instanceof CustomTouchViewAdapter) {
			CustomTouchViewAdapter customTouchViewAdapter = (CustomTouchViewAdapter) defaultView;
			CustomTouchView customTouchView = (CustomTouchView) customTouchViewAdapter.getTouchView();
			// Passed in before each showing, since the same table serves every view this editor
			// creates.
			customTargetDeviceAttributesTable.setPathTypeFixed(customTouchView.isPathTypeFixed());
			dialog.setLocationRelativeTo(parent);
			// The dialog is modal, so this call blocks until buttonListener or the close control
			// hides it.
			dialog.setVisible(true);

			if (creationResponse == CreationResponse.OK) {
				// A copy is stored so later edits to the selected table row do not change the
				// view's attributes. buttonListener reports OK only while a row is selected, so
				// targetDeviceAttributes is set.
				customTouchView.setTargetDeviceAttributes(targetDeviceAttributes.copy());

				// If the path type is not fixed yet, initialize the screens with the new TargetDeviceAttributes.
				if (!customTouchView.isPathTypeFixed()) {
					// Skipped for views whose path type is already fixed.
					customTouchViewAdapter.initializeViewScreens();
				}
			}
		}

		return creationResponse;
	}

	public View getCreationView() {
		return creationView;
	}

	private void setupUI()
	{
		String title = lookup.getText("touchview.custom-touch.creation-editor-dialog.title");
		// The third argument makes the dialog modal, which selectCreationProperties relies on to
		// wait for the user's answer.
		dialog = new JDialog((JFrame)parent, title, true);
		// Fixed size of 450 by 250 pixels.
		dialog.setSize(450, 250);
		JPanel dialogPanel = new JPanel();
		dialogPanel.setLayout(new BoxLayout(dialogPanel, BoxLayout.Y_AXIS));
		dialog.getContentPane().add(dialogPanel);

		// Vertical stack: title, table with its side buttons, then OK and Cancel, separated by
		// rigid spacers.
		dialogPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		dialogPanel.add(createTouchDisplayAttributesTitlePanel());
		dialogPanel.add(Box.createRigidArea(new Dimension(0, 2)));
		dialogPanel.add(createTouchDisplayAttributesPanel());
		dialogPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		dialogPanel.add(createOkCancelPanel());
		dialogPanel.add(Box.createRigidArea(new Dimension(0, 10)));
	}


	private JComponent createTouchDisplayAttributesTitlePanel()
	{
		JPanel touchDisplayAttributesTitlePanel = new JPanel();

		touchDisplayAttributesTitlePanel.setLayout(new BoxLayout(touchDisplayAttributesTitlePanel, BoxLayout.X_AXIS));

		JLabel touchDisplayAttributesTitleLabel = new JLabel(lookup.getText("touchview.custom-touch.target-device-attributes.title"));

		// Glue on both sides centres the label horizontally.
		touchDisplayAttributesTitlePanel.add(Box.createHorizontalGlue());
		touchDisplayAttributesTitlePanel.add(touchDisplayAttributesTitleLabel);
		touchDisplayAttributesTitlePanel.add(Box.createHorizontalGlue());

		return touchDisplayAttributesTitlePanel;
	}


	private JComponent createTouchDisplayAttributesPanel()
	{
		touchDisplayAttributesPanel = new JPanel();
		touchDisplayAttributesPanel.setLayout(new BoxLayout(touchDisplayAttributesPanel, BoxLayout.X_AXIS));

		// Table on the left, the column of add, remove and move buttons on the right.
		touchDisplayAttributesPanel.add(createDimensionsPanel());
		touchDisplayAttributesPanel.add(Box.createRigidArea(new Dimension(2, 0)));
		touchDisplayAttributesPanel.add(createButtonPanel());
		touchDisplayAttributesPanel.add(Box.createRigidArea(new Dimension(2, 0)));

		return touchDisplayAttributesPanel;
	}


	private JComponent createDimensionsPanel()
	{
		JPanel dimensionsPanel = new JPanel();
		dimensionsPanel.setLayout(new BoxLayout(dimensionsPanel, BoxLayout.X_AXIS));

		// The table is built from targetDeviceAttributesList, so init must fill that list before
		// setupUI runs.
		customTargetDeviceAttributesTable = new CustomTargetDeviceAttributesTable(targetDeviceAttributesList, lookup);
		// The listener is attached before the first row is selected so that the selection below
		// already sets targetDeviceAttributes. The listener field is initialised with the
		// instance, so it is not null here.
		customTargetDeviceAttributesTable.getSelectionModel().addListSelectionListener(dimensionListListener);
		customTargetDeviceAttributesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Preselects the first row; this needs at least one row in the list.
		customTargetDeviceAttributesTable.setRowSelectionInterval(0, 0);

		scrollPane = new JScrollPane(customTargetDeviceAttributesTable);

		dimensionsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		dimensionsPanel.add(scrollPane);
		dimensionsPanel.add(Box.createRigidArea(new Dimension(5, 0)));

		return dimensionsPanel;
	}

	/**
	 * Shared by OK and Cancel; it tells them apart by the event source.
	 */
	private ActionListener buttonListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			// OK needs a selected row to give its attributes to the view; without one the dialog
			// stays open.
			if(e.getSource() == okButton && targetDeviceAttributes == null) {
				return;
			}
			creationResponse = CreationResponse.CANCEL;
			if(e.getSource() == okButton) {
				creationResponse = CreationResponse.OK;
			}
			// Hiding the modal dialog returns control to selectCreationProperties, which then
			// reads creationResponse.
			dialog.setVisible(false);

			// The rows are saved under the newer key on OK and on Cancel alike, so additions,
			// removals and reordering made in the table persist even when the creation is
			// cancelled.
			TargetDeviceAttributesListWriter targetDeviceAttributesListWriter = Foundation.springContext.getBean(TargetDeviceAttributesListWriter.class);
			String touchDisplayAttributesListString = targetDeviceAttributesListWriter.intoString(customTargetDeviceAttributesTable.getTargetDeviceAttributesList());
			preferences.setPropertyValue("touch-display-attributes-list-v2", touchDisplayAttributesListString);
		}
	};

	private JComponent createButtonPanel()
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

		buttonPanel.add(Box.createVerticalStrut(2));
		// Each button gets a normal and a pressed icon, no disabled icon, and localised text
		// passed as a substitute.
		addVerticalButton(buttonPanel, VbImage.IMAGE_ADD.getIcon(), VbImage.IMAGE_ADD_PRESSED.getIcon(), null,
				lookup.getText("editor.add"), new AddRowListener());
		buttonPanel.add(Box.createVerticalStrut(2));
		addVerticalButton(buttonPanel, VbImage.IMAGE_REMOVE.getIcon(), VbImage.IMAGE_REMOVE_PRESSED.getIcon(), null,
				lookup.getText("editor.delete"), new RemoveRowListener());
		buttonPanel.add(Box.createVerticalStrut(10));
		addVerticalButton(buttonPanel, VbImage.IMAGE_MOVE_UP.getIcon(), VbImage.IMAGE_MOVE_UP_PRESSED.getIcon(), null,
				lookup.getText("editor.up"), new MoveScreenUpListener());
		buttonPanel.add(Box.createVerticalStrut(2));
		addVerticalButton(buttonPanel, VbImage.IMAGE_MOVE_DOWN.getIcon(), VbImage.IMAGE_MOVE_DOWN_PRESSED.getIcon(), null,
				lookup.getText("editor.down"), new MoveScreenDownListener());
		buttonPanel.add(Box.createVerticalGlue());

		return buttonPanel;
	}


	private void addVerticalButton(JPanel buttonPanel, ImageIcon icon, ImageIcon pressedIcon, ImageIcon disabledIcon, String stringSubstitute, ActionListener listener)
	{
		// Wraps the shared icon-button factory so each button in the column is added in order.
		JButton button = BasicEditor.createIconButton(icon, pressedIcon, disabledIcon, stringSubstitute, listener);
		buttonPanel.add(button);
	}


	private JComponent createOkCancelPanel()
	{
		JPanel okCancelPanel = new JPanel();
		okCancelPanel.setLayout(new BoxLayout(okCancelPanel, BoxLayout.X_AXIS));

		// Both buttons report to buttonListener.
		okButton = new JButton(lookup.getText("touchview.ok.button.title"));
		okButton.addActionListener(buttonListener);
		cancelButton = new JButton(lookup.getText("touchview.cancel.button.title"));
		cancelButton.addActionListener(buttonListener);

		okCancelPanel.add(okButton);
		okCancelPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		okCancelPanel.add(cancelButton);

		return okCancelPanel;
	}


	/**
	 * Each row-editing listener changes the table and then scrolls so the selection stays in view.
	 */
	private class AddRowListener implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			customTargetDeviceAttributesTable.addRow();
			ensureSelectedScreenIsVisible();
		}
	}
	
	private class RemoveRowListener implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			customTargetDeviceAttributesTable.removeRow();
			ensureSelectedScreenIsVisible();
		}
	}
	
	private class MoveScreenUpListener implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			customTargetDeviceAttributesTable.moveSelectedRowUp();
			ensureSelectedScreenIsVisible();
		}
	}
	
	private class MoveScreenDownListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			customTargetDeviceAttributesTable.moveSelectedRowDown();
			ensureSelectedScreenIsVisible();
		}
	}
	
	private void ensureSelectedScreenIsVisible()
	{
		// scroll so that the selected screen is fully visible
		Rectangle selectedScreensRectangle = customTargetDeviceAttributesTable.getCellRect(customTargetDeviceAttributesTable.getSelectedRow(), customTargetDeviceAttributesTable.getSelectedColumn(), true);
		customTargetDeviceAttributesTable.scrollRectToVisible(selectedScreensRectangle);
	}


	private ListSelectionListener dimensionListListener = new ListSelectionListener()
	{
		public void valueChanged(ListSelectionEvent e)
		{
			// Runs on every selection change, including the initial one in createDimensionsPanel
			// and those caused by the row-editing buttons.
			targetDeviceAttributes = customTargetDeviceAttributesTable.getSelectedValue();
		}
	};
}
