/*
 * Swing view for replicating devices that use a dynamic address, so no address input exists and
 * only a starting device instance is edited. populateFields binds that input and the first and
 * last device instance previews to the replication property editor.
 * addAdditionalFieldsToGeneralTab puts the input after a 10-pixel gap. addExtraRowsToPreview shows
 * the resulting range as a single labelled row.
 */
package com.callazo.green.config.ui.replication.editors;

import com.callazo.green.config.foundation.services.replication.editors.DeviceUsingDynamicAddressReplicationPropertyEditor;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DeviceUsingDynamicAddressReplicationSwingPropertyEditor extends PlainNodeReplicationSwingPropertyEditor<DeviceUsingDynamicAddressReplicationPropertyEditor>
{
    private TextSwingEditorField deviceInstanceStartingNumber = new TextSwingEditorField("Starting Device Instance");
    private TextSwingEditorField firstDeviceInstancePreviewField = new TextSwingEditorField(null);
    private TextSwingEditorField lastDeviceInstancePreviewField = new TextSwingEditorField(null);

    public DeviceUsingDynamicAddressReplicationSwingPropertyEditor(DeviceUsingDynamicAddressReplicationPropertyEditor editor)
    {
        super(editor);
    }

    @Override
    protected void populateFields(DeviceUsingDynamicAddressReplicationPropertyEditor editor)
    {
        // Shared fields from the superclass are bound first, then this class's device instance
        // fields.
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

        // The row is a label followed by the first and last values, three components in all.
        panel.add(new JLabel("Device Instance"));
        panel.add(firstDeviceInstancePreviewField.getComponent());
        panel.add(lastDeviceInstancePreviewField.getComponent());
    }

    @Override
    protected int getNumberOfExtraRowsInPreview()
    {
        // One extra row, matching the device instance row added in addExtraRowsToPreview.
        return 1;
    }
}
