/*
 * Builds a tabbed Swing editor for a BACnet device by binding Swing field widgets to the fields of
 * a DeviceBACnetPropertiesEditor. The constructor registers every widget with the base class and
 * hooks a confirmation observer. addTabs lays out General, an optional Download Address tab, Notes
 * and an initially hidden Panel Properties tab. populateFields binds each widget to its editor
 * field and installs observers whose callbacks run on the Swing event thread via invokeLater,
 * where they toggle tab and checkbox visibility. The lighting tab and lighting field form a
 * handshake: selecting the tab marks the LightingField confirmed, and a confirmation event for a
 * LightingField forces the field into view and selects the tab.
 */
package com.callazo.green.config.ui.properties.editors.bacnet;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.properties.editors.bacnet.BaseDeviceBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.LightingField;
import com.callazo.green.config.foundation.properties.fields.device.AutoAssignDeviceIdField;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.DeviceTypeSwingEditorField;
import com.callazo.green.config.ui.properties.fields.LightingPanelTypeSwingEditorField;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * A properties editor for BACnet devices.
 */
public class DeviceBACnetPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<DeviceBACnetPropertiesEditor>
{
	private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
	private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
	private NotationsFieldSwing notationsField = new NotationsFieldSwing();
	private DeviceTypeSwingEditorField deviceTypeField = new DeviceTypeSwingEditorField("Controller", false);
	private EnumerationSwingEditorField screenFileField = new EnumerationSwingEditorField("Screen File", true);
	private BooleanSwingEditorField downloadOptionsField = new BooleanSwingEditorField("Download Source Files");
	private TextSwingEditorField deviceInstanceField = new TextSwingEditorField("Device Instance");
	/**
	 * Starts with an empty label because populateFields replaces it with the scheme name reported
	 * by the AutoAssignDeviceIdField.
	 */
	private BooleanSwingEditorField autoAssignDeviceIdField = new BooleanSwingEditorField("");
	private LightingPanelTypeSwingEditorField lightingField = new LightingPanelTypeSwingEditorField("Panel Model", false);

	private DeviceAddressPanel addressPanel = new DeviceAddressPanel();

	private SiteBuilderController controller;

	/**
	 * Begins as an empty Tab but is replaced in addTabs; the lambdas read this field when they
	 * run, so they compare against the replacement.
	 */
	private AbstractTabbedPropertiesSwingEditor.Tab lightingTab = new AbstractTabbedPropertiesSwingEditor.Tab();
	DeviceBACnetPropertiesEditor editor;
	/**
	 * Stays null unless addTabs finds APT access possible, which is why setRnetLocalAccessVisible
	 * checks for null first.
	 */
	AbstractTabbedPropertiesSwingEditor.Tab localAccessTab;

	public DeviceBACnetPropertiesSwingEditor(DeviceBACnetPropertiesEditor editor, SiteBuilderController controller)
	{
		super(editor, "BACnet Device");
		this.editor = editor;
		this.controller = controller;

		// Register a field confirmation observer to force the lighting tab to be shown.
		this.editor.getFieldConfirmationObserverLord().addFieldConfirmationObserver(confirmField ->
		{
			// Only confirmations of the lighting field react here; other confirmed fields are
			// ignored.
			if (confirmField instanceof LightingField)
			{
				lightingField.setForcedToView(true);
				tabbedPane.setSelectedComponent(lightingTab);
			}
		});

		// Add all the fields
		add(displayNameField);
		add(referenceNameField);
		add(notationsField);
		add(deviceTypeField);
		add(screenFileField);
		add(deviceInstanceField);
		add(autoAssignDeviceIdField);
		add(lightingField);

		// Without source-file download the widget is dropped to null; createGeneralTab checks for
		// null and populateFields checks doesSourceFileDownload again before using it.
		if (editor.doesSourceFileDownload())
			add(downloadOptionsField);
		else
			downloadOptionsField = null;


		// The address panel supplies its own widgets and registers each through this editor's add
		// method.
		addressPanel.addAddressFieldsToSwingEditor(component -> add(component), editor);

		HelpLinks.setHelpHandler(this, HelpLinks.HELP_LINK_DEVICE_PROPERTIES);
	}

