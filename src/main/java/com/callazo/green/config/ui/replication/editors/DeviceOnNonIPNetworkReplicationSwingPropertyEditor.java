/*
 * Swing view for replicating devices on a non-IP network, where the user gives a starting device
 * instance and a starting address number. populateFields connects each Swing field to its
 * counterpart on the replication property editor. addAdditionalFieldsToGeneralTab stacks the two
 * inputs on the general tab. addExtraRowsToPreview adds a device instance row and an address row,
 * each showing a first and last value. Unlike the IP variant there is no mode flag, so every field
 * is bound and shown in all cases.
 */
package com.callazo.green.config.ui.replication.editors;

import com.callazo.green.config.foundation.services.replication.editors.DeviceOnNonIPNetworkReplicationPropertyEditor;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DeviceOnNonIPNetworkReplicationSwingPropertyEditor extends PlainNodeReplicationSwingPropertyEditor<DeviceOnNonIPNetworkReplicationPropertyEditor>
{
    private TextSwingEditorField deviceInstanceStartingNumber = new TextSwingEditorField("Starting Device Instance");
    private TextSwingEditorField addressStartingNumberField = new TextSwingEditorField("Starting Address Number");

    /**
     * Preview fields are unlabelled because the row label is a separate JLabel added in
     * addExtraRowsToPreview.
     */
    private TextSwingEditorField firstDeviceInstancePreviewField = new TextSwingEditorField(null);
    private TextSwingEditorField lastDeviceInstancePreviewField = new TextSwingEditorField(null);

    private TextSwingEditorField firstAddressPreviewField = new TextSwingEditorField(null);
    private TextSwingEditorField lastAddressPreviewField = new TextSwingEditorField(null);

    public DeviceOnNonIPNetworkReplicationSwingPropertyEditor(DeviceOnNonIPNetworkReplicationPropertyEditor editor)
    {
        super(editor);
    }

    @Override
    protected void populateFields(DeviceOnNonIPNetworkReplicationPropertyEditor editor)
    {
        // Shared superclass fields are bound before this class's own four inputs and previews.
        super.populateFields(editor);
        deviceInstanceStartingNumber.setTextEditorField(editor.getDeviceInstanceEditorField());
        addressStartingNumberField.setTextEditorField(editor.getAddressStartingNumberField());

        firstDeviceInstancePreviewField.setTextEditorField(editor.getFirstDeviceInstancePreviewField());
        lastDeviceInstancePreviewField.setTextEditorField(editor.getLastDeviceInstancePreviewField());
        firstAddressPreviewField.setTextEditorField(editor.getFirstAddressPreviewField());
        lastAddressPreviewField.setTextEditorField(editor.getLastAddressPreviewField());
    }

    @Override
    protected void addAdditionalFieldsToGeneralTab(AbstractTabbedPropertiesSwingEditor.Tab tabPanel)
    {
        // Each 10-pixel strut separates an input from the content above it.
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(deviceInstanceStartingNumber);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(addressStartingNumberField);
    }

    @Override
    protected void addExtraRowsToPreview(AbstractTabbedPropertiesSwingEditor.Tab tabPanel, JPanel panel)
    {
        tabPanel.addForErrorTrackingOnly(firstDeviceInstancePreviewField);              // required for error messages
        tabPanel.addForErrorTrackingOnly(lastDeviceInstancePreviewField);

        // Each row is three components in order: label, first value, last value.
        panel.add(new JLabel("Device Instance"));
        panel.add(firstDeviceInstancePreviewField.getComponent());
        panel.add(lastDeviceInstancePreviewField.getComponent());

        tabPanel.addForErrorTrackingOnly(firstAddressPreviewField);             // required for error messages
        tabPanel.addForErrorTrackingOnly(lastAddressPreviewField);

        // The second row repeats that pattern for the address range.
        panel.add(new JLabel("Address"));
        panel.add(firstAddressPreviewField.getComponent());
        panel.add(lastAddressPreviewField.getComponent());
    }

    @Override
    protected int getNumberOfExtraRowsInPreview()
    {
        // Matches the two rows, device instance and address, that addExtraRowsToPreview adds every
        // time.
        return 2;
    }
}
