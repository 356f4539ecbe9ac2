/*
 * Swing view for replicating devices on a VMac network, where the only input is a starting device
 * instance. populateFields binds that input, plus the first and last device instance previews, to
 * the replication property editor. addAdditionalFieldsToGeneralTab places the input below a
 * 10-pixel gap. addExtraRowsToPreview adds one labelled row showing the first and last values.
 */
package com.callazo.green.config.ui.replication.editors;

import com.callazo.green.config.foundation.services.replication.editors.DeviceOnVMacNetworkReplicationPropertyEditor;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DeviceOnVMacNetworkReplicationSwingPropertyEditor extends PlainNodeReplicationSwingPropertyEditor<DeviceOnVMacNetworkReplicationPropertyEditor>
{
    private TextSwingEditorField deviceInstanceStartingNumber = new TextSwingEditorField("Starting Device Instance");
    private TextSwingEditorField firstDeviceInstancePreviewField = new TextSwingEditorField(null);
    private TextSwingEditorField lastDeviceInstancePreviewField = new TextSwingEditorField(null);

    public DeviceOnVMacNetworkReplicationSwingPropertyEditor(DeviceOnVMacNetworkReplicationPropertyEditor editor)
    {
        super(editor);
    }

    @Override
    protected void populateFields(DeviceOnVMacNetworkReplicationPropertyEditor editor)
    {
        // The superclass binds its shared fields before this class binds the device instance input
        // and previews.
        super.populateFields(editor);
        deviceInstanceStartingNumber.setTextEditorField(editor.getDeviceInstanceEditorField());

        firstDeviceInstancePreviewField.setTextEditorField(editor.getFirstDeviceInstancePreviewField());
        lastDeviceInstancePreviewField.setTextEditorField(editor.getLastDeviceInstancePreviewField());
    }

    @Override
    protected void addAdditionalFieldsToGeneralTab(AbstractTabbedPropertiesSwingEditor.Tab tabPanel)
    {
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(deviceInstanceStartingNumber);
    }

    @Override
    protected void addExtraRowsToPreview(AbstractTabbedPropertiesSwingEditor.Tab tabPanel, JPanel panel)
    {
        // Registers these 2 fields, which are displayed together, for error tracking only
        tabPanel.addForErrorTrackingOnly(firstDeviceInstancePreviewField);
        tabPanel.addForErrorTrackingOnly(lastDeviceInstancePreviewField);

        // The single preview row is three components: label, first value, last value.
        panel.add(new JLabel("Device Instance"));
        panel.add(firstDeviceInstancePreviewField.getComponent());
        panel.add(lastDeviceInstancePreviewField.getComponent());
    }

    @Override
    protected int getNumberOfExtraRowsInPreview()
    {
        // Matches the one device instance row added by addExtraRowsToPreview.
        return 1;
    }
}