	/**
	 * Tabs appear in the order they are added here, with the Panel Properties tab last and hidden.
	 */
	protected void addTabs()
	{
		addTab("General", createGeneralTab());
		if (editor.isAPTAccessPossible())
		{
			localAccessTab = createLocalAccessTab();
			addTab("Download Address", localAccessTab);
		}
		addTab("Notes", PropertiesUtility.createNotesTab(notationsField));

		lightingTab = createLightingTab();
		addTab("Panel Properties", lightingTab);
		// It stays hidden until setLightingConfigurableTabVisible finds the LightingField active.
		lightingTab.setVisibleTab(false);

		JTabbedPane tabbedPane = (JTabbedPane) getTabComponent();
		tabbedPane.addChangeListener(e ->
		{
			// Opening the Panel Properties tab counts as the user having seen the lighting
			// settings, so the field is marked confirmed.
			if (tabbedPane.getSelectedComponent() == lightingTab)
				((LightingField) lightingField.getEditorField()).setConfirmed(true);
		});
	}

	private AbstractTabbedPropertiesSwingEditor.Tab createLightingTab()
	{
		AbstractTabbedPropertiesSwingEditor.Tab panel = new AbstractTabbedPropertiesSwingEditor.Tab();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		panel.add(lightingField);

		return panel;
	}

	private AbstractTabbedPropertiesSwingEditor.Tab createGeneralTab()
	{
		AbstractTabbedPropertiesSwingEditor.Tab panel = new AbstractTabbedPropertiesSwingEditor.Tab();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		panel.add(displayNameField);
		panel.add(Box.createVerticalStrut(10));
		panel.add(referenceNameField);
		panel.add(Box.createVerticalStrut(10));

		// The controller selector and its spacing are left out entirely when the editor says the
		// device type should not be shown.
		if (getEditor().shouldShowDeviceType())
		{
			panel.add(deviceTypeField);
			panel.add(Box.createVerticalStrut(10));
		}

		panel.add(deviceInstanceField);
		// The smaller gap keeps the auto-assign checkbox visually tied to the device instance
		// field above it.
		panel.add(Box.createVerticalStrut(5));
		panel.add(autoAssignDeviceIdField);
		panel.add(addressPanel.createComponent(panel, editor));
		panel.add(Box.createVerticalStrut(10));
		panel.add(screenFileField);
		if(downloadOptionsField != null)
		{
			panel.add(Box.createVerticalStrut(10));
			panel.add(downloadOptionsField);
		}
		// The glue takes up the remaining height so the fields stay packed at the top of the tab.
		panel.add(Box.createVerticalGlue());

		return panel;
	}

	private AbstractTabbedPropertiesSwingEditor.Tab createLocalAccessTab()
	{
		AbstractTabbedPropertiesSwingEditor.Tab tab = new AbstractTabbedPropertiesSwingEditor.Tab();
		tab.setLayout(new BoxLayout(tab, BoxLayout.Y_AXIS));
		tab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		tab.add(Box.createVerticalStrut(10));

		// The APT connection panel needs the base editor type, so getEditor is cast before being
		// passed along with the controller.
		Component aptConnectionPanel = addressPanel.createAPTConnectionPanel(
				getWindowParent(),
				(BaseDeviceBACnetPropertiesEditor)getEditor(),
				controller);
		addressPanel.setFont(getFont());
		tab.add(aptConnectionPanel);
		// The empty BorderLayout panel fills the space below the connection panel.
		tab.add(new JPanel(new BorderLayout()));
		return tab;
	}

