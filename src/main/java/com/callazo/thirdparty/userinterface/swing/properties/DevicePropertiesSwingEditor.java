/*
 * Shows the properties of a discovered device as a column of read-only text fields. setupUI stacks
 * eight labelled fields (ID, name, description, vendor name, vendor ID, location, model and
 * discovery date/time), puts a 10-pixel strut before every field except the first, and passes each
 * to the inherited add. populateFields links every field to the editor field of the same name.
 * ExtendedObjectPropertiesSwingEditor also calls both methods directly and embeds the result as
 * its right-hand panel.
 */
package com.callazo.thirdparty.userinterface.swing.properties;

import com.callazo.green.toolscommon.properties.swing.fields.ReadOnlyTextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractPropertiesSwingEditor;
import com.callazo.thirdparty.foundation.properties.DevicePropertiesEditor;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DevicePropertiesSwingEditor extends AbstractPropertiesSwingEditor<DevicePropertiesEditor> {
    private ReadOnlyTextSwingEditorField idField = new ReadOnlyTextSwingEditorField("ID");
    private ReadOnlyTextSwingEditorField nameField = new ReadOnlyTextSwingEditorField("Name");
    private ReadOnlyTextSwingEditorField descriptionField = new ReadOnlyTextSwingEditorField("Description");
    private ReadOnlyTextSwingEditorField vendorNameField= new ReadOnlyTextSwingEditorField("Vendor Name");
    private ReadOnlyTextSwingEditorField vendorIdField= new ReadOnlyTextSwingEditorField("Vendor ID");
    private ReadOnlyTextSwingEditorField locationField = new ReadOnlyTextSwingEditorField("Location");
    private ReadOnlyTextSwingEditorField modelField = new ReadOnlyTextSwingEditorField("Model");
    private ReadOnlyTextSwingEditorField discoveryDateTimeField = new ReadOnlyTextSwingEditorField("Discovery Date/Time");

    public DevicePropertiesSwingEditor(DevicePropertiesEditor editor) {
        super(editor, "Discovered Device Properties");
    }

    /**
     * Declared protected so that ExtendedObjectPropertiesSwingEditor, in the same package, can
     * call it and embed the returned panel. The panel has no trailing glue, so the embedding code
     * handles top alignment.
     */
    protected JComponent setupUI() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(idField.getComponent());
        add(idField);

        panel.add(Box.createVerticalStrut(10));
        panel.add(nameField.getComponent());
        add(nameField);

        panel.add(Box.createVerticalStrut(10));
        panel.add(descriptionField.getComponent());
        add(descriptionField);

        panel.add(Box.createVerticalStrut(10));
        panel.add(vendorNameField.getComponent());
        add(vendorNameField);

        panel.add(Box.createVerticalStrut(10));
        panel.add(vendorIdField.getComponent());
        add(vendorIdField);

        panel.add(Box.createVerticalStrut(10));
        panel.add(locationField.getComponent());
        add(locationField);

        panel.add(Box.createVerticalStrut(10));
        panel.add(modelField.getComponent());
        add(modelField);

        panel.add(Box.createVerticalStrut(10));
        panel.add(discoveryDateTimeField.getComponent());
        add(discoveryDateTimeField);

        // Only the panel is returned. The caller adds any border, as the extended editor does with
        // its titled border.
        return panel;
    }

    /**
     * Each call links one read-only field to the editor field of the same role, so the widgets
     * show that editor's values. The extended editor calls this directly with its nested device
     * editor.
     */
    protected void populateFields(DevicePropertiesEditor editor) {
        idField.setTextEditorField(editor.getIdField());
        nameField.setTextEditorField(editor.getNameField());
        descriptionField.setTextEditorField(editor.getDescriptionField());
        vendorNameField.setTextEditorField(editor.getVendorNameField());
        vendorIdField.setTextEditorField(editor.getVendorIdField());
        locationField.setTextEditorField(editor.getLocationField());
        modelField.setTextEditorField(editor.getModelField());
        discoveryDateTimeField.setTextEditorField(editor.getDiscoveryDateTimeField());
    }
}