	@Override
	protected void populateFields(DeviceBACnetPropertiesEditor editor)
	{
		displayNameField.setTextEditorField(editor.getDisplayNameField());
		referenceNameField.setTextEditorField(editor.getReferenceNameField());
		notationsField.setNotationsField(editor.getNotationsField());
		deviceTypeField.setEnumerationEditorField(editor.getDeviceTypeField());
		screenFileField.setEnumerationEditorField(editor.getScreenFileField());
		deviceInstanceField.setTextEditorField(editor.getDeviceInstanceField());

		autoAssignDeviceIdField.setBooleanEditorField(editor.getAutoAssignDeviceIdField());
		// The initial visibility and label are copied from the AutoAssignDeviceIdField here; after
		// that, its active-state observer refreshes both through
		// updateAutoAssignDeviceIdCheckboxState.
		autoAssignDeviceIdField.setVisible(((AutoAssignDeviceIdField)autoAssignDeviceIdField.getEditorField()).isVisible());
		autoAssignDeviceIdField.setLabelText(((AutoAssignDeviceIdField)autoAssignDeviceIdField.getEditorField()).getSchemeName());
		((AutoAssignDeviceIdField)autoAssignDeviceIdField.getEditorField()).addActiveStateChangeObserver(() -> SwingUtilities.invokeLater(this::updateAutoAssignDeviceIdCheckboxState));

		lightingField.setEnumerationEditorField(editor.getLightingField());
		// This flag is set on the editor before the lighting observer is attached and before the
		// first visibility check runs.
		editor.setRunConfigurableCheckOnThread(true);
		((LightingField) lightingField.getEditorField()).addActiveStateChangeObserver(() -> SwingUtilities.invokeLater(this::setLightingConfigurableTabVisible));
		// Called once directly because the observer only reacts to later state changes.
		setLightingConfigurableTabVisible();

		// This check matches the one in the constructor, so downloadOptionsField is non-null
		// whenever it is dereferenced here.
		if (editor.doesSourceFileDownload())
			downloadOptionsField.setBooleanEditorField(editor.getDownloadOptionsField());

		addressPanel.bindFieldsToEditor(editor);

		if (editor.isAPTAccessPossible())
		{
			// Set initial state ...
			setRnetLocalAccessVisible();

			// ... and establish callback for state changes
			EditorField.EditorFieldValueChangeObserver updateRnetLocalAccessVisibility = () -> SwingUtilities.invokeLater(this::setRnetLocalAccessVisible);
			// Both a device type change and a dynamic IP change can alter the result, so the same
			// observer is attached to both fields.
			deviceTypeField.getEditorField().addEditorFieldValueChangeObserver(updateRnetLocalAccessVisibility);
			editor.getUseDynamicIPAddressField().addEditorFieldValueChangeObserver(updateRnetLocalAccessVisibility);
		}
	}

	private void setRnetLocalAccessVisible()
	{
		if(localAccessTab != null)
		{
			// For example, a device that supports local access with a dynamic IP of false shows
			// the tab, while switching dynamic IP to true hides it again.
			boolean visible =
					getEditor().supportsRnetLocalAccess() &&
					!getEditor().getUseDynamicIPAddressField().getValue();

			localAccessTab.setVisibleTab(visible);
		}
	}

	/**
	 * Updates the visibility and label of the auto-assignment checkbox from its editor field.
	 */
	private void updateAutoAssignDeviceIdCheckboxState()
	{
		autoAssignDeviceIdField.setVisible(((AutoAssignDeviceIdField)autoAssignDeviceIdField.getEditorField()).isVisible());
		autoAssignDeviceIdField.setLabelText(((AutoAssignDeviceIdField)autoAssignDeviceIdField.getEditorField()).getSchemeName());
	}

	/**
	 * Show the lighting tab if the lighting field indicates so
	 */
	private void setLightingConfigurableTabVisible()
	{
		// The tab's visibility follows the LightingField's active state, both on the first call
		// and on every later change.
		lightingTab.setVisibleTab(((LightingField) lightingField.getEditorField()).isActive());
	}


	@Override
	public void setFont(Font font)
	{
		super.setFont(font);
		// The address panel's font is kept in step with this editor's font.
		addressPanel.setFont(font);
	}
}
